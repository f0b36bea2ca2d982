// Stand-in for the IDE platform's CheckUtil: refuses changes to elements that may not be written.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public final class CheckUtil {
  private CheckUtil() {
  }

  public static void checkWritable(@NotNull PsiElement element) throws IncorrectOperationException {
    if (!element.isWritable()) throw new IncorrectOperationException("Cannot modify a read-only file: " + element);
  }
}
