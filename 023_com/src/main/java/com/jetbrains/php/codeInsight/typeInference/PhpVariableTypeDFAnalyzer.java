/*
 * Maps PHP variables, keyed by name, to the types that a type condition narrows them to, for the
 * inherited condition data-flow analysis. The two tryEvaluate methods turn a condition's anchor
 * and type into a one-entry map. The and and or methods merge such maps when conditions are
 * joined, and getEmpty supplies the empty map that both merges treat specially. The single shared
 * instance holds no state.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableTypeDFAnalyzer extends PhpTypeConditionDFAnalyzer<Map<CharSequence, PhpType>> {

  /**
   * The constructor is private, so this stateless instance is the only one.
   */
  public static final PhpVariableTypeDFAnalyzer INSTANCE = new PhpVariableTypeDFAnalyzer();

  private PhpVariableTypeDFAnalyzer() {
  }

  @Nullable
  @Override
  public Map<CharSequence, PhpType> tryEvaluate(@Nullable PsiElement anchor,
                                                @NotNull PsiElement typedElement,
                                                boolean filterPrimitives) {
    // Only a named variable anchor gives a result. Any other anchor, an empty name, or a type that
    // collects to nothing returns null rather than an empty map.
    if (anchor instanceof Variable) {
      //noinspection ConstantConditions
      final CharSequence variableName = ((Variable) anchor).getNameCS();
      if (!StringUtil.isEmpty(variableName)) {
        // add fills a fresh PhpType from typedElement, taking filterPrimitives into account.
        final PhpType type = add(new PhpType(), typedElement, filterPrimitives);
        if (!type.isEmpty()) {
          return Collections.singletonMap(variableName, type);
        }
      }
    }
    return null;
  }

  @Nullable
  @Override
  public Map<CharSequence, PhpType> tryEvaluate(@Nullable PsiElement anchor, @NotNull PhpType type) {
    if (anchor instanceof Variable) {
      //noinspection ConstantConditions
      final CharSequence variableName = ((Variable) anchor).getNameCS();
      if (!StringUtil.isEmpty(variableName)) {
        // Unlike the other overload, this one stores the given type even when it is empty.
        return Collections.singletonMap(variableName, type);
      }
    }
    return null;
  }

  @Override
  protected Map<CharSequence, PhpType> getEmpty() {
    return Collections.emptyMap();
  }

  @NotNull
  @Override
  public Map<CharSequence, PhpType> and(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand) {
    // An empty side adds nothing, so the other map is returned as is, without a copy.
    if (leftOperand.isEmpty()) {
      return rightOperand;
    }
    if (rightOperand.isEmpty()) {
      return leftOperand;
    }

    // Keys from either side are kept, and a key on both sides gets PhpType.or of its two types.
    // For example, {$a: int} and {$a: string, $b: bool} give {$a: or(int, string), $b: bool}.
    final Map<CharSequence, PhpType> result = new HashMap<>();

    for (CharSequence key : leftOperand.keySet()) {
      final PhpType type1 = leftOperand.get(key);
      assert type1 != null;
      final PhpType type2 = rightOperand.get(key);
      if (type2 == null) {
        result.put(key, type1);
      } else {
        result.put(key, PhpType.or(type1, type2));
      }
    }

    for (CharSequence key : rightOperand.keySet()) {
      if (leftOperand.get(key) == null) {
        final PhpType type2 = rightOperand.get(key);
        assert type2 != null;
        result.put(key, type2);
      }
    }

    return result;
  }

  @NotNull
  @Override
  public Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> leftOperand, @NotNull Map<CharSequence, PhpType> rightOperand) {
    // Only variables present on both sides are kept, with PhpType.and of their types. So an empty
    // side, or two maps with no shared key, give an empty map.
    if (leftOperand.isEmpty() || rightOperand.isEmpty()) {
      return Collections.emptyMap();
    }

    final Map<CharSequence, PhpType> result = new HashMap<>();

    for (CharSequence key : leftOperand.keySet()) {
      final PhpType rightType = rightOperand.get(key);
      if (rightType != null) {
        final PhpType leftType = leftOperand.get(key);
        assert leftType != null;
        result.put(key, PhpType.and(leftType, rightType));
      }
    }

    return result;
  }
}
