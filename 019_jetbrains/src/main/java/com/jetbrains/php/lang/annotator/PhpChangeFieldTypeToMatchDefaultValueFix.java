/*
 * Offers a fix for a typed property whose default value does not match its declared type, by
 * rewriting the property's type to a given new type. The fix is anchored on the default-value
 * element. When it runs, it walks up from that element to the enclosing Field and calls updateType
 * with the new type, doing nothing if no field is found. The old type serves only to choose the
 * label.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFieldTypeToMatchDefaultValueFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * The new type written into the field by invoke.
   */
  private final PhpType myType;
  /**
   * The declared type before the fix; it is compared with myType only to pick the label.
   */
  private final PhpType myOldType;

  /**
   * The element given here becomes the start element that the base class passes to invoke.
   */
  protected PhpChangeFieldTypeToMatchDefaultValueFix(@Nullable PsiElement element,
                                                     @NotNull PhpType oldType,
                                                     @NotNull PhpType type) {
    super(element);
    myType = type;
    myOldType = oldType;
  }

  public PhpChangeFieldTypeToMatchDefaultValueFix(@NotNull Field field,
                                                  @Nullable PsiElement defaultValue,
                                                  @NotNull PhpType oldType,
                                                  @NotNull PhpType type) {
    // The field is found again from the default value when the fix runs.
    this(defaultValue, oldType, type);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
    // Example: old int and new ?int means only the new type is nullable, so the nullable message
    // is used; old ?int and new ?string are both nullable, so the change message naming myType is
    // used.
    if (myType.isNullable() && !myOldType.isNullable()) {
      return PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.nullable");
    }
    return PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.change", myType);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.annotator.typed.property.type.mismatch.fix.family");
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The field is reached by walking up from the stored default value, so no pointer to the field
    // itself is needed.
    final Field field = PhpPsiUtil.getParentByCondition(startElement, Field.INSTANCEOF);
    if (field == null) {
      return;
    }
    field.updateType(myType);
  }
}
