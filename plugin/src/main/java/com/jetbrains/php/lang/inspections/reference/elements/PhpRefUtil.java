package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefUtil {
  private PhpRefUtil() {
  }

  /** The reference graph node of the element, or null when the graph holds none. */
  public static @Nullable RefElement getReferenceEx(@Nullable PsiElement element, @NotNull RefManagerImpl refManager) {
    return refManager.getReference(element);
  }
}
