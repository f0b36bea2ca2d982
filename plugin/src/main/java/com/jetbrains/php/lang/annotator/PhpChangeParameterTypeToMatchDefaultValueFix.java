/*
 * Offers a quick fix that changes a parameter's declared type so it fits its default value. The
 * base class holds the old and new types and applies the change. This subclass supplies the
 * wording and finds the Parameter that owns the type.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeParameterTypeToMatchDefaultValueFix extends PhpChangeTypeToMatchDefaultValueFix {

  public PhpChangeParameterTypeToMatchDefaultValueFix(@Nullable PsiElement expression, @NotNull PhpType oldType, @NotNull PhpType type) {
    super(expression, oldType, type);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getText() {
    // When the new type is nullable but the old one is not, the fix is worded as making the
    // parameter nullable. Otherwise the message names the new type.
    return myType.isNullable() && !myOldType.isNullable()
           ? PhpBundle.message("php.annotator.typed.parameter.type.mismatch.fix.nullable")
           : PhpBundle.message("php.annotator.typed.parameter.type.mismatch.fix.change", myType);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("php.annotator.typed.parameter.type.mismatch.fix.family");
  }

  @Nullable
  @Override
  protected PhpTypeDeclarationOwner getTypeDeclarationOwner(@NotNull PsiElement startElement) {
    // The type owner is the Parameter enclosing the start element, or null when there is none.
    return PhpPsiUtil.getParentOfClass(startElement, Parameter.class);
  }
}
