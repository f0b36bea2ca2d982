/*
 * Base class for PHP syntax-tree elements, each backed either by a parsed node or by an index
 * stub. It fixes the language to PHP, routes PHP visitors to an overridable accept method, and
 * sends other visitors to the platform default. By default, declaration processing offers just
 * this element to the processor. The static sibling helpers skip leaf tokens and stop at the first
 * composite node, and the child and sibling getters are built on them.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiElementImpl<T extends StubElement> extends StubBasedPsiElementBase<T> implements PhpPsiElement {

  public PhpPsiElementImpl(T stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
    if (nodeType == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/PhpPsiElementImpl.<init> must not be null");
    }
  }

  /** A stub-based element of a plain element type (the stub element factory's form). */
  public PhpPsiElementImpl(T stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  public PhpPsiElementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement getOriginalElement() {
    // During completion the element lives in a copy of the file, and this call maps it back to the
    // element in the real file. If no element is found, the assertion message shows the text of
    // the failing element.
    final PhpPsiElement original = (PhpPsiElement) CompletionUtil.getOriginalElement(this);
    assert original != null : getText();

    return original;
  }

  @Override
  public String toString() {
    // Debug text is just the element type name.
    return getNode().getElementType().toString();
  }

  /** Debug text of an element that shows a value too: its element type, a colon and the value. */
  public static String toStringWithValue(@NotNull PsiElement element, @Nullable String value) {
    return element.getNode().getElementType() + ": " + value;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    Language language = PhpFileType.INSTANCE.getLanguage();
    if (language == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpPsiElementImpl.getLanguage must not return null");
    } else {
      return language;
    }
  }

  @Nullable
  public Icon getIcon() {
    return null;
  }

  @Override
  @Nullable
  public Icon getIcon(int i) {
    // The flags argument is ignored. Every element shows the icon from getIcon, which is null
    // unless a subclass overrides it.
    return getIcon();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      // The cast selects the protected overload, so a subclass needs to override only that one to
      // route PHP visitors.
      accept((PhpElementVisitor) psiElementVisitor);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  /** Subclasses call their own visit method here. */
  protected void accept(@NotNull PhpElementVisitor elementVisitor) {
    elementVisitor.visitPhpElement(this);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    if (processor == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/PhpPsiElementImpl.processDeclarations must not be null");
    }
    if (state == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/PhpPsiElementImpl.processDeclarations must not be null");
    }
    if (place == null) {
      throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/PhpPsiElementImpl.processDeclarations must not be null");
    }
    // Hands only this element to the processor and returns its answer. A false answer stops the
    // walk that called this method.
    return processor.execute(this, state);
  }

  public PhpPsiElement getFirstPsiChild() {
    return findNextPhpPsiElement(getFirstChild());
  }

  public PhpPsiElement getNextPsiSibling() {
    return findNextPhpPsiElement(getNextSibling());
  }

  @Nullable
  public static PhpPsiElement findNextPhpPsiElement(@Nullable PsiElement element) {
    while (element != null) {
      // Leaves such as tokens and whitespace are skipped. The first composite node ends the
      // search, and if it is not a PHP element the result is null rather than a later match.
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement) element : null;
      }
      element = element.getNextSibling();
    }
    return null;
  }

  public PhpPsiElement getPrevPsiSibling() {
    return findPrevPhpPsiElement(getPrevSibling());
  }

  @Nullable
  public static PhpPsiElement findPrevPhpPsiElement(@Nullable PsiElement element) {
    while (element != null) {
      // Same rule as the forward search, but walking towards earlier siblings.
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement) element : null;
      }
      element = element.getPrevSibling();
    }
    return null;
  }
}
