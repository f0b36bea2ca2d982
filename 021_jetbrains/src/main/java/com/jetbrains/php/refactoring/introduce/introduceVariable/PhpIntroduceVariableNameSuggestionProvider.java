/*
 * Supplies candidate names for the introduced variable. The suggest hook draws names from where
 * the expression sits, from its PHP type and from the expression itself, such as a reference's
 * name or its value. Names are produced in decapitalized form, and "var" is the default name.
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
    PsiElement physicalElement = myIntroduceContext.getPhysicalElement();
    if (physicalElement instanceof PhpReference) {
      // A reference such as a call or field access yields a name from what it refers to; the
      // value-based name is added for every expression, and both use the same argument 2.
      myManager.add(PhpNameSuggestionUtil.nameByReference((PhpReference)physicalElement, getGenerateMode()), 2);
    }
    myManager.add(PhpNameSuggestionUtil.nameByValue(physicalElement, getGenerateMode()), 2);
  }

  @Override
  protected void suggest() {
    suggestByPlace();
    // The selected physical element is passed to the type-based suggestion as a PhpTypedElement.
    suggestByType((PhpTypedElement)myIntroduceContext.getPhysicalElement(), true);
    suggestByExpression();
  }

  @Override
  @NotNull
  protected String getDefaultName() {
    return "var";
  }

  @NotNull
  @Override
  protected PhpNameUtil.GENERATE_MODE getGenerateMode() {
    return PhpNameUtil.GENERATE_MODE.DECAPITALIZE;
  }
}
