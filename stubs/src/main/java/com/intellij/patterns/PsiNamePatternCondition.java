// Stand-in for the IDE platform's PsiNamePatternCondition: a condition on an element's name (or another string read from it).
package com.intellij.patterns;

import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public class PsiNamePatternCondition<T> extends PatternCondition<T> {
  private final ElementPattern<String> myNamePattern;

  public PsiNamePatternCondition(String methodName, @NotNull ElementPattern<String> namePattern) {
    super(methodName);
    myNamePattern = namePattern;
  }

  public String getPropertyValue(@NotNull Object o) {
    return o instanceof PsiNamedElement ? ((PsiNamedElement)o).getName() : null;
  }

  @Override
  public boolean accepts(@NotNull T t, ProcessingContext context) {
    return myNamePattern.accepts(getPropertyValue(t), context);
  }
}
