package com.jetbrains.php.lang.patterns;

import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Pattern over PHP PSI elements, made by PhpPatterns from an element class or from a first condition.
 */
public class PhpElementPattern<T extends PsiElement, Self extends PhpElementPattern<T, Self>> extends PsiElementPattern<T, Self> {
  protected PhpElementPattern(@NotNull Class<T> aClass) {
    super(aClass);
  }

  protected PhpElementPattern(@NotNull InitialPatternCondition<T> condition) {
    super(condition);
  }

  public static class Capture<T extends PsiElement> extends PhpElementPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }

    public Capture(@NotNull InitialPatternCondition<T> condition) {
      super(condition);
    }
  }
}
