/*
 * Represents a PHP namespace declaration in the syntax tree, backed either by parsed text or by an
 * index stub. Its full name joins the parent namespace name with its own name. The parent name is
 * read from the stub when one exists, or else from the child namespace reference. A control-flow
 * graph of the body is built on demand and held through a soft reference, so memory pressure can
 * drop it. It is cleared whenever anything beneath the element changes, so the next request
 * rebuilds it from the current tree.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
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

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceImpl extends PhpNamedElementImpl implements PhpNamespace {

  /**
   * Cache for getControlFlow. It stays null until the first build, and its referent may be cleared
   * by the collector or by subtreeChanged.
   */
  private SoftReference<PhpControlFlow> myControlFlowRef;

  public PhpNamespaceImpl(ASTNode node) {
    super(node);
  }

  public PhpNamespaceImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.NAMESPACE);
  }

  @Nullable
  public GroupStatement getStatements() {
    return (GroupStatement)PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  public String getParentNamespaceName()
  {
    // With a stub present, the parent name comes from the index data, so the tree does not have to
    // be loaded.
    if (getStub() != null) {
      return ((PhpNamespaceStub)getStub()).getParentNamespaceName().toString();
    }

    PhpNamespaceReference element = (PhpNamespaceReference)findChildByClass(PhpNamespaceReference.class);
    if (null != element) {
      return element.getFullName();
    }
    // With no namespace reference child, the namespace sits directly under the root, which is
    // written as a single backslash.
    return "\\";
  }

  public boolean isBraced() {
    // The statement form `namespace A;` carries a semicolon token, while the braced form
    // `namespace A { ... }` does not.
    return this.findChildByType(PhpTokenTypes.opSEMICOLON) == null;
  }

  @Override
  public String getFQN() {
    // Plain concatenation, so for a namespace under the root the parent `\` and name `B` give
    // `\B`.
    return getParentNamespaceName() + getName();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Nothing is edited when there is no name node or the name is unchanged. Otherwise the name
    // node of a freshly parsed constant reference is swapped in place of the current one.
    if (nameNode != null && !getName().equals(name)) {
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);

      nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNameNode());
    }
    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      PhpElementVisitor elementVisitor = (PhpElementVisitor) psiElementVisitor;
      elementVisitor.visitPhpNamespace(this);
    }
    else {
      super.accept(psiElementVisitor);
    }

  }

  public Icon getIcon() {
    return PhpIcons.NAMESPACE;
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    // Reuses the cached graph while the soft reference still holds it. Otherwise the builder walks
    // this element and the new result is cached again.
    PhpControlFlow controlFlow = getRefValue(myControlFlowRef);

    if (controlFlow == null) {
      PhpControlFlowBuilder builder = new PhpControlFlowBuilder(this);
      controlFlow = builder.build();

      myControlFlowRef = new SoftReference<PhpControlFlow>(controlFlow);
    }
    assert controlFlow != null;
    return controlFlow;
  }

  @Nullable
  private static <T> T getRefValue(SoftReference<T> ref) {
    return ref != null ? ref.get() : null;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();

    // Drops the cached graph so that a later getControlFlow reflects the edited tree rather than a
    // stale one.
    if (myControlFlowRef != null) {
      myControlFlowRef.clear();
    }
  }

  @NotNull
  public Set<String> getPredefinedVariables() {
    // A namespace declares no predefined variables, so the set is always empty.
    return Collections.emptySet();
  }

}
