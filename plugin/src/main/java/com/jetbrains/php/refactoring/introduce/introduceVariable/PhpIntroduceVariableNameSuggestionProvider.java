/*
 * Supplies candidate names for the new variable by combining suggestions from its place and from
 * the type of the selected expression with ones drawn from the expression itself. For a reference
 * it adds a name from the reference and, for any expression, one from its value, both passed with
 * the argument 2. Names are produced in decapitalized form, and "var" is the fallback name.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpIntroduceVariableNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {

  public PhpIntroduceVariableNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<? extends PhpNamedElement> occupiedNames) {
    super(introduceContext, occupiedNames);
  }

  private void suggestByExpression() {
    final PsiElement expression = myIntroduceContext.getPhysicalElement();
    if (expression instanceof PhpReference) {
      myManager.add(PhpNameSuggestionUtil.nameByReference((PhpReference)expression, getGenerateMode()),
                    2);
    }
    myManager.add(PhpNameSuggestionUtil.nameByValue(expression, getGenerateMode()),
                  2);
  }

  protected void suggest() {
    suggestByPlace();
    // The selected element is cast to PhpTypedElement, so it must be a typed PHP element for
    // type-based names to work.
    suggestByType(((PhpTypedElement)myIntroduceContext.getPhysicalElement()), true);
    suggestByExpression();
  }

  @NotNull
  protected String getDefaultName() {
    // Used when no suggestion is produced.
    return "var";
  }

  @NotNull
  protected PhpNameUtil.GENERATE_MODE getGenerateMode() {
    return PhpNameUtil.GENERATE_MODE.DECAPITALIZE;
  }
}
