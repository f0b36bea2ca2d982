// Stand-in for the IDE platform's StubElement: a node of a file's stub tree, the light copy of its declarations.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface StubElement<T extends PsiElement> {
  IStubElementType getStubType();

  StubElement getParentStub();

  @NotNull List<StubElement<?>> getChildrenStubs();

  @Nullable <P extends PsiElement, S extends StubElement<P>> S findChildStubByType(@NotNull IStubElementType<S, P> elementType);

  <E extends PsiElement> E @NotNull [] getChildrenByType(@NotNull IElementType elementType, E[] array);

  <E extends PsiElement> E @NotNull [] getChildrenByType(@NotNull TokenSet filter, E[] array);

  <E extends PsiElement> E @NotNull [] getChildrenByType(@NotNull IElementType elementType, @NotNull ArrayFactory<? extends E> f);

  <E extends PsiElement> E @NotNull [] getChildrenByType(@NotNull TokenSet filter, @NotNull ArrayFactory<? extends E> f);

  @Nullable <E extends PsiElement> StubElement<E> getParentStubOfType(@NotNull Class<E> parentClass);

  T getPsi();
}
