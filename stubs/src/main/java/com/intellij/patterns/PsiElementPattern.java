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
  /**
   * Every builder method appends here and returns this, so a pattern stored and extended in two
   * places gathers both sets of conditions; the platform's builders leave the receiver unchanged
   * and return a new pattern.
   */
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
    // Each condition gets a fresh ProcessingContext instead of the one given to accepts, so what
    // one condition stores is not seen by another; the platform passes the caller's context
    // through.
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
  public @NotNull Self withSuperParent(int level, @NotNull ElementPattern<? extends PsiElement> pattern) {
    return withCondition(e -> {
      PsiElement p = e;
      for (int i = 0; i < level && p != null; i++) p = p.getParent();
      return p != null && pattern.accepts(p);
    });
  }

  /** The leaf before the element (skipping white space) matches the pattern. */
  public @NotNull Self afterLeaf(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return withCondition(e -> {
      // Comments and error elements are not skipped here, only what prevVisibleLeaf skips, while
      // the platform's afterLeaf skips white space, comments, empty and error elements.
      PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevVisibleLeaf(e);
      return prev != null && pattern.accepts(prev);
    });
  }

  /** The leaf before the element (skipping white space) has one of the texts. */
  public @NotNull Self afterLeaf(@NotNull String... withText) {
    java.util.List<String> texts = java.util.Arrays.asList(withText);
    return withCondition(e -> {
      PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevVisibleLeaf(e);
      return prev != null && texts.contains(prev.getText());
    });
  }

  @SuppressWarnings("unchecked")
  protected @NotNull Self withCondition(@NotNull Predicate<PsiElement> condition) {
    myConditions.add(condition);
    return (Self)this;
  }

  /** The ancestor `level` steps up (1 is the parent) is of the given class. */
  public @NotNull Self withSuperParent(int level, @NotNull Class<? extends PsiElement> aClass) {
    return withCondition(e -> {
      PsiElement p = e;
      for (int i = 0; i < level && p != null; i++) p = p.getParent();
      return aClass.isInstance(p);
    });
  }

  /** Some sibling before the element (ignoring none) matches. */
  public @NotNull Self afterSibling(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return withCondition(e -> {
      // Any earlier sibling may match here; the platform's afterSibling tests only the child just
      // before the element.
      for (PsiElement s = e.getPrevSibling(); s != null; s = s.getPrevSibling()) {
        if (pattern.accepts(s)) return true;
      }
      return false;
    });
  }

  /** The leaf before the element, skipping leaves that `skip` accepts, matches. */
  public @NotNull Self afterLeafSkipping(@NotNull ElementPattern<?> skip, @NotNull ElementPattern<?> pattern) {
    return withCondition(e -> {
      PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(e);
      while (prev != null && skip.accepts(prev)) prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(prev);
      return prev != null && pattern.accepts(prev);
    });
  }

  public @NotNull Self withLanguage(@NotNull com.intellij.lang.Language language) {
    return withCondition(e -> e.getLanguage() == language);
  }

  /** Among its parent's children, the element is the first that the pattern accepts. */
  public @NotNull Self isFirstAcceptedChild(@NotNull ElementPattern<? super PsiElement> pattern) {
    return withCondition(e -> {
      PsiElement parent = e.getParent();
      if (parent == null) return false;
      for (PsiElement child : parent.getChildren()) {
        if (pattern.accepts(child)) return child == e;
      }
      return false;
    });
  }

  public @NotNull Self withFirstChild(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return withCondition(e -> pattern.accepts(e.getFirstChild()));
  }

  /** The element or one of its ancestors matches. */
  public @NotNull Self inside(@NotNull ElementPattern<? extends PsiElement> pattern) {
    return withCondition(e -> {
      for (PsiElement p = e; p != null; p = p.getParent()) {
        if (pattern.accepts(p)) return true;
      }
      return false;
    });
  }

  public @NotNull Self inFile(@NotNull ElementPattern<? extends com.intellij.psi.PsiFile> filePattern) {
    return withCondition(e -> filePattern.accepts(e.getContainingFile()));
  }

  public @NotNull Self inVirtualFile(@NotNull ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> filePattern) {
    return withCondition(e -> e.getContainingFile() != null && filePattern.accepts(e.getContainingFile().getVirtualFile()));
  }

  public @NotNull Self withName(@NotNull ElementPattern<String> namePattern) {
    return withCondition(e -> e instanceof com.intellij.psi.PsiNamedElement && namePattern.accepts(((com.intellij.psi.PsiNamedElement)e).getName()));
  }

  public @NotNull Self withElementType(@NotNull ElementPattern<IElementType> pattern) {
    return withCondition(e -> e.getNode() != null && pattern.accepts(e.getNode().getElementType()));
  }

  public @NotNull Self withElementType(@NotNull com.intellij.psi.tree.TokenSet types) {
    return withCondition(e -> e.getNode() != null && types.contains(e.getNode().getElementType()));
  }

  public @NotNull Self andNot(@NotNull ElementPattern<?> pattern) {
    return withCondition(e -> !pattern.accepts(e));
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
