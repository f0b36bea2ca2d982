/*
 * Connects PHPUnit runs to the IDE coverage system. Only local PHPUnit run configurations are
 * accepted, each is wrapped in PhpUnitCoverageEnabledConfiguration, and suites are built only for
 * configurations wrapped that way; the project's PhpCoverageAnnotator renders the results. The
 * nested enum lists the PHP-side coverage drivers with a display name and an ini option, and can
 * check that a chosen driver is usable with a given interpreter.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitCoverageEngine extends CoverageEngine {

  /**
   * Inside this class the simple name CoverageEngine refers to this nested enum, not to the
   * imported platform type.
   */
  public enum CoverageEngine {
    XDEBUG("XDebug", "xdebug.coverage_enable"),
    PCOV("PCov", "pcov.enabled"),
    PHPDBG("PHPDBG", "");

    private final @NotNull String myName;
    private final @NotNull String myOption;

    CoverageEngine(@NotNull String name, @NotNull String option) {
      myName = name;
      myOption = option;
    }

    @NotNull
    String getName() {
      return myName;
    }

    public @NotNull String getOption() {
      return myOption;
    }

    @Override
    public String toString() {
      // String conversion yields the display name rather than the constant name, so PCOV prints as
      // "PCov".
      return getName();
    }

    /**
     * Throws a warning when the chosen driver is unavailable. If no cached PHP info exists for the
     * interpreter, the Xdebug and PCov checks are skipped and validation passes; PHPDBG is only
     * looked up for non-remote interpreters, and a lookup failure's message becomes the warning
     * text.
     */
    public static void validateCoverageEngine(@NotNull PhpInterpreter interpreter,
                                              @NotNull Project project,
                                              @NotNull CoverageEngine engine) throws RuntimeConfigurationWarning {

      final PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
      switch (engine) {
        case XDEBUG:
          if (phpInfo != null) {
            // Xdebug is detected through the reported debuggers list, whereas PCov is detected
            // through the loaded extensions list.
            if (!ContainerUtil.exists(phpInfo.getDebuggers(), (PhpDebuggerInfo debugger) -> "xdebug".equals(debugger.getDebugger()))) {
              throw new RuntimeConfigurationWarning(PhpBundle.message("validation.0.extension.is.not.installed", XDEBUG.getName()));
            }
          }
          break;
        case PCOV:
          if (phpInfo != null && !phpInfo.getLoadedExtensions().contains("pcov")) {
            throw new RuntimeConfigurationWarning(PhpBundle.message("validation.0.extension.is.not.installed", PCOV.getName()));
          }
          break;
        case PHPDBG:
          try {
            if (!interpreter.isRemote()) {
              PhpDbgCommandSettingsBuilder.findPhpDbg(interpreter);
            }
          }
          catch (ExecutionException e) {
            throw new RuntimeConfigurationWarning(e.getMessage());
          }
      }
    }
  }
  @Override
  public boolean isApplicableTo(@NotNull RunConfigurationBase conf) {
    // Only local PHPUnit configurations qualify, which is what makes the cast in
    // createCoverageEnabledConfiguration valid; passing any other type there would throw
    // ClassCastException.
    return conf instanceof PhpUnitLocalRunConfiguration;
  }

  @Override
  public @NotNull CoverageEnabledConfiguration createCoverageEnabledConfiguration(@NotNull RunConfigurationBase conf) {
    return new PhpUnitCoverageEnabledConfiguration((PhpUnitLocalRunConfiguration)conf);
  }

  /**
   * Only configurations built by createCoverageEnabledConfiguration above produce a suite, named and
   * stamped as the coverage system gives it.
   */
  @Override
  public @Nullable CoverageSuite createCoverageSuite(@NotNull String name,
                                                    @NotNull Project project,
                                                    @NotNull CoverageRunner runner,
                                                    @NotNull CoverageFileProvider fileProvider,
                                                    long timestamp,
                                                    @NotNull CoverageEnabledConfiguration config) {
    if (config instanceof PhpUnitCoverageEnabledConfiguration) {
      return new PhpCoverageSuite(name, project, runner, fileProvider, timestamp);
    }
    return null;
  }

  @Override
  public PhpCoverageAnnotator getCoverageAnnotator(@NotNull Project project) {
    // The annotator is looked up per project, not created here.
    return PhpCoverageAnnotator.getInstance(project);
  }
}
