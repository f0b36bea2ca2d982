/*
 * Narrows data-flow type analysis to a single array element: isSameElement tells the inherited
 * analyzer which anchors count as the tracked expression, so only conditions on that element yield
 * a type.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayAccessTypeDFAnalyzer extends PhpDefaultTypeDFAnalyzer {
  @NotNull private final CharSequence myVariableName;
  @NotNull private final CharSequence myKey;

  public PhpArrayAccessTypeDFAnalyzer(@NotNull CharSequence variableName, @NotNull CharSequence key) {
    myVariableName = variableName;
    myKey = key;
  }

  @Override
  protected boolean isSameElement(@Nullable PsiElement anchor) {
    if (anchor instanceof ArrayAccessExpression) {
      PsiElement value = ((ArrayAccessExpression) anchor).getValue();
      // Only a plain variable base counts. With name "a" and key "k", $a['k'] matches, $o->a['k']
      // fails because its base is not a Variable, and an access with no index fails at the null
      // check below.
      if (value instanceof Variable && PhpLangUtil.equalsVariableNames(myVariableName, ((Variable)value).getNameCS())) {
        ArrayIndex index = ((ArrayAccessExpression) anchor).getIndex();
        if (index != null && PhpLangUtil.equals(myKey, PhpCodeInsightUtil.getKey(index))) {
          return true;
        }
      }
    }

    return false;
  }

}
