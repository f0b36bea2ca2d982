/*
 * Splits a one-line PHP array literal or call argument list so each value starts on its own line.
 * It mirrors the join action. isAvailable offers it only when the nearest enclosing list has no
 * line break among its direct children and holds more than one item. invoke rebuilds arrays from
 * their element texts, while it changes parameter lists in place by inserting line breaks after
 * their commas.
 */
package com.jetbrains.php.lang.intentions.commaSeparated;

import com.google.common.collect.Iterables;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpSplitCommaSeparatedValuesIntention extends PsiElementBaseIntentionAction {
  /**
   * Used as the separator between array elements and as the optional trailing separator.
   */
  private static final String COMMA = ",\n";

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiElement list = PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));
    if (list instanceof ParameterList) {
      splitIntoMultipleLines(project, list);
    }
    else if (list instanceof ArrayCreationExpression) {
      splitArrayElements(project, (ArrayCreationExpression)list);
    }
  }

  private static void splitArrayElements(@NotNull Project project, final ArrayCreationExpression e) {
    // The element texts are joined with comma plus newline, so `[1, 2]` becomes the text `1,\n2`.
    String newArrayElements = StringUtil.join(ContainerUtil.map(ArrayCreationExpressionImpl.children(e), PsiElement::getText), COMMA);

    final PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(e.getContainingFile(), PhpCodeStyleSettings.class);
    // When the PHP code style asks for a trailing comma, one more separator is appended, giving
    // `1,\n2,\n` and putting the closing bracket on its own line.
    if (phpCodeStyleSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT) {
      newArrayElements += COMMA;
    }

    // The wrapping text lets the parser read a complete PHP statement, and the short or long array
    // form of the original is kept.
    final PsiElement newExpr =
      e.isShortSyntax() ? PhpPsiElementFactory.createFirstFromText(project, ArrayCreationExpression.class, "<?php \n $a = [" + newArrayElements + "];") :
      PhpPsiElementFactory.createFirstFromText(project, ArrayCreationExpression.class, "<?php \n array(" + newArrayElements + ");");
    // If no array expression comes out of parsing, the original expression is kept.
    if (newExpr != null) {
      e.replace(newExpr);
    }
  }

  private static void splitIntoMultipleLines(@NotNull Project project, @NotNull PsiElement parent) {
    // Only direct comma tokens of the list are visited, so commas in nested calls or arrays are
    // not split. Nodes are filtered to PSI elements because addAfter needs a PSI anchor.
    StreamEx.of(parent.getNode().getChildren(TokenSet.create(PhpTokenTypes.opCOMMA)))
      .select(PsiElement.class)
      .forEach(c -> {
        // A newline is added after each comma without removing the whitespace that follows it.
        parent.addAfter(PhpPsiElementFactory.createNewLine(project), c);
      });
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiElement list = PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));
    if (list != null &&
        PhpPsiUtil.getNextSiblingByCondition(list.getFirstChild(),
                                             space -> space instanceof PsiWhiteSpace && space.getText().contains("\n")) == null) {
      if (list instanceof ParameterList) {
        // Lists belonging to a PHPDoc method tag are skipped, and a list with one child is not
        // offered the action.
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
    // The family name and the shown text both come from the same bundle key.
    return getTitle();
  }

  @NotNull
  @Override
  public String getText() {
    return getTitle();
  }

  @Nls
  public static String getTitle() {
    return PhpBundle.message("intention.split.comma.separated.values");
  }
}
