package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

/**
 * Turns a class that declares a backing type ("class Suit: string") into the enum it was meant to
 * be, by replacing its "class" keyword with "enum".
 */
public class PhpClassCanBeConvertedToEnumIntention extends BaseElementAtCaretIntentionAction {

  /**
   * Only a plain class can become an enum: no interface, trait or enum, not abstract, and
   * extending nothing, since an enum cannot extend a class.
   */
  public static boolean canBeReplacedWithEnum(@NotNull PhpClass clazz) {
    return !clazz.isInterface() && !clazz.isTrait() && !clazz.isEnum() && !clazz.isAbstract() && clazz.getSuperFQN() == null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    PhpClass clazz = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
    // As where the annotator offers it: a class that declares a backing type and has no fields, which an enum cannot hold.
    return clazz != null && canBeReplacedWithEnum(clazz) && !clazz.getBackedEnumType().isEmpty() && clazz.getOwnFields().length == 0 &&
           PhpPsiUtil.getChildOfType(clazz, PhpTokenTypes.kwCLASS) != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpClass clazz = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
    if (clazz == null) return;
    PsiElement keyword = PhpPsiUtil.getChildOfType(clazz, PhpTokenTypes.kwCLASS);
    PsiElement enumKeyword = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwENUM, "enum A {}");
    if (keyword != null && enumKeyword != null) {
      keyword.replace(enumKeyword);
    }
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.convert.class.to.enum");
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }
}
