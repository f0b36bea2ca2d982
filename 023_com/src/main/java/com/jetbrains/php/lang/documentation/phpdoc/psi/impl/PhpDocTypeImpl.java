/*
 * Represents a type name inside a PhpDoc comment, and the element acts as its own soft reference
 * to PHP classes. The name comes from a DOC_IDENTIFIER child, or else a DOC_VARIABLE child. The
 * namespace comes from a PhpNamespaceReference child, which PhpReferenceImpl.findNamespaceName
 * completes. multiResolve sends resolution through ResolveCache with MY_RESOLVER, which calls
 * resolveGlobal. getType maps the keywords self, parent, static and $this, otherwise uses the type
 * of the first locally resolved element, and finally adds any array bracket suffix from the text.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTypeImpl extends PhpDocPsiElementImpl implements PhpDocType {
  public PhpDocTypeImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    // PHP visitors get the dedicated visitPhpDocType callback; any other visitor gets the generic
    // handling.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpDocType(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  public PsiElement getElement() {
    return this;
  }

  public TextRange getRangeInElement() {
    // The range covers only the name token, so a namespace prefix is left out; with no name token
    // it covers the whole text.
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      final PsiElement element = nameNode.getPsi();
      final int start = element != null ? element.getStartOffsetInParent() : 0;
      return new TextRange(start, start + nameNode.getTextLength());
    }
    return new TextRange(0, getTextLength());
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // Only complete-code resolution is cached; incomplete-code resolution is recomputed on each
    // call.
    if (!incompleteCode) {
      return ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    else {
      return MY_RESOLVER.resolve(this, true);
    }
  }

  private final static ResolveCache.PolyVariantResolver<PhpDocType> MY_RESOLVER = new ResolveCache.PolyVariantResolver<PhpDocType>() {

    @NotNull
    public ResolveResult[] resolve(
      @NotNull PhpDocType expression,
      boolean incompleteCode) {
      return PsiElementResolveResult.createResults(expression.resolveGlobal(incompleteCode));
    }
  };

  @Nullable
  public PsiElement resolve() {
    ResolveResult[] r = multiResolve(false);
    // Returns null when nothing resolves and also when more than one class matches.
    if (r.length == 1) {
      return r[0].getElement();
    }
    return null;
  }

  @NotNull
  public String getCanonicalText() {
    return getText();
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    ASTNode node = getNameNode();
    // Does nothing when there is no name node or the name is unchanged.
    if (node != null && !newElementName.equals(node.getText())) {
      // The name is wrapped in a doc comment so the factory parses it as a token of the same
      // element type; only the name node is replaced, so any namespace prefix stays.
      String newName = "/** " + newElementName + " */";
      PsiElement newNameElement = PhpPsiElementFactory.createFromText(getProject(), node.getElementType(), newName);
      node.getTreeParent().replaceChild(node, newNameElement.getNode());
    }
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    // An identifier child wins over a variable child when both exist.
    PsiElement element = findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
    if (element == null) {
      element = findChildByType(PhpDocTokenTypes.DOC_VARIABLE);
    }
    return element != null ? element.getNode() : null;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @NotNull
  public PhpType resolveLocalType() {
    return PhpCodeInsightUtil.getLocalType(this);
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull final PhpDocType docType) {
    String fqn = docType.getText();
    if (fqn == null) {
      return Collections.emptySet();
    }

    // no need to search for primitive types
    String typeName = docType.getName();
    // Primitive names are skipped unless the project may declare a user class of that name.
    if (typeName != null && PhpType.isPrimitiveType(typeName) && !PhpLangUtil.mayBeReferenceToUserDefinedClass(typeName, docType.getProject())) {
      return Collections.emptySet();
    }

    // Passes false so that a primitive name without a namespace prefix gets an empty namespace
    // instead of a backslash.
    return ClassReferenceImpl.resolveLocal(docType, typeName, getNamespaceName(docType, false));
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(final boolean includeThis) {
    String fqn = getText();
    if (fqn == null) {
      return Collections.emptySet();
    }

    return ClassReferenceImpl.resolveGlobal(this, getName(), getNamespaceName(this, false));
  }

  @NotNull
  public String getSignature() {
    return "";
  }

  @NotNull
  public String getName() {
    ASTNode node = getNameNode();
    // Gives an empty string, never null, when there is no name node.
    return node != null ? node.getText() : "";
  }

  @NotNull
  public String getNamespaceName() {
    return getNamespaceName(this, true);
  }

  @NotNull
  private static String getNamespaceName(@NotNull final PhpDocType type, boolean includeSelfsAnChildFqns) {
    String className = getImmediateNamespaceName(type, includeSelfsAnChildFqns);
    return PhpReferenceImpl.findNamespaceName(className, type);
  }

  @NotNull
  public String getImmediateNamespaceName() {
    return getImmediateNamespaceName(this, true);
  }

  private static String getImmediateNamespaceName(@NotNull final PhpDocType type, boolean includeSelfsAnChildFqns) {
    final PhpNamespaceReference namespaceReference = PhpPsiUtil.getChildByCondition(type, PhpNamespaceReference.INSTANCEOF);
    // With the flag set, a primitive name with no namespace reference gets "\\": "int" yields "\\"
    // when the flag is true and "" when it is false.
    return namespaceReference != null ?
           namespaceReference.getFullName() :
           includeSelfsAnChildFqns && PhpType.isPrimitiveType(type.getName()) ? "\\" : "";
  }

  public boolean isAbsolute() {
    final String local = getImmediateNamespaceName();
    // Because of the "\\" default for primitives, a bare "int" counts as absolute.
    return StringUtil.startsWithChar(local, '\\');
  }

  @NotNull
  public String getFQN() {
    return getNamespaceName() + getName();
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  public boolean isReferenceTo(PsiElement element) {
    // Non-class elements never match; class names are compared first, and resolution is run only
    // when the names differ.
    return element instanceof PhpClass
           && (PhpLangUtil.equalsClassNames(getFQN(), ((PhpClass)element).getFQN())
               || Arrays.stream(multiResolve(false))
                   .anyMatch(result -> result.isValidResult() && result.getElement() == element));
  }

  @NotNull
  public Object[] getVariants() {
    // The variants are the incomplete-code resolve results rather than name strings.
    return multiResolve(true);
  }

  public boolean isSoft() {
    // A soft reference is not reported as unresolved when no class is found.
    return true;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @NotNull
  @Override
  public PhpType getType() {
    String typeName = getName();
    String result = null;
    PhpType phpType = new PhpType();
    // self becomes static only in the doc of a trait method; anywhere else self goes through local
    // resolution and falls back to "self".
    if ("self".equals(typeName) && isForTraitMethod()) {
      result = "static";
    }
    else if ("parent".equals(typeName)) {
      result = "parent";
    }
    else if ("static".equals(typeName)) {
      result = "static";
    }
    else if ("$this".equals(typeName)) {
      result = "$this";
    }
    else {
      // Only the first locally resolved element's type is used, and any further results are
      // ignored.
      PsiElement[] elements = resolveLocal(this).toArray(PsiElement.EMPTY_ARRAY);
      if (elements.length > 0) {
        PhpType resolvedType = ((PhpNamedElement)elements[0]).getType();
        result = resolvedType.toString();
      }
      else if ("self".equals(typeName)) {
        result = "self";
      }
      else {
        // When an unresolved name is not self, it is joined to the namespace name and formatted by
        // PhpDocUtil.getTypeString.
        result = PhpDocUtil.getTypeString(getNamespaceName() + typeName, this);
      }
    }

    String text = getText();
    // The array suffix is copied from the text, so for the text "Foo[][]" a result R becomes
    // R[][].
    int brackets = text.indexOf("[");
    if (brackets >= 0) {
      result = result + text.substring(brackets);
    }

    phpType.add(result);
    return phpType;
  }

  private boolean isForTraitMethod() {
    // Looks at the first PHP element after the grandparent's next sibling, and returns true only
    // if it is a Method whose containing class is a trait.
    PhpPsiElement refElement = PhpPsiElementImpl.findNextPhpPsiElement(getParent().getParent().getNextSibling());
    if (refElement instanceof Method) {
      PhpClass refClass  = ((Method)refElement).getContainingClass();
      if (refClass != null && refClass.isTrait()) {
        return true;
      }
    }
    return false;
  }
}
