/*
 * Rewrites a foreach loop whose body unwraps to an if statement into an assignment of an
 * array_filter call to the result array, and deletes the empty array declaration just before the
 * loop. applyFix finds the enclosing foreach from the problem's start element and reads the result
 * array name from the preceding statement. createArrayFilterStatement then turns the if condition
 * into the closure body. createArrayFilterText chooses the closure parameters and the filter mode
 * flag. Moving comments out of the loop and building the use list are delegated to the array_map
 * fix.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertLoopToArrayFilterQuickFix extends PhpQuickFixBase {

  /**
   * The class declares no instance fields, so this single instance can be shared wherever the fix
   * is offered.
   */
  public static final PhpConvertLoopToArrayFilterQuickFix INSTANCE = new PhpConvertLoopToArrayFilterQuickFix();
  public static final String NAME = PhpBundle.message("quickfix.convert.loop.to.arrayfilter");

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

    // The nearest preceding sibling statement must be the empty array declaration. Its variable
    // name becomes the assignment target, and the statement is deleted once the loop is replaced.
    Statement prevStatement = PhpPsiUtil.getPrevSiblingByCondition(foreach, Statement.INSTANCEOF);
    AssignmentExpression emptyArrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
    PhpPsiElement resultArray = emptyArrayDeclaration != null ? emptyArrayDeclaration.getVariable() : null;
    String resultArrayName = resultArray != null ? resultArray.getName() : null;
    if (resultArrayName == null) {
      return;
    }

    Statement arrayFilterStatement = createArrayFilterStatement(project, foreach, resultArrayName);
    if (arrayFilterStatement != null) {
      // Comments nested inside the loop are copied in front of it so they are not lost when the
      // loop is replaced.
      PhpConvertLoopToArrayMapQuickFix.restoreComments(foreach);
      foreach.replace(arrayFilterStatement);

      // The declaration is removed only after a replacement statement was built, so a failed build
      // leaves the code unchanged.
      prevStatement.delete();
    }
  }

  @Nullable
  private static Statement createArrayFilterStatement(@NotNull Project project,
                                                      @NotNull ForeachStatement foreach,
                                                      @NotNull String resultArrayName) {
    PsiElement array = foreach.getArray();
    if (array == null) {
      return null;
    }

    // The if condition becomes the closure's return expression, and the if's own body is not
    // carried over. A body that does not unwrap to an if yields null, and nothing is changed.
    If anIf = ObjectUtils.tryCast(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.getStatement()), If.class);
    PhpPsiElement condition = anIf != null ? anIf.getCondition() : null;
    if (condition == null) {
      return null;
    }

    // No names are excluded here; the key and value names are removed below, and whatever outer
    // variables remain become the use list.
    Set<String> variableNames = PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(condition, Collections.emptySet());

    Variable key = foreach.getKey();
    String keyName = key != null ? key.getName() : null;
    Variable value = foreach.getValue();
    String valueName = value != null ? value.getName() : null;
    // The loop must declare both a key and a value, even when the condition reads only one of
    // them.
    if (valueName == null || keyName == null) {
      return null;
    }

    // Set.remove returns true only when the name was present, so these flags record whether the
    // condition reads the key or the value.
    boolean keyUsed = variableNames.remove(keyName);
    boolean valueUsed = variableNames.remove(valueName);

    String arrayFilterText = createArrayFilterText(array.getText(), valueName, keyName,
                                                   PhpConvertLoopToArrayMapQuickFix.createUseListStatement(variableNames),
                                                   condition.getText(), keyUsed, valueUsed);

    return PhpPsiElementFactory.createStatement(project, String.format("$%s = %s;", resultArrayName, arrayFilterText));
  }

  @NotNull
  private static String createArrayFilterText(@NotNull String arrayName,
                                              @NotNull String valueName,
                                              @NotNull String keyName,
                                              @NotNull String useList,
                                              @NotNull String conditionValue,
                                              boolean keyUsed, boolean valueUsed) {
    // Example: for foreach ($items as $k => $v) with condition $v > $min, only the value is used,
    // giving parameters "$v", no flag and use ($min). Using both yields "$v, $k" with
    // ARRAY_FILTER_USE_BOTH, and using only the key yields "$k" with ARRAY_FILTER_USE_KEY. A
    // condition reading neither falls back to "$v" with no flag.
    String closureParameters = keyUsed && valueUsed ? "$" + valueName + ", $" + keyName : keyUsed ? "$" + keyName : "$" + valueName;
    String flagArgument = keyUsed && valueUsed ? ", ARRAY_FILTER_USE_BOTH" : keyUsed ? ", ARRAY_FILTER_USE_KEY" : "";
    return String.format("array_filter(%s, function(%s) %s {return %s;} %s)", arrayName, closureParameters, useList, conditionValue,
                         flagArgument);
  }
}
