package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The check that a doc type is complete: here only the tests the documentation uses.
 */
public final class PhpDocSignatureIsNotCompleteInspection {
  private PhpDocSignatureIsNotCompleteInspection() {
  }

  public static boolean hasNonPolymorphicUnresolvedTypes(@NotNull PhpType type) {
    for (String t : type.getTypes()) {
      if (PhpType.isUnresolved(t) && !PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(t)) return true;
    }
    return false;
  }

  /**
   * Whether the tag names a special pseudo-type (class-string, non-empty-string, positive-int,
   * ...), which says more than the declared type, when one is given, can.
   */
  public static boolean isExtendedBySpecialType(@Nullable PhpType declaredType, @NotNull PhpDocTag tag) {
    for (PsiElement child = tag.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocType && child.getText().contains("-") && !PhpType.isPrimitiveType(child.getText())) return true;
    }
    return false;
  }
}
