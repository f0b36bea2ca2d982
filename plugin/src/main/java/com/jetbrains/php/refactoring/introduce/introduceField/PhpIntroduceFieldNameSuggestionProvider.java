/*
 * Suggests names for the introduced field: names from where the expression sits come first, then,
 * if the selected expression is a reference, a name derived from that reference. Generated names
 * are decapitalised, and "t" is the default name.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceFieldNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {

  public PhpIntroduceFieldNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<String> occupiedNames) {
    super(introduceContext, occupiedNames);
  }

  @NotNull
  @Override
  protected String getDefaultName() {
    return "t";
  }

  @NotNull
  @Override
  protected PhpNameUtil.GENERATE_MODE getGenerateMode() {
    return PhpNameUtil.GENERATE_MODE.DECAPITALIZE;
  }

  @Override
  protected void suggest() {
    suggestByPlace();
    suggestByExpression();
  }

  private void suggestByExpression() {
    PsiElement logicalElement = myIntroduceContext.getLogicalElement();
    if (logicalElement instanceof PhpReference) {
      // Only a reference expression adds a name of its own; other expressions get only the
      // place-based suggestions.
      myManager.add(PhpNameSuggestionUtil.nameByReference((PhpReference)logicalElement, getGenerateMode()), 2);
    }
  }
}
