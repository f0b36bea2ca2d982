/*
 * Marker type for expected-exception tag PSI, with a type-test condition.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * An @expectedException tag of a test.
 */
public interface PhpDocExpectedExceptionTag extends PhpDocTag {
  /**
   * Lets APIs that take a Condition keep only expected-exception tags.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocExpectedExceptionTag;
}
