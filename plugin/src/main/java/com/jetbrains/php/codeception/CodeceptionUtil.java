/*
 * Holds Codeception constants naming the runner script and the printer scripts for different
 * versions. One helper decides from the project's Codeception test framework settings whether the
 * framework counts as enabled. Another decides which methods are tests.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CodeceptionUtil {
  public static final String RUNNER = "codeception.php";
  public static final String PRINTER_24_56 = "codeception_24_56.php";
  public static final String PRINTER_24_70 = "codeception_24_70.php";
  public static final String PRINTER_BEFORE_24 = "codeception_before_24.php";

  private CodeceptionUtil() {
  }

  /**
   * Codeception is enabled with one of: { Configuration[local] with executable, Configuration[remote], several configurations }
   */
  public static boolean isEnabled(@NotNull Project project) {
    List<PhpTestFrameworkConfiguration> configurations = PhpTestFrameworkSettingsManager.getInstance(project).getConfigurations(CodeceptionFrameworkType.getInstance());
    // Example: a single local configuration with an empty executable path gives false, while a
    // single remote one gives true whatever its path.
    if (configurations.size() == 1) {
      PhpTestFrameworkConfiguration config = configurations.get(0);
      return !config.isLocal() || StringUtil.isNotEmpty(config.getExecutablePath());
    } else {
      // Zero configurations means disabled, and two or more count as enabled without checking any
      // executable path.
      return !configurations.isEmpty();
    }
  }

  public static boolean isTestMethod(@NotNull Method method) {
    // Methods whose names start with an underscore, such as _before, are treated as helpers, not
    // tests.
    return !StringUtil.startsWith(method.getName(), "_");
  }
}
