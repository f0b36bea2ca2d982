/*
 * Wraps an existing ref-manager extension and forwards each interface call to it unchanged,
 * including results and nulls, so it behaves like the delegate everywhere except its id. The
 * constructor fixes both fields: the wrapped instance and a Key named after the delegate's id plus
 * a suffix. The type parameter T is unrelated to the delegate's own type, so the id Key is
 * produced by an unchecked cast.
 */
package com.jetbrains.php.blade.inspections;

import com.intellij.codeInspection.lang.RefManagerExtension;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegation for {@link RefManagerExtension}: every call is forwarded to the wrapped extension,
 * which is registered under its own id with a "Delegate" suffix.
 */
class DelegateRefManagerExtension<T> implements RefManagerExtension<T> {
  /**
   * Held as a wildcard because only its methods are called, never its type parameter, so any
   * extension can be wrapped.
   */
  private final @NotNull RefManagerExtension<?> myDelegate;
  private final @NotNull Key<T> myId;

  /**
   * The id Key is created once here, so getID returns the same Key object for this wrapper's whole
   * lifetime rather than a fresh one per call.
   */
  DelegateRefManagerExtension(RefManagerExtension<?> delegate) {
    myDelegate = delegate;
    //noinspection unchecked
    myId = (Key<T>)Key.create(delegate.getID() + "Delegate");
  }

  @Override
  public @NotNull Key<T> getID() {
    return myId;
  }

  @Override
  public @NotNull Collection<Language> getLanguages() {
    return myDelegate.getLanguages();
  }

  @Override
  public void iterate(@NotNull RefVisitor visitor) {
    myDelegate.iterate(visitor);
  }

  @Override
  public void cleanup() {
    myDelegate.cleanup();
  }

  @Override
  public void removeReference(@NotNull RefElement refElement) {
    myDelegate.removeReference(refElement);
  }

  @Override
  public @Nullable RefElement createRefElement(@NotNull PsiElement psiElement) {
    return myDelegate.createRefElement(psiElement);
  }

  @Override
  public @Nullable RefEntity getReference(String type, String fqName) {
    return myDelegate.getReference(type, fqName);
  }

  @Override
  public @Nullable String getType(@NotNull RefEntity entity) {
    return myDelegate.getType(entity);
  }

  /**
   * The NotNull promise holds only as long as the delegate keeps its own NotNull contract, since
   * nothing here checks the value.
   */
  @Override
  public @NotNull RefEntity getRefinedElement(@NotNull RefEntity ref) {
    return myDelegate.getRefinedElement(ref);
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    myDelegate.visitElement(element);
  }

  @Override
  public @Nullable String getGroupName(@NotNull RefEntity entity) {
    return myDelegate.getGroupName(entity);
  }

  @Override
  public boolean belongsToScope(@NotNull PsiElement psiElement) {
    return myDelegate.belongsToScope(psiElement);
  }

  @Override
  public void onEntityInitialized(@NotNull RefElement refEntity, @NotNull PsiElement psiElement) {
    myDelegate.onEntityInitialized(refEntity, psiElement);
  }

  @Override
  public void export(@NotNull RefEntity refEntity, @NotNull Element element) {
    myDelegate.export(refEntity, element);
  }
}
