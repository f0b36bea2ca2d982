/*
 * Represents a PHP namespace declaration in the PSI tree, built either from a parsed AST node or
 * from a stub. Name queries use stub data when it is present and otherwise read the parsed
 * namespace reference; the full name joins the parent namespace with the declared name. A lazily
 * built scope supplies control flow and is cleared whenever the subtree changes. Directory lookup
 * matches the containing file's directory against the namespace that PSR roots suggest for it, and
 * caches the answer until PSI or project roots change.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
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
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceImpl extends PhpNamedElementImpl<PhpNamespaceStub> implements PhpNamespace {

  /**
   * Created on first directory lookup and then reused; its value is recomputed by the cached value
   * manager when its dependencies change.
   */
  private volatile CachedValue<Collection<PsiDirectory>> myDirectories;
  private PhpScope myScope;

  public PhpNamespaceImpl(ASTNode node) {
    super(node);
  }

  public PhpNamespaceImpl(PhpNamespaceStub stub) {
    super(stub, PhpStubElementTypes.NAMESPACE);
  }

  @Nullable
  @Override
  public GroupStatement getStatements() {
    return PsiTreeUtil.getChildOfType(this, GroupStatement.class);
  }

  @NotNull
  @Override
  public String getParentNamespaceName() {
    // The green stub answers without parsing the file; the AST path below serves elements that
    // have no stub.
    PhpNamespaceStub stub = getGreenStub();
    if (stub != null) {
      return stub.getParentNamespaceName().toString();
    }

    final PhpNamespaceReference namespaceRef = findChildByClass(PhpNamespaceReference.class);
    if (namespaceRef != null) {
      String fullName = namespaceRef.getFullName();
      // An absent reference or a reference with no full name yields the global namespace "\\".
      return fullName != null ? PhpLangUtil.toFQN(fullName) : "\\";
    }
    return "\\";
  }

  @Override
  public boolean isBraced() {
    // A namespace written with a trailing semicolon counts as unbraced; any other form counts as
    // braced.
    return findChildByType(PhpTokenTypes.opSEMICOLON) == null;
  }

  @NotNull
  @Override
  public String getFQN() {
    // With no parent reference and name "Foo", this returns "\\" + "Foo" = "\\Foo".
    return getParentNamespaceName() + getName();
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    return "\\";
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getNamespacePresentation(this);
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // Leaves the tree untouched when there is no name node or the name is unchanged.
    if (nameNode != null && !getName().equals(name)) {
      // The new identifier node is taken from a freshly built constant reference and then swapped
      // into this element's tree.
      ConstantReference reference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      nameNode.getTreeParent().replaceChild(nameNode, reference.getNameNode());
    }
    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpNamespace(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.NAMESPACE;
  }

  @NotNull
  @Override
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @NotNull
  @Override
  public PhpScope getScope() {
    if (myScope == null) {
      // Built on first use and kept until the element is discarded; subtreeChanged clears its
      // contents instead of replacing it.
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    if (myScope != null) {
      // Clearing forces control flow to be rebuilt from the edited tree on its next use.
      myScope.clear();
    }
  }

  @NotNull
  @Override
  public Set<CharSequence> getPredefinedVariables() {
    return PhpLangUtil.getPredefinedVariables(this);
  }

  @NotNull
  public PsiDirectory[] getDirectories() {
    Collection<PsiDirectory> directories = getAllDirectories();
    return ContainerUtil.toArray(directories, new PsiDirectory[directories.size()]);
  }

  @NotNull
  public PsiDirectory[] getDirectories(@NotNull GlobalSearchScope scope) {
    List<PsiDirectory> result = null;
    boolean processingLibrarySources = scope.isForceSearchingInLibrarySources();
    Collection<PsiDirectory> directories = getAllDirectories(processingLibrarySources);
    for (PsiDirectory directory : directories) {
      if (scope.contains(directory.getVirtualFile())) {
        // The list is allocated only after the first match, so a scope that matches nothing
        // returns the shared empty array.
        if (result == null) {
          result = new ArrayList<>();
        }
        result.add(directory);
      }
    }
    return result == null ? PsiDirectory.EMPTY_ARRAY : result.toArray(new PsiDirectory[0]);
  }

  protected Collection<PsiDirectory> getAllDirectories() {
    return getAllDirectories(false);
  }

  private Collection<PsiDirectory> getAllDirectories(boolean processingLibrarySources) {
    if (myDirectories == null) {
      CachedValueProvider<Collection<PsiDirectory>> provider = () -> {
        Collection<PsiDirectory> directories = new ArrayList<>();
        PsiDirectory directory = getContainingFile().getParent();
        // Only the first suggestion is compared against this namespace; any further suggestions
        // are ignored.
        List<String> suggestNamespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(directory);
        String suggestedNamespace = suggestNamespaces.size() > 0 ? suggestNamespaces.iterator().next() : null;
        // The suggestion carries no leading backslash, so one is prepended: a suggestion of
        // "App\\Models" matches an FQN of "\\App\\Models".
        if (suggestedNamespace != null && ("\\" + suggestedNamespace).equals(getFQN())) {
          directories.add(directory);
        }
        // The result depends on both PSI modifications and project root changes, so editing code
        // or reconfiguring roots invalidates it.
        return CachedValueProvider.Result.create(directories, PsiModificationTracker.MODIFICATION_COUNT,
                                                 ProjectRootManager.getInstance(getProject()));
      };
      myDirectories = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }
    return myDirectories.getValue();
  }
}
