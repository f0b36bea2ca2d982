/*
 * Quick fix that removes the final keyword from a PHP class declaration. invoke delegates to the
 * public static removeFinalModifier, which callers can also use directly. That method does nothing
 * if the element is not a class, if the read-only check fails, or if the class node has no direct
 * final child. startInWriteAction returns false, so the read-only check runs before any write
 * action is opened, and only the deletion itself is wrapped in one.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeClassNonFinalQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.class.non.final.quick.fix.family.name");
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    removeFinalModifier(startElement);
  }

  public static void removeFinalModifier(@NotNull PsiElement startElement) {
    PhpClass phpClass = ObjectUtils.tryCast(startElement, PhpClass.class);
    if (phpClass == null) return;
    // If the read-only status check fails, the class is left untouched.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(phpClass)) {
      return;
    }
    // Only direct children of the class node are searched for the final keyword token.
    ASTNode finalToken = phpClass.getNode().findChildByType(PhpTokenTypes.kwFINAL);
    if (finalToken == null) {
      return;
    }
    // A write action is needed here because startInWriteAction returns false, so the framework
    // does not open one around invoke.
    WriteAction.run(() -> finalToken.getPsi().delete());
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                       @NotNull Editor editor,
                                                       @NotNull PsiFile file) {
    // The preview does not touch the PSI. For a class Foo it shows a custom diff from "final class
    // Foo" to "class Foo", labelled with the containing file's name. The cast assumes the start
    // element is a PhpClass, as the constructor requires.
    String className = ((PhpClass)getStartElement()).getName();
    String originalClass = "class " + className;
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, getStartElement().getContainingFile().getName(),
                                               "final " + originalClass, originalClass);
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  public PhpMakeClassNonFinalQuickFix(PhpClass subject) {
    super(subject);
  }

  @Override
  public @NotNull String getText() {
    // When getStartElement yields no PhpClass, the plain family name is shown instead of a message
    // with the class name.
    PhpClass classToRemoveFinal = ObjectUtils.tryCast(getStartElement(), PhpClass.class);
    if (classToRemoveFinal == null) {
      return getFamilyName();
    }
    return PhpBundle.message("intention.name.make.non.final", PhpLangUtil.toPresentableFQN(classToRemoveFinal.getFQN()));
  }
}
