package com.jetbrains.php.lang.inspections.quickfix;

/**
 * Parent for a quickfix which changes case of a reference
 */
public abstract class PhpCaseSensitiveQuickFix extends PhpQuickFixBase {
  public static final String NAME = "quickfix.case.sensitive.name";
  protected String myResolvedName;

  public PhpCaseSensitiveQuickFix(String resolvedName) {
    myResolvedName = resolvedName;
  }
}
