package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stands for a global variable that only an assignment to the $GLOBALS array defines
 * ($GLOBALS['foo'] = ...): named after the key, placed at the assignment.
 */
public class PhpGlobalVariableFakeElement extends FakePsiElement {
  private final String myName;
  private final PsiElement myAssignment;

  public PhpGlobalVariableFakeElement(@NotNull String name, @NotNull PsiElement assignment) {
    myName = name;
    myAssignment = assignment;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public PsiElement getParent() {
    return myAssignment;
  }

  @Override
  public PsiElement getNavigationElement() {
    return myAssignment;
  }
}
