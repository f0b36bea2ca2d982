package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the fixes that rewrite a declared type so that it fits the default value given beside it;
 * subclasses name the fix and find the element that owns the declaration.
 */
public abstract class PhpChangeTypeToMatchDefaultValueFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  protected final PhpType myOldType;
  protected final PhpType myType;

  protected PhpChangeTypeToMatchDefaultValueFix(@Nullable PsiElement expression, @NotNull PhpType oldType, @NotNull PhpType type) {
    super(expression);
    myOldType = oldType;
    myType = type;
  }

  @Nullable
  protected abstract PhpTypeDeclarationOwner getTypeDeclarationOwner(@NotNull PsiElement startElement);

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    PhpTypeDeclarationOwner owner = getTypeDeclarationOwner(startElement);
    if (owner != null) {
      owner.updateType(myType);
    }
  }
}
