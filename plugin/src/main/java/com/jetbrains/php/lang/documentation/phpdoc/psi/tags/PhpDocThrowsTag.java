/*
 * Marker type for throws-tag PSI.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A @throws tag.
 */
public interface PhpDocThrowsTag extends PhpDocTag {
  /**
   * Lets APIs that take a Condition keep only throws tags.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocThrowsTag;
}
