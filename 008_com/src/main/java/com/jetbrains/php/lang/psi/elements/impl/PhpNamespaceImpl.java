/*
 * Represents a PHP namespace declaration, whose fully qualified name is the parent namespace name
 * followed by its own name. The parent name is read from the namespace stub, or else from a
 * PhpNamespaceReference child, and defaults to "\". A PhpScope is created lazily on first use and
 * cleared whenever the subtree changes, so control flow obtained through it can be recomputed
 * after edits. Renaming swaps the identifier node for one taken from a freshly created constant
 * reference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceImpl extends PhpNamedElementImpl implements PhpNamespace {
  /**
   * The field is null until getScope first runs; after that the same instance is kept and only
   * cleared.
   */
  private PhpScope myScope;

  public PhpNamespaceImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpNamespaceImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.NAMESPACE);
  }

  @Nullable
  public GroupStatement getStatements() {
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @NotNull
  public String getParentNamespaceName() {
    final PhpTypedStub stub = getStub();
    if (stub != null) {
      // The cast assumes that every stub attached here is a PhpNamespaceStub.
      final PhpNamespaceStub namespaceStub = (PhpNamespaceStub)stub;
      final String name = namespaceStub.getParentNamespaceName().toString();
      return name;
    }
    else {
      final PhpNamespaceReference parentNamespaceReference = findChildByClass(PhpNamespaceReference.class);
      if (parentNamespaceReference != null) {
        final String fullName = parentNamespaceReference.getFullName();
        // The reference text is passed through PhpLangUtil.toFQN; a null full name, or no
        // reference child at all, gives "\".
        return fullName != null ? PhpLangUtil.toFQN(fullName) : "\\";
      }

      return "\\";
    }
  }

  public boolean isBraced() {
    // A semicolon child marks the "namespace A;" form, so its absence is taken as the braced
    // "namespace A { }" form.
    return findChildByType(PhpTokenTypes.opSEMICOLON) == null;
  }

  @NotNull
  public String getFQN() {
    // This overrides the base version, which would look for an enclosing namespace; no separator
    // is inserted between the parent name and getName.
    return getParentNamespaceName() + getName();
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getNamespacePresentation(this);
  }

  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Nothing changes when there is no identifier or the name is the same; otherwise a throwaway
    // constant reference is parsed only to obtain an identifier node of the right kind.
    if (nameNode != null && !getName().equals(newName)) {
      final ConstantReference newElementReference = PhpPsiElementFactory.createConstantReference(getProject(), newName);
      nameNode.getTreeParent().replaceChild(nameNode, newElementReference.getNameNode());
    }
    return this;
  }


  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    // Visitors that are not PHP visitors get the inherited handling.
    if (psiElementVisitor instanceof PhpElementVisitor) ((PhpElementVisitor)psiElementVisitor).visitPhpNamespace(this);
    else super.accept(psiElementVisitor);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.NAMESPACE;
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    // Control flow comes through the cached scope, so it is shared until subtreeChanged clears it.
    return getScope().getControlFlow();
  }

  @Override
  @NotNull
  public PhpScope getScope() {
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // The scope is cleared rather than nulled, so callers holding it still see the same object.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // A namespace scope defines no predefined variables.
    return Collections.emptySet();
  }
}
