/*
 * Supplies the PSI references for a PhpDoc link element, one per resolved target of each
 * DOC_IDENTIFIER or DOC_VARIABLE token inside it. getReferences passes the whole element text plus
 * each token to PhpDocLinkResolver. When the element contains a DOC_STATIC token, the token just
 * before it may only reference classes and the token just after it may only reference class
 * members. Each hit becomes a PhpDocElementReference, whose target is fixed when it is created and
 * whose text range is measured within the link element.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocRefImpl extends PhpDocPsiElementImpl implements PhpDocRef {
  public PhpDocRefImpl(final ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    List<PsiReference> references = ContainerUtil.newSmartList();

    // Computed once for the whole element, so the class/member filtering below applies only when a
    // DOC_STATIC token is present anywhere among the children.
    boolean hasStatic = PhpPsiUtil.getChildOfType(this, PhpDocTokenTypes.DOC_STATIC) != null;

    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER, PhpDocTokenTypes.DOC_VARIABLE)) {
        // For tokens A, DOC_STATIC, b, the token A counts as the class part and b as the member
        // part; tokens not next to DOC_STATIC use neither filter.
        boolean isClass = hasStatic && PhpPsiUtil.isOfType(child.getNextSibling(), PhpDocTokenTypes.DOC_STATIC);
        boolean isMember = hasStatic && PhpPsiUtil.isOfType(child.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC);

        // One token can resolve to several results, and each one becomes its own reference.
        for (PhpDocLinkResolver.Result result : PhpDocLinkResolver.resolve(getText(), child)) {
          if (isClass) {
            PhpClass phpClass = result.getPhpClass();
            if (phpClass != null) {
              references.add(new PhpDocElementReference(child, phpClass));
            }
          }
          else if (isMember) {
            PhpClassMember member = result.getMember();
            if (member != null) {
              references.add(new PhpDocElementReference(child, member));
            }
          }
          else {
            // With no DOC_STATIC beside the token, every resolved element is kept without
            // filtering.
            references.add(new PhpDocElementReference(child, result.getElement()));
          }
        }
      }
    }

    return references.isEmpty() ? PsiReference.EMPTY_ARRAY : references.toArray(PsiReference.EMPTY_ARRAY);
  }

  public static class PhpDocElementReference implements PsiReference {
    private final PsiElement myElement;
    private final PsiElement myResult;

    private PhpDocElementReference(@NotNull PsiElement element, @NotNull PsiElement result) {
      myElement = element;
      myResult = result;
    }

    @Override
    public PsiElement getElement() {
      // The reported element is the parent link element, not the token, so getRangeInElement must
      // give offsets relative to that parent.
      return myElement.getParent();
    }

    @Override
    public TextRange getRangeInElement() {
      // A token that starts at offset 5 of its parent and is 3 characters long gives the range 5
      // to 8.
      int index = myElement.getStartOffsetInParent();

      return new TextRange(index, index + myElement.getTextLength());
    }

    @Nullable
    @Override
    public PsiElement resolve() {
      return myResult;
    }

    @NotNull
    @Override
    public String getCanonicalText() {
      // Named targets report their fully qualified name; any other target falls back to the text
      // of the whole link element.
      return myResult instanceof PhpNamedElement ? ((PhpNamedElement)myResult).getFQN() : myElement.getParent().getText();
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      // The new name arrives without the dollar sign, so a DOC_VARIABLE token turns "foo" into
      // "$foo" before the template is parsed.
      IElementType elementType = myElement.getNode().getElementType();
      if (elementType == PhpDocTokenTypes.DOC_VARIABLE) {
        newElementName = "$" + newElementName;
      }

      PhpDocRef refTemplate = PhpPsiElementFactory.createPhpDocRef(myElement.getProject(), newElementName);
      // Takes the token of the same type from the parsed template; if there is none, the original
      // token is left untouched and returned.
      PsiElement element = PhpPsiUtil.getChildOfType(refTemplate, elementType);
      if (element != null) {
        element = myElement.replace(element);
      }
      else {
        element = myElement;
      }

      return element;
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      // Identity comparison with the stored target, so an equal but distinct PSI instance does not
      // match.
      return myResult == element;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    @Override
    public boolean isSoft() {
      return false;
    }
  }
}
