/*
 * Bundles a completion context: a PhpModifier.State fixed by the constructor and two PhpClass
 * values that callers may set afterwards through setters. The class only stores and returns these
 * values.
 */
package com.jetbrains.php.completion;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageContext {
  private PhpModifier.State myState = null;
  /**
   * Stays null until setClassForAccessFilter is called, so getClassForAccessFilter may return
   * null.
   */
  private PhpClass myClassForAccessFilter;
  private PhpClass myCallingObjectClass;

  /**
   * The state can be set only here, because there is no setter, so it stays fixed for the object's
   * lifetime.
   */
  public UsageContext(@NotNull PhpModifier.State referenceType) {
    myState = referenceType;
  }

  @NotNull
  public PhpModifier.State getState() {
    return myState;
  }

  @Nullable
  public PhpClass getClassForAccessFilter() {
    return myClassForAccessFilter;
  }

  public void setClassForAccessFilter(PhpClass myClassforAccessFilter) {
    this.myClassForAccessFilter = myClassforAccessFilter;
  }

  @NotNull
  public PhpClass getTargetObjectClass() {
    return myCallingObjectClass;
  }

  public void setTargetObjectClass(PhpClass myCallingObjectClass) {
    this.myCallingObjectClass = myCallingObjectClass;
  }
}
