/*
 * Base for intentions that generate accessor methods for a PHP class field. isAvailable offers the
 * action only when the caret token's parent is a non-constant Field that lacks the accessors a
 * subclass checks for in hasAccessors. invoke passes that same parent to createAccessors and moves
 * the caret to the offset it returns.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

abstract public class PhpAddFieldAccessorBase extends PsiElementBaseIntentionAction {

  /**
   * Returns the text offset of a created method, or -1 in the subclasses when nothing was created.
   */
  abstract protected int createAccessors(PsiElement elementAt);

  abstract protected boolean hasAccessors(Field field);

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull PsiElement element)  {
    if (!PhpWorkaroundUtil.isIntentionAvailable(project, editor, element)) {
      return false;
    }

    PsiElement parent = element.getParent();
    if(parent == null) {
      return false;
    }

    if(parent instanceof Field) {
      if(!((Field) parent).isConstant() && !hasAccessors((Field) parent)) {
        return true;
      }
    }

    return false;
  }

  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    final PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());

    if(element == null || element.getParent() == null) return;

    PsiElement escaping = element.getParent();

    // An offset of zero or less leaves the caret where it is, so a -1 from a subclass is ignored.
    int offset = createAccessors(escaping);
    if (offset > 0)
      editor.getCaretModel().moveToOffset(offset);
  }
}
