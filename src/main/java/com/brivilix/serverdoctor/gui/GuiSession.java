/*
 * Records which GUI screen a player has open, by a type such as "dashboard" or "confirm", with its
 * inventory holder and its creation time in epoch milliseconds.
 */
package com.brivilix.serverdoctor.gui;

import org.bukkit.inventory.InventoryHolder;

public class GuiSession {

    private final String type;
    private final InventoryHolder holder;
    private final long openedAt;

    public GuiSession(String type, InventoryHolder holder) {
        this.type = type;
        this.holder = holder;
        this.openedAt = System.currentTimeMillis();
    }

    public String getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public long getOpenedAt() { return openedAt; }
}
