/*
 * Supplies name candidates for a constant being introduced, filling the inherited myManager from
 * the context's logical and physical elements. The base class receives the context and the set of
 * existing names, and getDefaultName gives a fixed fallback.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameStyle;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceConstantNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {

  public PhpIntroduceConstantNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<String> existedNames) {
    super(introduceContext, existedNames);
  }

  @Override
  @NotNull
  protected String getDefaultName() {
    String constant = "C";

    return constant;
  }

  @Override
  protected void suggest() {
    PsiElement element = myIntroduceContext.getLogicalElement();
    if (element instanceof PhpReference) {
      // A reference yields one uppercase name, added with 2 where the other candidates get 1.
      myManager.add(PhpNameSuggestionUtil.nameByReference((PhpReference) element, PhpNameStyle.UPPERCASE), 2);
    }
    else if (element instanceof StringLiteralExpression) {
      // A string literal may yield several names, each added with 1; an empty list adds nothing
      // here.
      List<String> names = PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression)element);
      for (String name: names) {
        myManager.add(name, 1);
      }
    }
    // Runs whatever the logical element is, so a name from the physical element's place is offered
    // even when neither branch above matched.
    myManager.add(PhpNameSuggestionUtil.nameByPlace(myIntroduceContext.getPhysicalElement(), PhpNameStyle.UPPERCASE), 1);
  }

}
