/*
 * Labels a fix that changes a typed property's type to match its default value, building on
 * PhpChangeTypeToMatchDefaultValueFix, from which myType and myOldType come. This class supplies
 * only the two messages and the Field above the anchor element as the type-declaration owner.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFieldTypeToMatchDefaultValueFix extends PhpChangeTypeToMatchDefaultValueFix {

  /**
   * The expression is passed through as the element the fix is anchored on.
   */
  public PhpChangeFieldTypeToMatchDefaultValueFix(@Nullable PsiElement expression, @NotNull PhpType oldType, @NotNull PhpType type) {
    super(expression, oldType, type);
  }

  public PhpChangeFieldTypeToMatchDefaultValueFix(@NotNull Field field, @Nullable PsiElement defaultValue, @NotNull PhpType oldType,
                                                  @NotNull PhpType type) {
    // The field is found again from the default value when the fix runs.
    this(defaultValue, oldType, type);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getText() {
    // The nullable message is chosen only when the new type is nullable and the old one is not,
    // for example int to ?int; otherwise the change message names myType.
    return myType.isNullable() && !myOldType.isNullable()
           ? PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.nullable")
           : PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.change", myType);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.family");
  }

  /**
   * Supplies the Field above the anchor element as the owner of the type declaration, or null when
   * no such Field exists.
   */
  @Nullable
  @Override
  protected PhpTypeDeclarationOwner<PhpTypeDeclaration> getTypeDeclarationOwner(@NotNull PsiElement startElement) {
    return PhpPsiUtil.getParentOfClass(startElement, Field.class);
  }
}
