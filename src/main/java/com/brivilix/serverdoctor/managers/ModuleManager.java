package com.brivilix.serverdoctor.managers;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.modules.audit.ServerAuditModule;
import com.brivilix.serverdoctor.modules.benchmark.BenchmarkModule;
import com.brivilix.serverdoctor.modules.config.ConfigValidatorModule;
import com.brivilix.serverdoctor.modules.crash.CrashAnalyzerModule;
import com.brivilix.serverdoctor.modules.lag.LagAnalyzerModule;
import com.brivilix.serverdoctor.modules.plugin.PluginDoctorModule;
import com.brivilix.serverdoctor.modules.report.ReportGeneratorModule;
import com.brivilix.serverdoctor.modules.security.SecurityScannerModule;
import com.brivilix.serverdoctor.modules.update.UpdateCheckerModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers every module under its name, in a fixed order. Disabled modules stay registered, so
 * commands can tell "disabled" from "missing"; only the enabled ones get their hooks called.
 */
public class ModuleManager {

    private final Map<String, Module> modules = new LinkedHashMap<>();

    public ModuleManager(ServerDoctorPlugin plugin) {
        for (Module module : List.of(
                new ServerAuditModule(plugin),
                new PluginDoctorModule(plugin),
                new ConfigValidatorModule(plugin),
                new LagAnalyzerModule(plugin),
                new CrashAnalyzerModule(plugin),
                new SecurityScannerModule(plugin),
                new UpdateCheckerModule(plugin),
                new BenchmarkModule(plugin),
                new ReportGeneratorModule(plugin))) {
            modules.put(module.name(), module);
        }
    }

    public void enableAll() {
        for (Module module : modules.values()) {
            if (module.isEnabled()) module.onEnable();
        }
    }

    public void disableAll() {
        for (Module module : modules.values()) {
            if (module.isEnabled()) module.onDisable();
        }
    }

    /** Returns null when no module has that name. */
    public Module getModule(String name) {
        return modules.get(name);
    }

    public Map<String, Module> getModules() {
        return Collections.unmodifiableMap(modules);
    }
}
