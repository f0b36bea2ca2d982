/*
 * Rewrites a foreach loop whose body assigns one value per iteration into "$result =
 * array_map(function($value) use (...) {return ...;}, source);", and deletes the empty array
 * declaration before the loop. applyFix locates the loop and result array name the same way the
 * array_filter fix does. getArrayPushValue then extracts the assigned value from the body, and
 * createArrayMapStatement builds the replacement text around it. createUseListStatement and
 * restoreComments are public because the array_filter fix calls them too.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertLoopToArrayMapQuickFix extends PhpQuickFixBase {

  public static final String NAME = PhpBundle.message("quickfix.convert.loop.to.arraymap");

  @NotNull
  @Nls
  @Override
  public String getName() {
    return NAME;
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    ForeachStatement foreach =
      PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, ForeachStatement.INSTANCEOF);
    if (foreach == null) {
      return;
    }

    Statement prevStatement = PhpPsiUtil.getPrevSiblingByCondition(foreach, Statement.INSTANCEOF);
    AssignmentExpression emptyArrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
    PhpPsiElement resultArray = emptyArrayDeclaration != null ? emptyArrayDeclaration.getVariable() : null;
    String resultArrayName = resultArray != null ? resultArray.getName() : null;
    if (resultArrayName == null) {
      return;
    }

    // The loop body must reduce to a statement whose first child is an assignment; its right-hand
    // side becomes the value the closure returns. The loop key is not passed to the closure.
    PsiElement arrayPushValue = getArrayPushValue(foreach.getStatement());
    if (arrayPushValue == null) {
      return;
    }

    Statement arrayMapStatement = createArrayMapStatement(project, foreach, arrayPushValue, resultArrayName);
    if (arrayMapStatement != null) {
      restoreComments(foreach);
      foreach.replace(arrayMapStatement);

      prevStatement.delete();
    }
  }

  @Nullable
  private static Statement createArrayMapStatement(@NotNull Project project,
                                                   @NotNull ForeachStatement foreach,
                                                   @NotNull PsiElement arrayPushValue,
                                                   @NotNull String resultArrayName) {
    PsiElement array = foreach.getArray();
    Variable value = foreach.getValue();
    String valueName = value != null ? value.getName() : null;
    if (array == null || valueName == null) {
      return null;
    }

    // The loop value and result array are excluded from captures, so the use list carries the
    // other outer variables, the source array among them when the mapped value reads it.
    Set<String> variableNames = PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(arrayPushValue,
                                                                                               ContainerUtil.newHashSet(valueName,
                                                                                                                        resultArrayName));
    String useList = createUseListStatement(variableNames);

    return PhpPsiElementFactory.createStatement(project, String.format("$%s = %s;", resultArrayName,
                                                                       createArrayMapText(valueName, useList, arrayPushValue.getText(),
                                                                                          array.getText())));
  }

  /**
   * Example: the names {"min", "factor"} give "use ($min,$factor)", with no space after the comma
   * and the order following the set's iteration. An empty set gives "", so the closure has no use
   * clause.
   */
  public static String createUseListStatement(@NotNull Set<String> variableNames) {
    return variableNames.isEmpty()
           ? ""
           : String.format(
             "use (%s)",
             StreamEx.of(variableNames).map(s -> "$" + s).reduce((s, s2) -> s + "," + s2).orElse("")
           );
  }

  @Nullable
  public static PsiElement getArrayPushValue(@Nullable Statement statement) {
    if (statement == null) {
      return null;
    }
    // Nested braces such as {{ $r[] = f($v); }} are unwrapped down to the innermost group. Only
    // the first statement of that group is examined, and any statements after it are not checked
    // here.
    if (statement instanceof GroupStatement) {
      GroupStatement unwrappedGroupStatement = unwrapGroupStatement((GroupStatement)statement, 0);
      if (unwrappedGroupStatement == null) {
        return null;
      }
      statement =  ObjectUtils.tryCast(ContainerUtil.find(unwrappedGroupStatement.getStatements(), Statement.INSTANCEOF), Statement.class);
    }
    if (statement == null) {
      return null;
    }

    // Only the assignment's value is returned; its target is not checked here. A first child that
    // is not an assignment yields null.
    AssignmentExpression assignment = ObjectUtils.tryCast(statement.getFirstPsiChild(), AssignmentExpression.class);
    if (assignment != null) {
      return assignment.getValue();
    }
    return null;
  }

  public static void restoreComments(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    // Every comment inside element, at any depth, is inserted into the parent directly before
    // element, so it remains after element is replaced.
    PsiTreeUtil.findChildrenOfType(element, PsiComment.class).forEach(comment -> parent.addBefore(comment, element));
  }

  private static String createArrayMapText(@NotNull String parameterName,
                                           @NotNull String useList,
                                           @NotNull String pushValue,
                                           @NotNull String arrayText) {
    // Example: foreach ($items as $v) { $res[] = $v * $f; } with outer $f produces
    // "array_map(function($v) use ($f) {return $v * $f;}, $items)".
    return String.format("array_map(function($%s) %s {return %s;}, %s)", parameterName, useList, pushValue, arrayText);
  }

  @Nullable
  public static GroupStatement unwrapGroupStatement(@Nullable GroupStatement statement, int recursionDepth) {
    // The depth cap of 200 stops the recursion on very deep nesting and returns the group reached
    // at that point. A null input is returned as null.
    if (recursionDepth >= 200 || statement == null) {
      return statement;
    }
    List<PsiElement> innerStatements = ContainerUtil.filter(statement.getStatements(), Statement.INSTANCEOF);
    // A group holding zero or several statements is the end of unwrapping and is returned as it
    // is.
    if (innerStatements.size() != 1) {
      return statement;
    }
    GroupStatement onlyInnerStatement = ObjectUtils.tryCast(innerStatements.get(0), GroupStatement.class);
    // Descent continues only while the single inner statement is itself a group; any other single
    // statement makes this group the result.
    return onlyInnerStatement != null ? unwrapGroupStatement(onlyInnerStatement, recursionDepth + 1) : statement;
  }
}
