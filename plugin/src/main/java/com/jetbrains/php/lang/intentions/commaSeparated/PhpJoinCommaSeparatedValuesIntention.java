/*
 * Joins a multi-line PHP array literal or parameter/argument list back onto one line. isAvailable
 * climbs from the caret element to the nearest enclosing ArrayCreationExpression or ParameterList.
 * It offers the action only when a whitespace sibling containing a newline follows that target's
 * first child and the target holds more than one value. invoke repeats the same lookup and
 * dispatches on the kind of target found. Arrays are rebuilt from parsed text and swapped into the
 * PSI, while parameter lists are rewritten as raw document text between the parentheses of the
 * list's parent.
 */
package com.jetbrains.php.lang.intentions.commaSeparated;

import com.google.common.collect.Iterables;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpJoinCommaSeparatedValuesIntention extends PsiElementBaseIntentionAction {
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // This is the same lookup isAvailable uses, so the action works on the construct it was
    // offered for; if neither kind is found, nothing happens.
    final PsiElement firstTarget =
      PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));

    if (firstTarget instanceof ParameterList) {
      joinParameterList(project, (ParameterList)firstTarget);
    }
    else if (firstTarget instanceof ArrayCreationExpression) {
      joinArrayElements(project, (ArrayCreationExpression)firstTarget);
    }
  }

  private static void joinArrayElements(@NotNull Project project, ArrayCreationExpression firstTarget) {
    // Element texts are joined with a bare comma, so any whitespace and line breaks between
    // elements are dropped; for example, elements "1" and "2" become "1,2".
    final String newArrayElements = StringUtil.join(
      ContainerUtil.map(ArrayCreationExpressionImpl.children(firstTarget), child -> child.getText()), ",");

    // The replacement is parsed from a small PHP snippet in the same syntax, so [..] stays short
    // and array(..) stays long. The "$a =" only gives the short form an expression context, and
    // the first ArrayCreationExpression in the snippet is taken.
    final PsiElement array = firstTarget.isShortSyntax() ?
                             PhpPsiElementFactory.createFirstFromText(project, ArrayCreationExpression.class,
                                                                      "<?php \n $a = [" + newArrayElements + "];") :
                             PhpPsiElementFactory
                               .createFirstFromText(project, ArrayCreationExpression.class,
                                                    "<?php \n array(" + newArrayElements + ");");

    // If the snippet yields no array, the original PSI is left untouched.
    if (array != null) {
      firstTarget.replace(array);
    }
  }

  /**
   * Edits the document text rather than the PSI. The span from the start of the parent's "(" to
   * the end of its ")" is replaced with the parameter texts joined by ", ", so "(\n $a,\n $b\n)"
   * becomes "($a, $b)".
   */
  private static void joinParameterList(@NotNull Project project, ParameterList parameterList) {
    final PsiElement parent = parameterList.getParent();
    final int startOffset = getLeftStartOffset(parent);
    final int endOffset = getRightEndOffset(parent);
    // -1 marks a parenthesis that was not found, and both must be present before the text is
    // rewritten.
    if (startOffset > -1 && endOffset > -1) {
      final PsiFile file = parameterList.getContainingFile();
      // Physical files get their document through PsiDocumentManager, and other files get it from
      // their view provider; if neither has one, no edit is made.
      final Document document =
        file.isPhysical() ? PsiDocumentManager.getInstance(project).getDocument(file) : file.getViewProvider().getDocument();
      if (document != null) {
        document
          .replaceString(startOffset, endOffset, "(" + StringUtil.join(ContainerUtil.map(parameterList.getParameters(),
                                                                                        child -> child.getText()), ", ") + ")");
      }
    }
  }

  /**
   * Returns the start offset of the left-parenthesis child of parent, or -1 when there is none.
   */
  public static int getLeftStartOffset(PsiElement parent) {
    final PsiElement secondChild = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.chLPAREN);
    return secondChild != null ? secondChild.getTextRange().getStartOffset() : -1;
  }

  /**
   * Returns the end offset, which is past the character, of the right-parenthesis child of parent,
   * or -1, so the replaced range includes the ")".
   */
  public static int getRightEndOffset(PsiElement parent) {
    final PsiElement secondChild = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.chRPAREN);
    return secondChild != null ? secondChild.getTextRange().getEndOffset() : -1;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiElement firstTarget =
      PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));

    if (firstTarget == null) {
      return false;
    }

    // only offered when the values already span several lines
    final PsiElement newLine = PhpPsiUtil.getNextSiblingByCondition(firstTarget.getFirstChild(), child ->
      child instanceof PsiWhiteSpace && child.getText().contains("\n"));
    if (newLine == null) {
      return false;
    }

    if (firstTarget instanceof ParameterList) {
      // Parameter lists inside PhpDoc method tags are excluded, and more than one child element is
      // required.
      return !(firstTarget.getParent() instanceof PhpDocMethod) && firstTarget.getChildren().length > 1;
    }
    else if (firstTarget instanceof ArrayCreationExpression) {
      // An array must have at least two elements as counted by children(); otherwise there is
      // nothing to join.
      return Iterables.size(ArrayCreationExpressionImpl.children((ArrayCreationExpression)firstTarget)) > 1;
    }

    return false;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    // The family name and the menu text are the same bundled title.
    return getTitle();
  }

  @Override
  @NotNull
  public String getText() {
    return getTitle();
  }

  public static String getTitle() {
    return PhpBundle.message("intention.join.comma.separated.values");
  }
}
