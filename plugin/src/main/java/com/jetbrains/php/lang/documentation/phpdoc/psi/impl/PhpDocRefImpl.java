/*
 * Models a link target in a PhpDoc comment, and the element is also its own soft reference whose
 * target PhpDocLinkResolver finds from the element's full text. Renaming replaces the last child
 * node with the name node of a constant reference created from the new name. The nested
 * PhpDocElementReference is a hard reference from one token of a ref to a target fixed when it is
 * created. It reports its range within the parent ref and rebuilds that token from a freshly
 * created ref on rename.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocRefImpl extends PhpDocPsiElementImpl implements PhpDocRef {
  public PhpDocRefImpl(final ASTNode node) {
    super(node);
  }

  public PsiElement getElement() {
    return this;
  }

  public TextRange getRangeInElement() {
    // The whole text is the reference range, matching resolve, which passes the full text to the
    // link resolver.
    return new TextRange(0, getTextLength());
  }

  @Nullable
  public PsiElement resolve() {
    String link = this.getText();
    // A new resolver is built on each call, and nothing is cached here.
    return new PhpDocLinkResolver(link, this).resolveLink();
  }

  @NotNull
  public String getCanonicalText() {
    String text = this.getText();
    assert text != null : this;
    return text;
  }

  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      // The new name is parsed as a constant reference so its name node can be grafted in; if that
      // yields no name node, the tree is left as it was.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      ASTNode newNameNode = constantReference.getNameNode();
      if (newNameNode != null) {
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    // The name is taken to be the last child node, which is null for an element without children.
    return getNode().getLastChildNode();
  }

  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  public boolean isReferenceTo(PsiElement element) {
    return (element instanceof PhpNamedElement && element == resolve());
  }

  @NotNull
  public Object[] getVariants() {
    // No completion variants are offered for links.
    return PsiElement.EMPTY_ARRAY;
  }

  public boolean isSoft() { return true; }

  public PsiReference getReference() {
    return this;
  }

  /**
   * True when the ref is written as a file path (holds '/' or '.'), which a PHP name never does.
   */
  public static boolean hasDocPathSymbols(@NotNull PhpDocRef ref) {
    String text = ref.getText();
    return text != null && (text.indexOf('/') >= 0 || text.indexOf('.') >= 0);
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
      // The reference belongs to the parent ref, so the range below is the token's offset within
      // that parent.
      return myElement.getParent();
    }

    @Override
    public TextRange getRangeInElement() {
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
      // Named targets give their FQN; any other target falls back to the parent ref's text.
      return myResult instanceof PhpNamedElement ? ((PhpNamedElement)myResult).getFQN() : myElement.getParent().getText();
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      IElementType elementType = myElement.getNode().getElementType();
      if (elementType == PhpDocTokenTypes.DOC_VARIABLE) {
        // Variable tokens keep their '$' prefix, so "foo" becomes "$foo" before the template is
        // parsed.
        newElementName = "$" + newElementName;
      }

      PhpDocRef refTemplate = PhpPsiElementFactory.createPhpDocRef(myElement.getProject(), newElementName);
      PsiElement element = PhpPsiUtil.getChildOfType(refTemplate, elementType);
      if (element != null) {
        // The token is replaced by the token of the same type from a template ref; if the template
        // has none, the original token is returned unchanged.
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
      // Compares by identity with the stored target, without resolving again.
      return myResult == element;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    @Override
    public boolean isSoft() {
      // A hard reference, whose target is fixed at construction and never null.
      return false;
    }
  }
}
