/*
 * Splits a single-line PHP array literal or parameter/argument list so that each value sits on its
 * own line. isAvailable mirrors the join intention: it requires that no whitespace sibling with a
 * newline follows the target's first child and that the target holds more than one value. invoke
 * finds the same nearest ArrayCreationExpression or ParameterList and rebuilds it from generated
 * text. Arrays go through a parsed snippet that follows the COMMA_AFTER_LAST_ARRAY_ELEMENT
 * code-style setting. Parameter lists go through a factory method chosen by whether the list
 * belongs to a Function.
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
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpSplitCommaSeparatedValuesIntention extends PsiElementBaseIntentionAction {
  /**
   * This separator goes between values, and it is also appended after the last array element when
   * the code style asks for a trailing comma.
   */
  private static final String COMMA = ",\n";

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiElement firstTarget =
      PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));

    if (firstTarget instanceof ParameterList) {
      splitParameterList(project, (ParameterList)firstTarget);
    }
    else if (firstTarget instanceof ArrayCreationExpression) {
      splitArrayElements(project, (ArrayCreationExpression)firstTarget);
    }
  }

  private static void splitArrayElements(@NotNull Project project, ArrayCreationExpression firstTarget) {
    // Each element keeps its own text, and only the separators change; for example, "1" and "2"
    // become "1,\n2".
    final String newArrayElements = StringUtil.join(
      ContainerUtil.map(ArrayCreationExpressionImpl.children(firstTarget), child -> child.getText()), COMMA);

    final PhpCodeStyleSettings phpSettings = CodeStyle.getCustomSettings(firstTarget.getContainingFile(), PhpCodeStyleSettings.class);
    // With the setting on, "1,\n2" becomes "1,\n2,\n", which also puts the closing bracket on its
    // own line.
    String newArrayElementsWithTrailingComma = phpSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT ? newArrayElements + COMMA : newArrayElements;

    // The snippet keeps the original syntax: the short form needs the "$a =" assignment to parse
    // as an expression, and the first ArrayCreationExpression found is used.
    final PsiElement array = firstTarget.isShortSyntax() ?
                             PhpPsiElementFactory
                               .createFirstFromText(project, ArrayCreationExpression.class,
                                                    "<?php \n $a = [" + newArrayElementsWithTrailingComma + "];") :
                             PhpPsiElementFactory
                               .createFirstFromText(project, ArrayCreationExpression.class,
                                                    "<?php \n array(" + newArrayElementsWithTrailingComma + ");");

    // If parsing yields no array, the original is kept.
    if (array != null) {
      firstTarget.replace(array);
    }
  }

  /**
   * Replaces the whole ParameterList node with a newly created one; unlike arrays, no trailing
   * comma is added here whatever the code style says.
   */
  private static void splitParameterList(@NotNull Project project, ParameterList parameterList) {
    final String newArrayElements = StringUtil.join(
      ContainerUtil.map(parameterList.getParameters(), child -> child.getText()), COMMA);

    // A parent that is a Function marks a declaration, which needs a parameter list, while other
    // parents get an argument list, because the same text parses differently in the two contexts.
    final boolean isFunctionDeclaration = parameterList.getParent() instanceof Function;
    final ParameterList multilineParameterList =
      isFunctionDeclaration ? PhpPsiElementFactory.createParameterList(project, newArrayElements) :
      PhpPsiElementFactory.createArgumentList(project, newArrayElements);

    parameterList.replace(multilineParameterList);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiElement firstTarget =
      PhpPsiUtil.getParentByCondition(element, Conditions.or(ArrayCreationExpression.INSTANCEOF, ParameterList.INSTANCEOF));

    if (firstTarget == null) {
      return false;
    }

    // only offered when the values are still on a single line
    final PsiElement newLine = PhpPsiUtil.getNextSiblingByCondition(firstTarget.getFirstChild(), child ->
      child instanceof PsiWhiteSpace && child.getText().contains("\n"));
    // A newline after the first child means the values are already split.
    if (newLine != null) {
      return false;
    }

    if (firstTarget instanceof ParameterList) {
      // Lists inside PhpDoc method tags are skipped, and a single child leaves nothing to split.
      return !(firstTarget.getParent() instanceof PhpDocMethod) && firstTarget.getChildren().length > 1;
    }
    else if (firstTarget instanceof ArrayCreationExpression) {
      // Arrays need at least two elements as counted by children().
      return Iterables.size(ArrayCreationExpressionImpl.children((ArrayCreationExpression)firstTarget)) > 1;
    }

    return false;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    // The family name and the menu text share the bundled title.
    return getTitle();
  }

  @Override
  @NotNull
  public String getText() {
    return getTitle();
  }

  public static String getTitle() {
    return PhpBundle.message("intention.split.comma.separated.values");
  }
}
