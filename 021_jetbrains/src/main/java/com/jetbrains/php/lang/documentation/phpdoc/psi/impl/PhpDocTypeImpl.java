/*
 * A type reference inside a PhpDoc tag that resolves like a class reference. Its name is the
 * identifier token, or the variable token if there is none. Its namespace comes from an explicit
 * namespace reference child, combined with the surrounding context through PhpReferenceImpl.
 * Global resolution goes through ClassReferenceImpl and is cached for complete code. getType turns
 * local resolution into a presentable type string. processDeclarations ends a scope walk when this
 * tag declares the variable or method being looked up.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements {@link PhpDocType} ({@link PsiReference})
 */
public class PhpDocTypeImpl extends PhpDocPsiElementImpl implements PhpDocType {
  public PhpDocTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    // PHP visitors get the dedicated visitPhpDocType callback; any other visitor falls back to the
    // generic handling.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpDocType(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    // The range covers only the name token, relative to this element. For text "\A\B" where "B"
    // starts at offset 3, the range is (3, 4). Without a name, the whole text is used.
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      int startOffset = 0;
      PsiElement psi = nameNode.getPsi();
      if (psi != null) {
        startOffset = psi.getStartOffsetInParent();
      }
      return new TextRange(startOffset, startOffset + nameNode.getTextLength());
    }
    return new TextRange(0, getTextLength());
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    ResolveResult[] result;
    if (!incompleteCode) {
      // Complete-code results are cached by ResolveCache, which returns earlier results for an
      // unchanged element.
      result = ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    else {
      // Incomplete-code requests, such as completion, bypass the cache and compute every time.
      result = MY_RESOLVER.resolve(this, incompleteCode);
    }
    return result;
  }

  /**
   * The resolver is a single shared stateless instance, so it can serve as the cache key. It wraps
   * the resolveGlobal candidates as resolve results.
   */
  private final static ResolveCache.PolyVariantResolver<PhpDocType> MY_RESOLVER = new ResolveCache.PolyVariantResolver<PhpDocType>() {
    @Override
    public ResolveResult[] resolve(PhpDocType expression, boolean incompleteCode) {
      return PhpResolveResult.create(expression.resolveGlobal(incompleteCode));
    }
  };

  @Nullable
  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    // Both no match and an ambiguous match with several candidates give null.
    return results.length == 1 ? results[0].getElement(): null;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    String text = getText();
    return text;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Only the name node is replaced, using the name node of a freshly built constant reference.
    // It is skipped when there is no name or the text already matches.
    if (nameNode != null && !newElementName.equals(nameNode.getText())) {
      ConstantReference reference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      nameNode.getTreeParent().replaceChild(nameNode, reference.getNameNode());
    }
    return this;
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    // An identifier wins over a variable token when both are present.
    PsiElement child = findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
    if (child == null) {
      child = findChildByType(PhpDocTokenTypes.DOC_VARIABLE);
    }
    return child != null ? child.getNode() : null;
  }

  @NotNull
  @Override
  public Set<? extends PhpNamedElement> resolveLocal() {
    String text = getText();
    if (text == null) {
      return Collections.emptySet();
    }
    else {
      String name = getName();
      // Primitive names such as "int" never resolve to declarations, so they give an empty set.
      if (PhpType.isPrimitiveType(name)) {
        return Collections.emptySet();
      }
      // The full name is the namespace name and the short name joined by plain concatenation.
      String fqn = getNamespaceName() + name;
      Set<? extends PhpNamedElement> local = ClassReferenceImpl.resolveLocal(this, name, fqn);
      return local;
    }
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    String text = getText();
    if (text == null) {
      return Collections.emptySet();
    }
    else {
      String name = getName();
      String namespaceName = getNamespaceName();
      Collection<? extends PhpNamedElement> global = ClassReferenceImpl.resolveGlobal(this, name, namespaceName);
      return global;
    }
  }

  @NotNull
  @Override
  public String getSignature() {
    return "";
  }

  @NotNull
  @Override
  public String getName() {
    final ASTNode node = getNameNode();
    // Unlike a doc property, the raw token text is kept, so "$this" stays "$this", which getType
    // depends on.
    String text = node != null ? node.getText() : "";
    return text;
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    String namespaceName = PhpReferenceImpl.findNamespaceName(getImmediateNamespaceName(), this);
    return namespaceName;
  }

  @NotNull
  public String getImmediateNamespaceName() {
    final PhpNamespaceReference namespaceReference = (PhpNamespaceReference) this.findChildByClass(PhpNamespaceReference.class);
    // An explicit namespace reference supplies its full name, and primitives get the root "\".
    // Anything else gets an empty string, leaving the context lookup in getNamespaceName to
    // decide.
    String s = namespaceReference != null
               ? namespaceReference.getFullName()
               : (PhpType.isPrimitiveType(getName())) ? "\\" : "";
    return s;
  }

  @Override
  public boolean isAbsolute() {
    String local = getImmediateNamespaceName();
    // A name counts as absolute when its immediate namespace begins with "\". This includes every
    // primitive, since primitives are given "\".
    if (StringUtil.startsWithChar(local, '\\')) {
      return true;
    }
    return false;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Only classes count, and only when they are the single result of resolve.
    return element instanceof PhpClass && element == resolve();
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    // Variants are the uncached incomplete-code resolve results.
    ResolveResult[] variants = multiResolve(true);
    return variants;
  }

  @Override
  public boolean isSoft() {
    return true;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  /**
   * This marker event tells the scope processor that a name was matched by a PhpDoc declaration
   * and not by code.
   */
  public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE = new PsiScopeProcessor.Event() {};


  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    final PsiElement child = getFirstChild();
    if (child != null) {
      // The first child's text is taken as the tag name and checked against @global, @property*
      // and @method below.
      final String tag = child.getText();
      final PsiElement element = findChildByType(PhpDocElementTypes.phpDocVariable);
      if (element != null) {
        final String text = element.getText();
        // The doc variable's first character, the "$", is dropped before comparing. "$foo" thus
        // matches variable foo, and only in @global or any tag starting with "@property", such as
        // "@property-read". Returning false after the event stops the scope walk.
        if (place instanceof Variable && text.substring(1).equals(((Variable)place).getName()) && ("@global".equals(tag) || tag.startsWith("@property"))) {
          processor.handleEvent(PHP_DOC_RESOLVE, this);
          return false;
        }
        else if (place instanceof Method && text.equals(((Method)place).getName()) && "@method".equals(tag)) {
          processor.handleEvent(PHP_DOC_RESOLVE, this);
          return false;
        }
      }
    }
    // With no matching tag, resolution continues with the inherited declaration processing.
    return super.processDeclarations(processor, state, lastParent, place);
  }

  @NotNull
  @Override
  public PhpType getType() {
    String name = getName();
    // "static" is kept literally as its own type and not resolved.
    if ("static".equals(name)) {
      PhpType phpType = new PhpType().add(name);
      return phpType;
    }
    else {
      PhpType result = new PhpType();
      Set<? extends PhpNamedElement> classes = resolveLocal();
      String presentableName;
      if (classes.size() > 0) {
        // Only the first locally resolved element's type is used when several match.
        final PhpType type = classes.iterator().next().getType();
        presentableName = type.toString();
      } else {

        // "self" and "$this" stay as written when nothing resolves locally; other names go through
        // PhpDocUtil with their full namespaced name.
        if ("self".equals(name) || "$this".equals(name)) {
          presentableName = name;
        } else {
          presentableName = PhpDocUtil.getTypeString(getNamespaceName() + getName(), this);
        }
      }

      String text = getText();
      // An array suffix in the text is carried over, so "self[]" gives the type string "self[]".
      if (text.endsWith("[]")) {
        presentableName += "[]";
      }
      result.add(presentableName);
      return result;
    }
  }

}
