/*
 * PSI element for a PHP namespace declaration. Its FQN is the parent namespace name plus its own
 * name, read from the stub or from the namespace reference child. It owns a lazily created scope
 * that backs getControlFlow and is cleared whenever the subtree changes. It maps itself to its
 * file's directory when the PSR-suggested namespace for that directory equals its FQN, and caches
 * that mapping until PSI or project roots change.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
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
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceImpl extends PhpNamedElementImpl<PhpNamespaceStub> implements PhpNamespace {
  /**
   * Created on first getScope call and kept for the element's lifetime. subtreeChanged clears its
   * contents rather than replacing it.
   */
  private PhpScope myScope;

  public PhpNamespaceImpl(ASTNode node) {
    super(node);
  }

  public PhpNamespaceImpl(PhpNamespaceStub stub) {
    super(stub, PhpStubElementTypes.NAMESPACE);
  }


  @Override
  public @Nullable GroupStatement getStatements() {
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @Override
  public @NotNull String getParentNamespaceName() {
    // The stub supplies the parent name directly. On the AST path the namespace reference's full
    // name is converted to FQN form, and a missing reference or null full name means the root
    // "\\".
    final PhpNamespaceStub stub = (PhpNamespaceStub)getGreenStub();
    if (stub != null) {
      final String parentNamespaceName = stub.getParentNamespaceName().toString();
      return parentNamespaceName;
    }

    final PhpNamespaceReference ref = (PhpNamespaceReference)findChildByClass(PhpNamespaceReference.class);
    if (ref == null) {
      return "\\";
    }

    final String fullName = ref.getFullName();
    return fullName != null ? PhpLangUtil.toFQN(fullName) : "\\";
  }

  @Override
  public boolean isBraced() {
    // The semicolon form "namespace A;" has a direct semicolon child, and the braced form does
    // not.
    return findChildByType(PhpTokenTypes.opSEMICOLON) == null;
  }

  @Override
  public @NotNull String getFQN() {
    // Overrides the base getFQN, which would prefix the enclosing file namespace, with the
    // declared parent namespace name.
    return getParentNamespaceName() + getName();
  }

  @Override
  public @NotNull @NlsSafe String getNamespaceName() {
    // A namespace declaration always reports the root as its own namespace.
    return "\\";
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getNamespacePresentation(this);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renames by swapping the identifier node for the name node of a freshly created constant
    // reference. Nothing happens when there is no name node or the name is unchanged.
    final ASTNode node = this.getNameNode();
    if (node != null && !this.getName().equals(name)) {
      final ConstantReference classRef = PhpPsiElementFactory.createConstantReference(getProject(), name);
      final ASTNode nameNode = classRef.getNameNode();
      final ASTNode parentNode = node.getTreeParent();
      parentNode.replaceChild(node, nameNode);
    }
    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpNamespace(this);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.NAMESPACE;
  }

  @Override
  public @NotNull PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @Override
  public @NotNull PhpScope getScope() {
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();

    // Clearing only matters once a scope has been created; otherwise the first later getScope call
    // builds a fresh one.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  public @NotNull Set<CharSequence> getPredefinedVariables() {
    return PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
  }

  @Override
  public PsiDirectory @NotNull [] getDirectories() {
    return getAllDirectories().toArray(PsiDirectory.EMPTY_ARRAY);
  }

  @Override
  public PsiDirectory @NotNull [] getDirectories(@NotNull GlobalSearchScope scope) {
    // The list is allocated only when some directory lies inside the scope, so a non-matching
    // scope returns the shared empty array.
    List<PsiDirectory> result = null;
    for (PsiDirectory dir : getAllDirectories()) {
      if (scope.contains(dir.getVirtualFile())) {
        if (result == null) {
          result = new ArrayList<>();
        }
        result.add(dir);
      }
    }
  
    return result == null ? PsiDirectory.EMPTY_ARRAY : result.toArray(PsiDirectory.EMPTY_ARRAY);
  }

  // The namespace maps to its file's directory only when the PSR-suggested namespace matches its FQN
  private Collection<PsiDirectory> getAllDirectories() {
    CachedValueProvider<Collection<PsiDirectory>> provider = () -> {
      PsiDirectory psiDirectory = getContainingFile().getParent();
      List<String> namespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(psiDirectory);
      // Only the first suggestion is compared, after a leading backslash is added: the suggestion
      // "App\\Model" matches the FQN "\\App\\Model".
      String phpNamespaceName = namespaces.size() > 0 ? namespaces.iterator().next() : null;
      Collection<PsiDirectory> psiDirectories =
        phpNamespaceName != null && ("\\" + phpNamespaceName).equals(getFQN()) ? Collections.singletonList(psiDirectory) : Collections.emptyList();
      // The cached result is dropped on any PSI modification or project root change, so both
      // source edits and root reconfiguration recompute it.
      return CachedValueProvider.Result.create(psiDirectories, PsiModificationTracker.MODIFICATION_COUNT, ProjectRootManager.getInstance(getProject()));
    };
    return CachedValuesManager.getCachedValue(this, provider);
  }
}
