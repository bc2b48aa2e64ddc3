package com.brivilix.serverdoctor.modules;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.managers.Module;

/**
 * Base of every module: holds the plugin and gives empty enable and disable hooks.
 */
public abstract class AbstractModule implements Module {

    protected final ServerDoctorPlugin plugin;

    protected AbstractModule(ServerDoctorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}
}
