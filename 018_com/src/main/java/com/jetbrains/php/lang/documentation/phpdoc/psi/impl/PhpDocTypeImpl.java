/*
 * Models a type name inside a PhpDoc comment, and the element is also its own soft reference to
 * the named class. Its name comes from an identifier token, falling back to a variable token, and
 * its namespace comes from a child namespace reference that PhpReferenceImpl.findNamespaceName
 * completes from context. Resolution runs through multiResolve: ResolveCache with the static
 * MY_RESOLVER for complete code, a direct resolver call for completion, both ending in
 * resolveGlobal and ClassReferenceImpl. getType uses local resolution instead and keeps a trailing
 * "[]". processDeclarations lets `@global`, `@property` and `@method` tags declare variables and
 * methods.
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
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTypeImpl extends PhpDocPsiElementImpl implements PhpDocType {

  public PhpDocTypeImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpDocType(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  public PsiElement getElement() {
    return this;
  }

  public TextRange getRangeInElement() {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      PsiElement psi = nameNode.getPsi();
      // The range is relative to this element, so it starts at the name token's offset inside its
      // parent; a token without PSI starts at 0.
      final int startOffset = psi != null ? psi.getStartOffsetInParent() : 0;
      return new TextRange(startOffset, startOffset + nameNode.getTextLength());
    }
    // With no name token, the whole element text becomes the reference range.
    return new TextRange(0, getTextLength());
  }

  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    final ResolveResult[] results;

    if (!incompleteCode) {
      // Complete-code results are cached per element by ResolveCache; completion requests bypass
      // the cache so their variants are computed fresh.
      results = ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
      if (results != null) {
        return results;
      }
    }
    else {
      results = MY_RESOLVER.resolve(this, incompleteCode);
      if (results != null) {
        return results;
      }
    }

    assert false;
    return null;
  }

  private static final ResolveCache.PolyVariantResolver<PhpDocType> MY_RESOLVER = new ResolveCache.PolyVariantResolver<PhpDocType>() {
    @NotNull
    public ResolveResult[] resolve(@NotNull final PhpDocType expression, final boolean incompleteCode) {
      // PhpResolveResult.create wraps each class found by resolveGlobal into a ResolveResult.
      final ResolveResult[] results = PhpResolveResult.create(expression.resolveGlobal(incompleteCode));
      assert results != null : expression;
      return results;
    }
  };

  @Nullable
  public PsiElement resolve() {
    final ResolveResult[] results = multiResolve(false);
    // Empty or ambiguous resolution yields null instead of picking one of several classes.
    if (results.length == 1) return results[0].getElement();
    return null;
  }

  @NotNull
  public String getCanonicalText() {
    String text = this.getText();
    assert text != null : this;
    return text;
  }

  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null && !newElementName.equals(nameNode.getText())) {
      // The new name is parsed inside a bare doc comment so the created element has the old
      // token's element type; a name equal to the current text is skipped.
      final String text = "/** " + newElementName + " */";
      PsiElement renamed = PhpPsiElementFactory.createFromText(getProject(), nameNode.getElementType(), text);
      nameNode.getTreeParent().replaceChild(nameNode, renamed.getNode());
    }
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    // The identifier is preferred, so an element holding both token kinds is named by its
    // identifier.
    PsiElement child = findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
    if(child == null) {
      child = findChildByType(PhpDocTokenTypes.DOC_VARIABLE);
    }
    if (child != null) {
      return child.getNode();
    }
    return null;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    final Collection<? extends PhpNamedElement> res = resolveLocal(this);
    assert res != null;
    return res;
  }

  @NotNull
  public PhpType resolveLocalType() {
    final PhpType res = PhpTypeInferenceUtil.getLocalType(this);
    assert res != null;
    return res;
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull final PhpDocType docType) {
    final String text = docType.getText();
    if (text == null) return Collections.emptySet();
    final String name = docType.getName();
    // Names that PhpType treats as primitive never resolve to a class, so the local lookup is
    // skipped for them.
    if (PhpType.isPrimitiveType(name)) return Collections.emptySet();

    final Collection<? extends PhpNamedElement> res = ClassReferenceImpl.resolveLocal(docType, name, docType.getNamespaceName());
    assert res != null;
    return res;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(final boolean incompleteCode) {
    final String text = this.getText();
    if (text == null) return Collections.emptySet();
    String name = this.getName();
    String ns = getNamespaceName();

    final Collection<? extends PhpNamedElement> res = ClassReferenceImpl.resolveGlobal(this, name, ns);
    assert res != null;
    return res;
  }

  public @NotNull String getSignature() {
    return "";
  }

  @NotNull
  public String getName() {
    ASTNode node = getNameNode();
    String s = node != null ? node.getText() : "";
    assert s != null : this;
    return s;
  }

  @NotNull
  public String getNamespaceName() {
    String s = PhpReferenceImpl.findNamespaceName(getImmediateNamespaceName(), this);
    assert s != null : this;
    return s;
  }

  @NotNull
  public String getImmediateNamespaceName() {
    PhpNamespaceReference reference = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(this, PhpNamespaceReference.INSTANCEOF);
    // Without a namespace reference, a primitive name is put in the root namespace "\\" and any
    // other name gets "", which getNamespaceName later completes from context.
    String s = reference != null ? reference.getFullName() : (PhpType.isPrimitiveType(getName()) ? "\\" : "");
    assert s != null : this;
    return s;
  }

  public boolean isAbsolute() {
    String local = getImmediateNamespaceName();
    // Absolute only when the written namespace starts with a backslash; a primitive name counts as
    // absolute because its immediate namespace is "\\".
    if (StringUtil.startsWithChar(local, '\\')) return true;
    return false;
  }

  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  public boolean isReferenceTo(final PsiElement element) {
    // Only classes match, and only when the single resolved result is that very instance.
    return (element instanceof PhpClass && element == resolve());
  }

  @NotNull
  public Object[] getVariants() {
    // Completion variants reuse the uncached resolution path with incompleteCode set to true.
    final ResolveResult[] results = multiResolve(true);
    assert results != null;
    return results;
  }

  /**
   * Soft, so a failed resolution is not reported as an error.
   */
  public boolean isSoft() { return true; }

  public PsiReference getReference() {
    return this;
  }

  /**
   * Marker event sent to the scope processor when a doc tag claims the declaration being looked
   * up.
   */
  public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE = new PsiScopeProcessor.Event() {};


  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    PsiElement firstChild = getFirstChild();
    if(firstChild != null) {
      // The first child is taken as the tag name; "@property-read" starts with "@property" and so
      // also qualifies below.
      String tag = firstChild.getText();
      PsiElement next = findChildByType(PhpDocElementTypes.phpDocVariable);
      if(next != null) {
        String target = next.getText();
        if(place instanceof Variable) {
          Variable e = (Variable) place;
          // The doc variable text keeps its '$', so "$foo" is cut to "foo" before comparing with
          // the Variable name, while method names are compared unchanged; returning false stops
          // further processing once a tag has declared the element.
          if(target.substring(1).equals(e.getName()) && ("@global".equals(tag) || tag.startsWith("@property"))) {
            processor.handleEvent(PHP_DOC_RESOLVE, this);
            return false;
          }
        } else if(place instanceof Method) {
          Method e = (Method) place;
          if(target.equals(e.getName()) && "@method".equals(tag)) {
            processor.handleEvent(PHP_DOC_RESOLVE, this);
            return false;
          }
        }
      }
    }
    // Places not claimed by a tag fall back to the default declaration processing.
    return super.processDeclarations(processor, state, lastParent, place);

  }

  @NotNull
  public PhpType getType() {
    String name = getName();
    // "static" and "$this" map to dedicated PhpType constants before any lookup.
    if ("static".equals(name)) {
      return PhpType.STATIC;
    }
    if ("$this".equals(name)) {
      return PhpType.$THIS;
    }
    final PhpType global = new PhpType();
    final Collection<? extends PhpNamedElement> elementList = resolveLocal(this);
    // Order of choice: the type of the first locally resolved class wins, otherwise "self" is kept
    // literally, otherwise namespace and name are joined and passed to PhpDocUtil.getTypeString.
    String fqn = elementList.size() > 0 ? elementList.iterator().next().getType().toString() :
      "self".equals(name) ? name
                     : PhpDocUtil.getTypeString(getNamespaceName() + name, this);

    String text = getText();
    // Example: text "Foo[]" whose first local class has type T yields "T[]", because the suffix is
    // read from the full text rather than from the name.
    if (text.endsWith("[]")) fqn += "[]";
    global.add(fqn);
    return global;
  }
}
