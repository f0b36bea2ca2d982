package com.jetbrains.php.phpspec;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What PhpSpec runs: spec classes named "...Spec" under a configured namespace prefix, and their
 * public example methods named "it_..." or "its_...".
 */
public final class PhpSpecUtil {
  private PhpSpecUtil() {
  }

  /**
   * True for a class FQN such as \spec\App\CalculatorSpec when "spec" is one of the project's
   * prefixes; PHP names are compared case-insensitively.
   */
  public static boolean isSpecTestClass(@NotNull Project project, @Nullable String fqn) {
    if (fqn == null) {
      return false;
    }
    String name = fqn.startsWith("\\") ? fqn.substring(1) : fqn;
    if (!name.endsWith("Spec") || name.lastIndexOf('\\') < 0) {
      return false;
    }
    String lower = name.toLowerCase();
    for (String prefix : PhpSpecSettingsManager.getInstance(project).getPrefixes()) {
      String p = prefix.replaceAll("^\\\\+|\\\\+$", "").toLowerCase();
      if (!p.isEmpty() && lower.startsWith(p + "\\")) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSpecTestMethod(@NotNull Method method) {
    String name = method.getName();
    return name != null && (name.startsWith("it_") || name.startsWith("its_")) && method.getAccess().isPublic();
  }
}
