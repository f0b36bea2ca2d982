/*
 * Represents a possibly multi-part namespace name such as `A\B\C` and exposes each identifier part
 * as its own reference. getReferences turns every identifier or doc identifier child into a
 * segment. getFullName uses those segments to expand a leading use alias, and caches the result
 * until any PSI change in the project. A segment resolves by first checking use statements in the
 * enclosing namespace or file for an alias matching its text. Failing that, it looks in the PHP
 * index among the child namespaces of the text that precedes it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceReferenceImpl extends PhpPsiElementImpl implements PhpNamespaceReference {
  public PhpNamespaceReferenceImpl(ASTNode node) {
    super(node);
  }

  /**
   * Created lazily per element. The cached value depends on the global PSI modification count, so
   * an edit anywhere in the project forces the full name to be recomputed.
   */
  NotNullLazyValue<CachedValue<String>> myFullName = new NotNullLazyValue<CachedValue<String>>() {
    @Override
    @NotNull
    protected CachedValue<String> compute() {
      CachedValue value = CachedValuesManager
          .getManager(getManager().getProject())
          .createCachedValue(
          new CachedValueProvider<String>() {
            @Override
            public Result<String> compute() {
              String result = getFullNameImpl();
              return Result.create(result, PsiModificationTracker.MODIFICATION_COUNT);
            }
          }, false);
      if (value == null) {
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamespaceReferenceImpl$1.compute must not return null");
      } else {
        return value;
      }
    }
  };

  @Override
  public String getFullName() {
    return myFullName.getValue().getValue();
  }

  private String getFullNameImpl() {
    final PsiReference[] references = getReferences();
    // A name with no identifier parts, such as a bare backslash, stands for the root namespace.
    if (references.length == 0) {
      return "\\";
    }
    PsiElement parent = getParent();
    // In a namespace declaration or a use statement, the written text already is the full name, so
    // no alias lookup applies.
    if (parent instanceof PhpNamespace) {
      return getText();
    }
    if (getParent().getParent() instanceof PhpUse) {
      return getText();
    }
    // A fully qualified name is taken as written: no use alias applies to it.
    if (getText().startsWith("\\")) {
      return getText();
    }
    // Only the first part can be an alias. resolveLocal returns the alias target plus a trailing
    // backslash, or null when no use statement names it, in which case the text is kept as
    // written.
    final String firstPart = ((PhpNamespaceReferenceSegment) references[0]).resolveLocal();
    if (firstPart == null) {
      return getText();
    }
    final StringBuilder builder = new StringBuilder();
    builder.append(firstPart);
    // Each later part is appended with a backslash after it. For `Foo\Bar` where the matching use
    // statement's original is `\A\Foo`, the first part gives `\A\Foo\`, and appending `Bar\`
    // yields `\A\Foo\Bar\`.
    for (int i = 1; i < references.length; ++i) {
      final PsiReference reference = references[i];
      builder.append(reference.getCanonicalText());
      builder.append('\\');
    }
    return builder.toString();
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      PhpElementVisitor elementVisitor = (PhpElementVisitor) visitor;
      elementVisitor.visitPhpNamespaceReference(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final List<PsiReference> refs = new ArrayList<PsiReference>();
    // Walks the direct children in order, so segments follow the text from left to right.
    // Separators and other tokens produce no segment.
    PsiElement ch = getFirstChild();
    while (ch != null) {
      final PsiElement child = ch;
      if (child.getNode().getElementType() == PhpTokenTypes.IDENTIFIER || child.getNode().getElementType() == PhpDocTokenTypes.DOC_IDENTIFIER)
        refs.add(new PhpNamespaceReferenceSegment(this, child));
      ch = ch.getNextSibling();
    }
    final PsiReference[] references = refs.toArray(new PsiReference[refs.size()]);
    if (references == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamespaceReferenceImpl.getReferences must not return null");
    } else {
      return references;
    }
  }

  /**
   * One identifier inside a namespace reference. The owning reference is reported to the platform
   * as the element, while the identifier supplies the text and the range.
   */
  private static class PhpNamespaceReferenceSegment implements PsiPolyVariantReference {
    private final PhpNamespaceReferenceImpl myReference;
    private final PsiElement myElement;

    public PhpNamespaceReferenceSegment(PhpNamespaceReferenceImpl reference, PsiElement element) {
      myReference = reference;
      myElement = element;
    }

    @Override
    public PsiElement getElement() {
      return myReference;
    }

    @Override
    public TextRange getRangeInElement() {
      // The range is relative to the owning namespace reference, which matches getElement
      // returning that owner rather than the identifier.
      final int s = myElement.getStartOffsetInParent();
      return new TextRange(s, s + myElement.getTextLength());
    }

    @Nullable
    public String resolveLocal() {
      // Aliases are looked up in the nearest enclosing namespace declaration, or in the whole file
      // when there is none.
      PsiElement scope = PsiTreeUtil.getParentOfType(getElement(), PhpNamespace.class);
      if (scope == null) {
        scope = getElement().getContainingFile();
      }

      final Ref<String> origin = new Ref<String>();
      // The visitor walks the whole scope. When several use statements carry the same name, the
      // last one visited wins, because each match overwrites the Ref.
      scope.accept(new PhpRecursiveElementVisitor() {
        public void visitPhpUse(PhpUse use) {
          final String name = use.getName();
          // Use statements with an empty name are skipped.
          if (name.length() > 0) {
            if (name.equals(getCanonicalText())) {
              origin.set(use.getOriginal());
            }
          }
        }
      });

      if (origin.isNull()) {
        return null;
      }

      return origin.get() + '\\';
    }

    @NotNull
    public ResolveResult[] multiResolve(boolean incompleteCode) {
      final PhpIndex phpIndex = PhpIndex.getInstance(getElement().getProject());
      // Takes the text before this segment. For segment `C` in `\A\B\C` this is `\A\B\`, the
      // parent namespace as written.
      final String parentNS = myReference.getText().substring(0, myElement.getStartOffsetInParent());
      String alias = resolveLocal();
      if (alias != null) {
        // Strips the trailing backslash that resolveLocal added, so the alias target can be looked
        // up by name. If the index holds no such namespace, resolution falls through to the parent
        // lookup.
        alias = alias.substring(0, alias.length() - 1);
        Collection<PhpNamespace> lastNamespce = phpIndex.getNamespacesByName(alias);
        if (!lastNamespce.isEmpty()) {
          return PhpResolveResult.create(lastNamespce);
        }
      }

      final String namespaceName;
      // The parent name passed to the index always starts with a backslash. A relative prefix such
      // as `A\` becomes `\A\`, and an empty prefix becomes `\`.
      if (!parentNS.startsWith("\\")) {
        namespaceName = "\\" + parentNS;
      } else {
        namespaceName = parentNS;
      }
      Collection<String> namespaces = phpIndex.getChildNamespacesByParentName(namespaceName);
      // The first child name equal to this segment's text wins. Its declarations are then fetched
      // by the joined name, so `\A\` plus `B` gives `\A\B`.
      for (String ns : namespaces) {
        if (ns.equals(myElement.getText())) {
          Collection<PhpNamespace> matchedNamespaces = phpIndex.getNamespacesByName(namespaceName + ns);
          return PhpResolveResult.create(matchedNamespaces);
        }
      }
      return ResolveResult.EMPTY_ARRAY;
    }

    @Override
    public PsiElement resolve() {
      ResolveResult[] results = multiResolve(false);
      // A result that is ambiguous, with several declarations, or empty resolves to null.
      return results.length == 1 ? results[0].getElement() : null;
    }

    @Override
    @NotNull
    public String getCanonicalText() {
      String text = myElement.getText();
      if (text == null) {
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamespaceReferenceImpl$PhpNamespaceReferenceSegment.getCanonicalText must not return null");
      } else {
        return text;
      }
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      // The new identifier is parsed from a `namespace <name>\X` declaration. The trailing part
      // only makes the text a complete declaration. The first child of the resulting reference is
      // the identifier that replaces this one.
      final ASTNode astNode = myElement.getNode();
      if (astNode != null) {
        final PhpNamespaceReferenceImpl ns = PhpPsiElementFactory.createFromText(getElement().getProject(),
                                                                                                             PhpNamespaceReferenceImpl.class,
                                                                                                             "namespace " + newElementName + "\\X");
        assert ns != null : newElementName;
        final PsiElement child = ns.getFirstChild();
        assert child != null;
        final ASTNode newNode = child.getNode();

        myElement.getNode().getTreeParent().replaceChild(astNode, newNode);
      }
      return myElement;
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      if (element == null) {
        throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/PhpNamespaceReferenceImpl$PhpNamespaceReferenceSegment.bindToElement must not be null");
      }
      return getElement();
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
      // Only a namespace element can match, and only the one this segment resolves to uniquely.
      return element instanceof PhpNamespace && element == resolve();
    }

    @Override
    @NotNull
    public Object[] getVariants() {
      // Completion offers no variants for a segment.
      Object[] variants = PhpCompletionUtil.EMPTY_ARRAY;
      if (variants == null) {
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpNamespaceReferenceImpl$PhpNamespaceReferenceSegment.getVariants must not return null");
      } else {
        return variants;
      }
    }

    @Override
    public boolean isSoft() {
      // Not soft, so the platform may report a segment that fails to resolve as an error.
      return false;
    }
  }
}
