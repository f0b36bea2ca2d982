// Stand-in for the IDE platform's PsiElementPattern: matches a PSI element by its class, conditions and parent.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> implements ElementPattern<T> {
  private final Class<T> myClass;
  private final InitialPatternCondition<T> myInitialCondition;
  private final List<Predicate<PsiElement>> myConditions = new ArrayList<>();

  protected PsiElementPattern(@NotNull Class<T> aClass) {
    myClass = aClass;
    myInitialCondition = null;
  }

  protected PsiElementPattern(@NotNull InitialPatternCondition<T> initialCondition) {
    myClass = initialCondition.getAcceptedClass();
    myInitialCondition = initialCondition;
  }

  @SuppressWarnings("unchecked")
  public @NotNull Self with(@NotNull PatternCondition<? super T> condition) {
    myConditions.add(e -> condition.accepts((T)e, new ProcessingContext()));
    return (Self)this;
  }

  @SuppressWarnings("unchecked")
  public @NotNull Self withParent(@NotNull ElementPattern<? extends PsiElement> pattern) {
    myConditions.add(e -> pattern.accepts(e.getParent()));
    return (Self)this;
  }

  @SuppressWarnings("unchecked")
  public @NotNull Self withElementType(@NotNull IElementType type) {
    myConditions.add(e -> e.getNode() != null && e.getNode().getElementType() == type);
    return (Self)this;
  }

  public @NotNull Self withParent(@NotNull Class<? extends PsiElement> parentClass) {
    return withParent(PlatformPatterns.psiElement(parentClass));
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    if (!myClass.isInstance(o)) return false;
    if (myInitialCondition != null && !myInitialCondition.accepts(o, context)) return false;
    for (Predicate<PsiElement> condition : myConditions) {
      if (!condition.test((PsiElement)o)) return false;
    }
    return true;
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }
  }
}
