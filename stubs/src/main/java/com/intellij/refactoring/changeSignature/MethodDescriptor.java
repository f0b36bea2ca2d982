// Stand-in for the IDE platform's MethodDescriptor: the signature a change-signature dialog starts from.
package com.intellij.refactoring.changeSignature;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface MethodDescriptor<P extends ParameterInfo, V> {
  enum ReadWriteOption {ReadWrite, Read, None}

  String getName();

  List<P> getParameters();

  int getParametersCount();

  V getVisibility();

  PsiElement getMethod();

  boolean canChangeVisibility();

  boolean canChangeParameters();

  boolean canChangeName();

  ReadWriteOption canChangeReturnType();

  default @Nullable String getReturnTypeText() {
    return null;
  }
}
