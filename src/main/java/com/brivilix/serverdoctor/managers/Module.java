package com.brivilix.serverdoctor.managers;

/**
 * A diagnostic module registered with the ModuleManager under its name.
 */
public interface Module {

    String name();

    /** Read from the configuration on each call. */
    boolean isEnabled();

    void onEnable();

    void onDisable();
}
