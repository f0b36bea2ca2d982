/*
 * Adapts the inherited PHPUnit coverage engine to Codeception runs. It accepts only Codeception
 * run configurations and wraps each one in a Codeception coverage configuration. When that wrapper
 * later comes back, it builds the same PHP coverage suite type the PHPUnit engine uses.
 */
package com.jetbrains.php.codeception.coverage;

import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.codeception.run.CodeceptionRunConfiguration;
import com.jetbrains.php.phpunit.coverage.PhpCoverageSuite;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionCoverageEngine extends PhpUnitCoverageEngine {
    @Override
    public boolean isApplicableTo(@NotNull RunConfigurationBase conf) {
        // Only Codeception run configurations are claimed, so PHPUnit configurations stay with the
        // parent engine.
        return conf instanceof CodeceptionRunConfiguration;
    }

    @NotNull
    @Override
    public CoverageEnabledConfiguration createCoverageEnabledConfiguration(@NotNull RunConfigurationBase conf) {
        // The cast assumes the configuration passed isApplicableTo; any other run configuration
        // type would throw ClassCastException here.
        return new CodeceptionCoverageEnabledConfiguration((CodeceptionRunConfiguration) conf);
    }

    @Nullable
    @Override
    public CoverageSuite createCoverageSuite(@NotNull String name,
                                             @NotNull Project project,
                                             @NotNull CoverageRunner runner,
                                             @NotNull CoverageFileProvider fileProvider,
                                             long timestamp,
                                             @NotNull CoverageEnabledConfiguration config) {
        // A suite is built only for configurations this engine created. The project comes from the
        // wrapped run configuration, and the timestamp from the configuration's createTimestamp
        // call. Any other configuration yields null.
        if (config instanceof CodeceptionCoverageEnabledConfiguration) {
            return new PhpCoverageSuite(name,
                    config.getConfiguration().getProject(),
                    runner,
                    fileProvider, config.createTimestamp());
        }
        return null;
    }
}
