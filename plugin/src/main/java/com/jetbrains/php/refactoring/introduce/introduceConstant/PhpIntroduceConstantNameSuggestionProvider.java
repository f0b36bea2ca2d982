/*
 * Supplies candidate names for a new constant, in uppercase generation mode, with "C" as the
 * default name. suggest first derives names from the selected expression: a reference yields a
 * name built from it, and a string literal is handled by suggestByString. It then adds names based
 * on the surrounding place.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceConstantNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {
  public PhpIntroduceConstantNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<String> occupiedNames) {
    super(introduceContext, (Collection)occupiedNames);
  }

  @NotNull
  @Override
  protected String getDefaultName() {
    return "C";
  }

  @Override
  protected void suggest() {
    // Expression-based names are added before place-based ones.
    suggestByExpression();
    suggestByPlace();
  }

  private void suggestByExpression() {
    final PsiElement element = myIntroduceContext.getLogicalElement();
    if (element instanceof PhpReference) {
      // The reference-derived name is added with the weight 2 and follows the uppercase mode
      // returned by getGenerateMode.
      myManager.add(PhpNameSuggestionUtil.nameByReference((PhpReference)element, getGenerateMode()), 2);
    }
    else if (element instanceof StringLiteralExpression) {
      suggestByString((StringLiteralExpression)element);
    }
  }

  @NotNull
  @Override
  protected PhpNameUtil.GENERATE_MODE getGenerateMode() {
    // The same mode is passed to nameByReference above, so a reference-derived name follows it
    // too.
    return PhpNameUtil.GENERATE_MODE.UPPERCASE;
  }
}
