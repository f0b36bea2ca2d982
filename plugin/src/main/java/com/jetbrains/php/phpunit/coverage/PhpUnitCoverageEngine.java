package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageEngine;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import org.jetbrains.annotations.NotNull;

public class PhpUnitCoverageEngine extends CoverageEngine {

  public enum CoverageEngine {
    XDEBUG("XDebug", "xdebug.coverage_enable"),
    PCOV("PCov", "pcov.enabled"),
    /**
     * PHPDBG has an empty option name, as it is a separate binary rather than an extension
     * switched on by an ini setting.
     */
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
      return getName();
    }

    /**
     * Throws a warning rather than an error, so a missing engine is reported without blocking the
     * run configuration.
     */
    public static void validateCoverageEngine(@NotNull PhpInterpreter interpreter,
                                              @NotNull Project project,
                                              @NotNull CoverageEngine engine) throws RuntimeConfigurationWarning {

      final PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
      switch (engine) {
        case XDEBUG:
          // When no phpinfo is cached for the interpreter, XDebug cannot be checked and the
          // configuration passes.
          if (phpInfo != null) {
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
            // Remote interpreters are not searched for phpdbg locally, so PHPDBG always passes for
            // them.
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
}
