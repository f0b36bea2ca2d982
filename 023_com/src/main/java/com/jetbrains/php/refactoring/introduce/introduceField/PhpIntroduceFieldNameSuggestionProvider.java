/*
 * Builds candidate names for a field introduced from an expression. It adds a name drawn from
 * where the physical element sits, adds one drawn from the referenced value when the logical
 * element is a reference, and asks for type-based names when the logical element is typed.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceFieldNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {
  public PhpIntroduceFieldNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<String> occupiedNames) {
    super(introduceContext, occupiedNames);
  }

  @Override
  @NotNull
  protected String getDefaultName() {
    return "t";
  }

  @Override
  protected void suggest() {
    // The place-based name goes into the shared manager with the number 1, while the value-based
    // name below uses 2.
    myManager.add(PhpNameSuggestionUtil.variableNameByPlace(myIntroduceContext.getPhysicalElement()), 1);

    PsiElement logical = myIntroduceContext.getLogicalElement();
    // The two instanceof checks are independent, so an element that is both a reference and typed
    // gets both the value-based and the type-based suggestions.
    if (logical instanceof PhpReference) {
      myManager.add(PhpNameSuggestionUtil.variableNameByValue(logical), 2);
    }
    if (logical instanceof PhpTypedElement) {
      suggestVariableByType((PhpTypedElement) logical);
    }
  }
}
