package com.brivilix.serverdoctor;

import org.bukkit.plugin.java.JavaPlugin;

/** A second plug-in for the stand-in server, named by a plugin.yml that a test writes. */
public class DummyPlugin extends JavaPlugin {
}
