/*
 * Quick fix that replaces a PHP type declaration with a type fixed at construction.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUpdateTypeDeclarationQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Type written in place of the declaration and shown in the fix text through its toString form.
   */
  private final PhpType myNewType;

  /**
   * The declaration is handed to the base class as the element the fix acts on, and it comes back
   * as startElement in invoke.
   */
  public PhpUpdateTypeDeclarationQuickFix(PhpTypeDeclaration typeDeclaration, PhpType newType) {
    super(typeDeclaration);
    myNewType = newType;
  }

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("inspection.php.redundant.type.in.union.type.fix.name");
  }

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("quickfix.change.type", myNewType.toString());
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Only the implementation class offers update, so any other element type leaves the code
    // unchanged.
    PhpTypeDeclarationImpl typeDeclaration = ObjectUtils.tryCast(startElement, PhpTypeDeclarationImpl.class);
    if (typeDeclaration == null) {
      return;
    }

    // Passes the stored type to the declaration's update.
    typeDeclaration.update(myNewType);
  }
}
