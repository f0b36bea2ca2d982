/*
 * Holds the settings a completion run uses to decide which class members to offer, and in what
 * access context. These are the reference state, the class used for access filtering, the class of
 * the target object, the classes that use a trait, and whether the reference goes through $this.
 * Callers fill it through the setters after construction. isTestClass computes and caches its
 * answer from the access filter class.
 */
package com.jetbrains.php.completion;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageContext {
  private PhpModifier.State myState = null;
  private PhpClass myClassForAccessFilter;
  private PhpClass myCallingObjectClass;
  /**
   * Starts as an empty list, so getTraitUsers never returns null even if setTraitUsers is never
   * called.
   */
  private Collection<PhpClass> myTraitUsers = Collections.emptyList();
  private boolean myThis;

  // lazily computed: whether the access filter class extends the root test class
  private Boolean testClass;

  public UsageContext(@NotNull final PhpModifier.State referenceType) {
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

  public void setClassForAccessFilter(PhpClass classForAccessFilter) {
    myClassForAccessFilter = classForAccessFilter;
  }

  @Nullable
  public PhpClass getTargetObjectClass() {
    return myCallingObjectClass;
  }

  public void setTargetObjectClass(@NotNull final PhpClass callingObjectClass) {
    myCallingObjectClass = callingObjectClass;
  }

  @NotNull
  public Collection<PhpClass> getTraitUsers() {
    return myTraitUsers;
  }

  public void setTraitUsers(@NotNull Collection<PhpClass> traitUsers) {
    myTraitUsers = traitUsers;
  }

  public boolean isThis() {
    return myThis;
  }

  public void setThis(boolean aThis) {
    myThis = aThis;
  }

  /**
   * The result is computed on the first call only, so any later setClassForAccessFilter call is
   * not reflected. A null access filter class yields false without consulting PhpUnitUtil.
   */
  public boolean isTestClass() {
    if (testClass == null) {
      testClass = myClassForAccessFilter != null && PhpUnitUtil.extendsRootTestClass(myClassForAccessFilter);
    }
    return testClass;
  }
}
