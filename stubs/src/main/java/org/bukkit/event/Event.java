// Stand-in for Paper's org.bukkit.event.Event (base of all events; handlers are found by reflection).
package org.bukkit.event;

public abstract class Event {
}
