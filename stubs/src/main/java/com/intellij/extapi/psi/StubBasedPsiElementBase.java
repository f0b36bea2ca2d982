// Stand-in for the IDE platform's StubBasedPsiElementBase: a PSI element made either from a syntax tree node
// or from a stub, answering from the stub while it has one.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StubBasedPsiElementBase<T extends StubElement> extends ASTDelegatePsiElement {
  private volatile T myStub;
  private final ASTNode myNode;
  private final IElementType myElementType;

  public StubBasedPsiElementBase(@NotNull T stub, @NotNull IStubElementType nodeType) {
    myStub = stub;
    myNode = null;
    myElementType = nodeType;
  }

  public StubBasedPsiElementBase(@NotNull T stub, @NotNull IElementType nodeType) {
    myStub = stub;
    myNode = null;
    myElementType = nodeType;
  }

  public StubBasedPsiElementBase(@NotNull ASTNode node) {
    myStub = null;
    myNode = node;
    myElementType = node.getElementType();
  }

  @Override
  public ASTNode getNode() {
    // For an element built from a stub this gives null, whereas the IDE's class loads the file's
    // syntax tree and returns the node bound to that stub.
    return myNode;
  }

  /**
   * Here the stub stays for the element's whole life, because no tree is ever loaded; the IDE's
   * class returns null once the element has switched to a loaded syntax tree, and only
   * getGreenStub keeps giving the stub.
   */
  public @Nullable T getStub() {
    return myStub;
  }

  public @Nullable T getGreenStub() {
    return myStub;
  }

  public IElementType getElementType() {
    return myNode != null ? myNode.getElementType() : myElementType;
  }

  public IElementType getIElementType() {
    return myNode != null ? myNode.getElementType() : myElementType;
  }

  @Override
  public PsiElement getParent() {
    return myStub != null ? getParentByStub() : super.getParent();
  }

  protected PsiElement getParentByStub() {
    StubElement parent = myStub != null ? myStub.getParentStub() : null;
    return parent != null ? parent.getPsi() : null;
  }

  @Override
  public PsiFile getContainingFile() {
    if (myNode == null && myStub != null) {
      StubElement root = myStub;
      while (root.getParentStub() != null) root = root.getParentStub();
      PsiElement psi = root.getPsi();
      return psi instanceof PsiFile ? (PsiFile)psi : null;
    }
    return super.getContainingFile();
  }

  public @Nullable PsiElement getStubOrPsiParent() {
    return getParent();
  }

  public <E extends PsiElement> @Nullable E getStubOrPsiParentOfType(@NotNull Class<E> parentClass) {
    if (myStub != null) {
      StubElement<E> parent = myStub.getParentStubOfType(parentClass);
      return parent == null ? null : parent.getPsi();
    }
    for (PsiElement parent = getParent(); parent != null && !(parent instanceof PsiFile); parent = parent.getParent()) {
      if (parentClass.isInstance(parent)) return parentClass.cast(parent);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull IStubElementType<?, ? extends Psi> elementType,
                                                                                                 @NotNull ArrayFactory<? extends Psi> f) {
    if (myStub != null) return (Psi[])myStub.getChildrenByType(elementType, f);
    List<Psi> result = psiChildren(TokenSet.create(elementType));
    return result.toArray(f.create(result.size()));
  }

  @SuppressWarnings("unchecked")
  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull TokenSet filter, @NotNull ArrayFactory<? extends Psi> f) {
    if (myStub != null) return (Psi[])myStub.getChildrenByType(filter, f);
    List<Psi> result = psiChildren(filter);
    return result.toArray(f.create(result.size()));
  }

  @SuppressWarnings("unchecked")
  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull IStubElementType<?, ? extends Psi> elementType,
                                                                                                 Psi @NotNull [] array) {
    if (myStub != null) return (Psi[])myStub.getChildrenByType(elementType, array);
    List<Psi> result = psiChildren(TokenSet.create(elementType));
    return result.toArray(Arrays.copyOf(array, result.size()));
  }

  @SuppressWarnings("unchecked")
  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull IElementType elementType, Psi @NotNull [] array) {
    if (myStub != null) return (Psi[])myStub.getChildrenByType(elementType, array);
    List<Psi> result = psiChildren(TokenSet.create(elementType));
    return result.toArray(Arrays.copyOf(array, result.size()));
  }

  public <Psi extends PsiElement> @Nullable Psi getStubOrPsiChild(@NotNull IStubElementType<?, Psi> elementType) {
    if (myStub != null) {
      StubElement child = myStub.findChildStubByType((IStubElementType)elementType);
      @SuppressWarnings("unchecked") Psi psi = child == null ? null : (Psi)child.getPsi();
      return psi;
    }
    List<Psi> result = psiChildren(TokenSet.create(elementType));
    return result.isEmpty() ? null : result.get(0);
  }

  @SuppressWarnings("unchecked")
  private <Psi extends PsiElement> List<Psi> psiChildren(TokenSet filter) {
    List<Psi> result = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (filter.contains(child.getElementType())) result.add((Psi)child.getPsi());
    }
    return result;
  }
}
