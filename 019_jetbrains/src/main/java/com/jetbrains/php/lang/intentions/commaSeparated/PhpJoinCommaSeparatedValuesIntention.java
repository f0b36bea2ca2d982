/*
 * Joins a multi-line PHP array literal or call argument list onto one line. The parameter list is
 * found by walking up from the caret to the nearest array or parameter list. isAvailable offers
 * the action only when that list has a line break among its direct children and more than one
 * item. invoke then takes one of two routes. For an array, it rebuilds the whole expression from
 * its element texts. For a parameter list, it changes only the whitespace in place.
 */
package com.jetbrains.php.lang.intentions.commaSeparated;

import com.google.common.collect.Iterables;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.ArrayList;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpJoinCommaSeparatedValuesIntention extends PsiElementBaseIntentionAction {

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Whichever of the two kinds is nearest the caret wins, so an array passed as an argument is
    // joined on its own without touching the call.
    final PsiElement list = PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));
    if (list instanceof ParameterList) {
      joinIntoSingleLine(project, list);
    }
    else if (list instanceof ArrayCreationExpression) {
      joinArrayElements(project, (ArrayCreationExpression)list);
    }
  }

  /**
   * Rebuilds the literal from element texts joined by a bare comma, so anything between elements
   * is not carried over: `[1,\n 2,\n]` becomes `[1,2]`.
   */
  private static void joinArrayElements(@NotNull Project project, final ArrayCreationExpression e) {
    final String newArrayElements = StringUtil.join(ContainerUtil.map(ArrayCreationExpressionImpl.children(e), PsiElement::getText), ",");
    // The text is wrapped in a PHP opening tag and statement so the parser accepts it, and the
    // first array expression found in the result is used; the short or long form is kept to match
    // the original.
    final PsiElement newExpr =
      e.isShortSyntax() ? PhpPsiElementFactory.createFirstFromText(project, ArrayCreationExpression.class, "<?php \n $a = [" + newArrayElements + "];") :
      PhpPsiElementFactory.createFirstFromText(project, ArrayCreationExpression.class, "<?php \n array(" + newArrayElements + ");");
    // If parsing yields no array expression, the original is left unchanged.
    if (newExpr != null) {
      e.replace(newExpr);
    }
  }

  private static void joinIntoSingleLine(@NotNull Project project, @NotNull PsiElement parameterList) {
    // Whitespace is collected from the list and from right beside it in its parent call too, so a
    // break just before the closing parenthesis is also removed.
    ArrayList<PsiElement> whiteSpaces = new ArrayList<>(PsiTreeUtil.findChildrenOfType(parameterList, PsiWhiteSpace.class));
    // The neighbours are checked only when the list has a parent, since a parentless list has no
    // siblings to look at.
    PsiElement call = parameterList.getParent();
    if (call != null) {
      for (PsiElement sibling : new PsiElement[]{parameterList.getPrevSibling(), parameterList.getNextSibling()}) {
        if (sibling instanceof PsiWhiteSpace) {
          whiteSpaces.add(sibling);
        }
      }
    }
    // Only whitespace containing a line break is replaced, so existing single spaces stay as they
    // are. The search is recursive, so breaks inside nested calls in the arguments are joined too.
    whiteSpaces.stream()
      .filter(space -> space.getText().contains("\n"))
      .forEach(space -> space.replace(PhpPsiElementFactory.createWhiteSpace(project)));
  }

  /**
   * Returns the start offset of the list's direct left parenthesis token, or -1 when there is
   * none.
   */
  public static int getLeftStartOffset(PsiElement e) {
    final PsiElement chLPAREN = PhpPsiUtil.getChildOfType(e, PhpTokenTypes.chLPAREN);
    return chLPAREN != null ? chLPAREN.getTextRange().getStartOffset() : -1;
  }

  /**
   * Returns the end offset, one past the direct right parenthesis token, or -1 when there is none.
   */
  public static int getRightEndOffset(PsiElement e) {
    final PsiElement chRPAREN = PhpPsiUtil.getChildOfType(e, PhpTokenTypes.chRPAREN);
    return chRPAREN != null ? chRPAREN.getTextRange().getEndOffset() : -1;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiElement list = PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));
    if (list != null &&
        PhpPsiUtil.getNextSiblingByCondition(list.getFirstChild(),
                                             space -> space instanceof PsiWhiteSpace && space.getText().contains("\n")) != null) {
      if (list instanceof ParameterList) {
        // Lists inside a PHPDoc method tag are excluded, and a single child means there is nothing
        // to join.
        return !(list.getParent() instanceof PhpDocMethod) && list.getChildren().length > 1;
      }
      else if (list instanceof ArrayCreationExpression) {
        return Iterables.size(ArrayCreationExpressionImpl.children((ArrayCreationExpression)list)) > 1;
      }
    }
    return false;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    // The family name and the displayed text are the same bundle message.
    return getTitle();
  }

  @NotNull
  @Override
  public String getText() {
    return getTitle();
  }

  @Nls
  public static String getTitle() {
    return PhpBundle.message("intention.join.comma.separated.values");
  }
}
