/*
 * Adds coverage support for Codeception run configurations by reusing the PHPUnit coverage engine.
 * isApplicableTo accepts only Codeception configurations. createCoverageEnabledConfiguration wraps
 * one in a Codeception-specific coverage configuration. createCoverageSuite builds a suite only
 * for such wrappers.
 */
package com.jetbrains.php.codeception.coverage;

import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.jetbrains.php.codeception.run.CodeceptionRunConfiguration;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageEngine;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see CodeceptionCoverageProgramRunner
 */
public class CodeceptionCoverageEngine extends PhpUnitCoverageEngine {
  @Override
  public boolean isApplicableTo(@Nullable RunConfigurationBase conf) {
    return conf instanceof CodeceptionRunConfiguration;
  }

  @NotNull
  @Override
  public CoverageEnabledConfiguration createCoverageEnabledConfiguration(@Nullable RunConfigurationBase conf) {
    // The cast relies on isApplicableTo having accepted conf, since any other non-null
    // configuration type would throw ClassCastException.
    return new CodeceptionCoverageEnabledConfiguration((CodeceptionRunConfiguration)conf);
  }

  @Override
  public CoverageSuite createCoverageSuite(@NotNull CoverageRunner covRunner,
                                           @NotNull String name,
                                           @NotNull CoverageFileProvider coverageDataFileProvider,
                                           @NotNull CoverageEnabledConfiguration config) {
    if (config instanceof CodeceptionCoverageEnabledConfiguration) {
      // Passes the current epoch-millisecond time from new Date().getTime() and the wrapped
      // configuration's project to the inherited factory.
      return createCoverageSuite(covRunner, name, coverageDataFileProvider, null, new Date().getTime(), null,
                                 false,
                                 false, true, config.getConfiguration().getProject());
    }
    // Coverage configurations not created by this engine get no suite, so callers receive null.
    return null;
  }
}
