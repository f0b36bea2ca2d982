/*
 * Describes a PHP element in the inspection reference graph, adding call state, traversal flags
 * and PHPDoc references to the platform's RefElement.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.reference.PhpRefMetaData;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpRefElement extends RefElement, PhpRefEntity {
  /**
   * Unless overridden, getElement throws. Because getPsiElement below delegates to it, both throw
   * until an implementation supplies one.
   */
  @Deprecated
  @Override
  default PsiElement getElement() {
    throw new UnsupportedOperationException();
  }

  @Override
  default PsiElement getPsiElement() {
    return getElement();
  }

  boolean wasNotCalled();

  boolean wasCalled();

  @Nullable
  PhpPsiElement getPhpElement();

  boolean isTraversed();

  boolean isFromCommon();

  /**
   * True only for function, class, constant and class-member elements; any other kind reports
   * false unless it overrides this.
   */
  default boolean isTraversable() {
    return this instanceof PhpRefFunction
           || this instanceof PhpRefClass
           || this instanceof PhpRefConstant
           || this instanceof PhpRefClassMember;
  }

  Collection<RefElement> getPhpDocReferences();

  /**
   * Both attachMetaData defaults do nothing, so metadata is kept only by implementations that
   * override them.
   */
  default void attachMetaData(RefElement refElement, PhpRefMetaData metaData,
                              Key<Map<RefElement, PhpRefMetaData>> key) {

  }

  default void attachMetaData(PhpReference reference, PhpRefElement refElement) {

  }

  void addPhpDocReference(@NotNull PhpRefElement refElement);
}
