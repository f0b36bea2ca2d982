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

  /** The ancestor the given number of levels up (1 is the parent) matches the pattern. */
  @SuppressWarnings("unchecked")
  public @NotNull Self withSuperParent(int level, @NotNull ElementPattern<? extends PsiElement> pattern) {
    myConditions.add(e -> {
      PsiElement p = e;
      for (int i = 0; i < level && p != null; i++) p = p.getParent();
      return p != null && pattern.accepts(p);
    });
    return (Self)this;
  }

  public @NotNull Self withSuperParent(int level, @NotNull Class<? extends PsiElement> ancestorClass) {
    return withSuperParent(level, PlatformPatterns.psiElement(ancestorClass));
  }

  /** The element does not match the pattern. */
  @SuppressWarnings("unchecked")
  public @NotNull Self andNot(@NotNull ElementPattern<?> pattern) {
    myConditions.add(e -> !pattern.accepts(e));
    return (Self)this;
  }

  /** The leaf before the element (skipping white space) matches the pattern. */
  @SuppressWarnings("unchecked")
  public @NotNull Self afterLeaf(@NotNull ElementPattern<? extends PsiElement> pattern) {
    myConditions.add(e -> {
      PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevVisibleLeaf(e);
      return prev != null && pattern.accepts(prev);
    });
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
