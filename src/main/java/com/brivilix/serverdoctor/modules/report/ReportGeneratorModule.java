/*
 * Exposes HTML report generation as a module that can be switched on or off in the modules config.
 * The generate call hands all seven inputs, nulls included, to the report service's HTML generator
 * and returns its string without changing it.
 */
package com.brivilix.serverdoctor.modules.report;

import com.brivilix.serverdoctor.ServerDoctorPlugin;
import com.brivilix.serverdoctor.models.AuditResult;
import com.brivilix.serverdoctor.models.BenchmarkResult;
import com.brivilix.serverdoctor.models.ConfigIssue;
import com.brivilix.serverdoctor.models.CrashAnalysisResult;
import com.brivilix.serverdoctor.models.LagIssue;
import com.brivilix.serverdoctor.models.PluginIssue;
import com.brivilix.serverdoctor.models.SecurityIssue;
import com.brivilix.serverdoctor.modules.AbstractModule;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ReportGeneratorModule extends AbstractModule {

    public ReportGeneratorModule(ServerDoctorPlugin plugin) { super(plugin); }

    @Override public String name() { return "ReportGenerator"; }

    /**
     * The setting is read from the configuration manager on every call, so a config reload takes
     * effect without rebuilding the module.
     */
    @Override
    public boolean isEnabled() { return plugin.getConfigurationManager().getModulesConfig().reportGenerator.isEnabled(); }

    /**
     * Delegates to the report service's HTML generator.
     */
    public String generate(@Nullable AuditResult audit,
                           @Nullable List<PluginIssue> plugins,
                           @Nullable List<ConfigIssue> configs,
                           @Nullable List<LagIssue> lag,
                           @Nullable List<SecurityIssue> security,
                           @Nullable List<CrashAnalysisResult> crashes,
                           @Nullable BenchmarkResult benchmark) {
        // The generator is fetched from the report service on each call instead of being cached,
        // so it always uses whatever instance the service holds at that moment.
        return plugin.getReportService().getHtmlGenerator()
                .generate(audit, plugins, configs, lag, security, crashes, benchmark);
    }
}
