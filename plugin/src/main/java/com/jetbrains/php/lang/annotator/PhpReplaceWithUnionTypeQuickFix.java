/*
 * Quick fix that turns an intersection type declaration into a union type. It keeps the
 * declaration as its start element. invoke finds each bit-and operator token that PhpPsiUtil
 * reports among the declaration's children and swaps it for a pipe token from
 * PhpPsiElementFactory. Text and family name are the same fixed message.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceWithUnionTypeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  public PhpReplaceWithUnionTypeQuickFix(PhpTypeDeclaration typeDeclaration) {
    super(typeDeclaration);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement typeDeclaration, @NotNull PsiElement endElement) {
    // Each "&" is replaced on its own, and operands are left untouched. For example, "A&B&C" has
    // two operators and becomes "A|B|C" after two replacements.
    for (PsiElement operator : PhpPsiUtil.getChildrenOfType(typeDeclaration, PhpTokenTypes.opBIT_AND)) {
      operator.replace(PhpPsiElementFactory.createPipe(project));
    }
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with.union.type");
  }
}
