package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class representing the base functionality of any PHP Reference.
 */
public abstract class PhpReferenceImpl extends PhpASTElementImpl implements PhpReference, PhpTypedElement, PhpPsiElement {
  public static final boolean CACHE_PHP_REF_RESOLVE = true;

  protected PhpReferenceImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  public String getName() {
    final ASTNode name = getNameNode();
    // An absent identifier yields an empty string rather than null, so callers never see null here
    // despite the annotation.
    return name != null ? name.getText() : "";
  }

  @Nullable
  public CharSequence getNameCS() {
    final ASTNode name = getNameNode();
    return name != null ? name.getChars() : "";
  }

  @Override
  public PsiReference getReference() {
    // Only elements with an identifier act as references; without one the range would span the
    // whole element.
    if (getNameNode() != null) {
      return this;
    }

    return null;
  }

  @Nullable
  public TextRange getRangeInElement() {
    final ASTNode name = getNameNode();

    if (name != null) {
      // The identifier's offset is relative to its parent, which is this element, so the range is
      // in element-local coordinates.
      final int offset = name.getPsi().getStartOffsetInParent();

      return new TextRange(offset, offset + name.getTextLength());
    }

    // Without an identifier the range covers the whole element text, starting at offset zero.
    return new TextRange(0, getTextLength());
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {

    final ASTNode name = getNameNode();

    // Renames only when the text differs; the new identifier leaf is inserted before the old one,
    // then the old one is removed, keeping its position.
    if (name != null && !getName().equals(newElementName)) {
      name.getTreeParent().addLeaf(PhpTokenTypes.IDENTIFIER, newElementName, name);
      name.getTreeParent().removeChild(name);
    }

    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  public PsiElement getElement() {
    return this;
  }

  @NotNull
  public String getCanonicalText() {
    final String name = getName();
    return name != null ? name : "";
  }

  public boolean isSoft() {
    return false;
  }

  @Nullable
  public PsiElement resolve() {
    // Only an unambiguous target is returned; zero or several candidates both yield null, and
    // callers must use multiResolve to see them.
    ResolveResult[] elements = multiResolve(false);
    if (elements.length == 1) {
      return elements[0].getElement();
    }
    return null;
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // Resolution for incomplete code bypasses the cache so its results are never stored alongside
    // complete-code results.
    if (incompleteCode) {
      return MY_RESOLVER.resolve(this, true);
    }
    else {
      // Results are cached per reference and dropped when PSI changes; the resolver is a static
      // instance so it holds no per-element state.
      return ResolveCache.getInstance(getProject())
        .resolveWithCaching(this, MY_RESOLVER, true, false);
    }
  }

  private static final ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver() {
    @NotNull
    public ResolveResult[] resolve(@NotNull PhpReference expression, boolean incompleteCode) {

      final Collection<? extends PhpNamedElement> result;

      result = expression.resolveGlobal(incompleteCode);

      return PhpResolveResult.create(result);
    }

    @NotNull
    public ResolveResult[] resolve(@NotNull PsiPolyVariantReference reference, boolean incompleteCode) {
      return resolve((PhpReference)reference, incompleteCode);
    }
  };

  /**
   * Returns string that represents namespace used directly to qualify this element, not the name
   * of the namespace this element is in.
   *
   * @return the full namespace name prepended with a leading slash, an empty string or
   *         whatever string is namespace reference, e.g. Enum\E.
   */
  @NotNull
  public String getImmediateNamespaceName() {
    PhpNamespaceReference namespaceRef =
      (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(this, PhpNamespaceReference.INSTANCEOF);
    return namespaceRef != null ? namespaceRef.getFullName() : "";
  }

  /**
   * Returns fqn of this element including namespace name (excluding class name),
   * e. g. <code>MyNamespace\ClassName</code>. This differs from a native reflection api in a sense
   * that for class constant or class method elements it dost not return class name as part of the
   * namespace name.
   *
   * @return namespace name prepended with leading slash.
   */
  @NotNull
  public String getNamespaceName() {
    // Combines the immediate qualifier with the enclosing scope; for a reference "B\C" inside
    // namespace "\A" this gives "\A\B\" and the FQN "\A\B\C".
    return findNamespaceName(getImmediateNamespaceName(), this);
  }

  public boolean isAbsolute() {
    final String namespaceName = getImmediateNamespaceName();
    // A name counts as absolute when it starts with a backslash, or when it sits in a use
    // statement that is not inside a class.
    return StringUtil.startsWithChar(namespaceName, '\\') ||
           PhpPsiUtil.getParentByCondition(this, true, PhpUse.INSTANCEOF) != null &&
           PhpPsiUtil.getParentByCondition(this, true, PhpClass.INSTANCEOF) == null;
  }

  /**
   * Resolves fqn searching for namespace scope to the root namespace taking
   * in account context sensitive constructs. See PHP documentation on namespaces for more details.
   *
   * @param namespaceName name of namespace scope reference, namespace or class as fetched by
   *                      {@link #getImmediateNamespaceName()} (usually)
   * @param phpPsiElement PhpPsiElement in text context which should be queried
   * @return If given resolve fully qualified name, than this name is returned. If FQN cannot be
   *         resolved, a string is returned as if it was prepended with leading slash, e.g.
   *         <code>\MyNamespace</code> if this method has been called from withing the
   *         <code>MyNamespace</code> and <code>\MyClass</code> for the same context (as if
   *         missing class will be in the root namespace).
   */
  @NotNull
  public static String findNamespaceName(String namespaceName, final PhpPsiElement phpPsiElement) {
    // prepend it with current namespace name and use path separator necessary
    if (!StringUtil.startsWithChar(namespaceName, '\\') &&
        (PhpPsiUtil.getParentByCondition(phpPsiElement, true, PhpUse.INSTANCEOF) == null ||
         PhpPsiUtil.getParentByCondition(phpPsiElement, true, PhpClass.INSTANCEOF) != null)) {
      final PhpNamespace namespace =
        (PhpNamespace)PhpPsiUtil.getParentByCondition(phpPsiElement, true, PhpNamespace.INSTANCEOF);
      if (namespace != null) {
        String parentNamespaceName = namespace.getFQN();
        // if we are in root namespace don't add extra path separator
        if ("\\".equals(parentNamespaceName)) {
          parentNamespaceName = "";
        }
        namespaceName = parentNamespaceName + "\\" + namespaceName;
      }
    }
    // The search starts at the parent, so the element itself is never taken as the use group; a
    // group prefix is prepended to the member's name as is.
    PsiElement use = PhpPsiUtil.getParentByCondition(phpPsiElement.getParent(), true, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement psiElement) {
        return PhpPsiUtil.isOfType(psiElement, PhpElementTypes.USE_BRACES);
      }
    });
    if (use != null) {
      final PhpNamespaceReference nsr = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(use, PhpNamespaceReference.INSTANCEOF);
      if (nsr != null) {
        namespaceName = nsr.getFullName() + namespaceName;
      }
    }

    // Guarantees the result always starts with one backslash, so a name with no enclosing
    // namespace, such as "Foo", comes back as "\Foo".
    if (!StringUtil.startsWithChar(namespaceName, '\\')) {
      namespaceName = '\\' + namespaceName;
    }
    return namespaceName;
  }

  @NotNull
  public PhpType getType() {
    return PhpTypeInfo.getType(this, 0);
  }

  @Nullable
  public String getFQN() {
    // The namespace part from getNamespaceName already ends in a separator when the reference is
    // qualified, so the name is appended directly.
    return getNamespaceName() + getName();
  }
}
