package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Drops the optional arguments that stand at their defaults, keeping $expected, $actual and
 * $message, and calls the given assert method.
 */
public class PhpUnitDropOptionalParametersQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
  private final String myName;

  public PhpUnitDropOptionalParametersQuickFix(@NotNull String newMethodName) {
    this(newMethodName, PhpBundle.message("quickfix.phpunit.drop.optional.parameters"));
  }

  public PhpUnitDropOptionalParametersQuickFix(@NotNull String newMethodName, @NotNull String name) {
    super(newMethodName, 3);
    myName = name;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }
}
