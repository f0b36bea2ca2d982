package com.jetbrains.php.architecture.complexityMetrics.inspections.method;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The rule of the method metrics that leaves tests alone: a PHPUnit test method is not design code to move.
 */
public final class PhpFeatureEnvyLocalInspection {
  private PhpFeatureEnvyLocalInspection() {
  }

  public static boolean isTestMethod(@NotNull Method method) {
    return PhpUnitUtil.isTestMethod(method);
  }
}
