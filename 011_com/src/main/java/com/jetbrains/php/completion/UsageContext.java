/*
 * Holds what completion knows about one usage site: a reference state fixed at construction, plus
 * classes, flags, a scope and a generic instantiation type set later through setters. The two copy
 * methods build a fresh instance that shares the same collection and class references: one forces
 * the DYNAMIC state, the other keeps the state but leaves the in-attribute flag false. isTestClass
 * computes its answer lazily and caches it, so the access-filter classes should be set before it
 * is first called.
 */
package com.jetbrains.php.completion;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageContext {
  private boolean myInAttribute;
  /**
   * Final and set only by the constructor; a context with another state has to be a new instance,
   * as copyWithDynamic does.
   */
  @NotNull private final PhpModifier.State myState;
  private PhpModifier.State myScope;
  private Collection<PhpClass> myClassesForAccessFilter;
  private PhpClass myCallingObjectClass;
  @NotNull private Collection<PhpClass> myTraitUsers = Collections.emptyList();
  private boolean myThis;
  /**
   * Boxed so that null can mean "not computed yet" for isTestClass.
   */
  private Boolean testClass;
  private boolean myHavePredecessorClassReference;
  private boolean myStaticOrSelfKeyword;
  private String myGenericInstantiationType;

  public UsageContext(@NotNull PhpModifier.State referenceType) {
    myState = referenceType;
  }

  @NotNull
  public PhpModifier.State getState() {
    return myState;
  }

  public Collection<PhpClass> getClassesForAccessFilter() {
    return myClassesForAccessFilter;
  }

  public void setClassesForAccessFilter(Collection<PhpClass> classesForAccessFilter) {
    myClassesForAccessFilter = classesForAccessFilter;
  }

  public PhpClass getTargetObjectClass() {
    return myCallingObjectClass;
  }

  public void setTargetObjectClass(PhpClass callingObjectClass) {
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

  public boolean isTestClass() {
    if (testClass == null) {
      // True when at least one access-filter class extends the PHPUnit root test class. The result
      // is stored and never recomputed, so replacing the filter afterwards does not change it.
      testClass = ContainerUtil.exists(myClassesForAccessFilter, c -> PhpUnitUtil.extendsRootTestClass(c));
    }
    return testClass;
  }

  public PhpModifier.State getScope() {
    return myScope;
  }

  public void setScope(PhpModifier.State scope) {
    myScope = scope;
  }

  void setHavePredecessorClassReference(boolean havePredecessorClassReference) {
    myHavePredecessorClassReference = havePredecessorClassReference;
  }

  boolean havePredecessorClassReference() {
    return myHavePredecessorClassReference;
  }

  boolean isStaticOrSelfKeyword() {
    return myStaticOrSelfKeyword;
  }

  void setStaticOrSelfKeyword(boolean keyword) {
    myStaticOrSelfKeyword = keyword;
  }

  public boolean isInAttribute() {
    return myInAttribute;
  }

  public void setInAttribute(boolean inAttribute) {
    myInAttribute = inAttribute;
  }

  /**
   * Wraps one class as the whole filter; createMaybeSingletonList turns null into an empty list
   * and a class into a one-element list.
   */
  public void setClassForAccessFilter(@Nullable PhpClass aClass) {
    setClassesForAccessFilter(ContainerUtil.createMaybeSingletonList(aClass));
  }

  public String getGenericInstantiationType() {
    return myGenericInstantiationType;
  }

  public void setGenericInstantiationType(String genericInstantiationType) {
    myGenericInstantiationType = genericInstantiationType;
  }

  @NotNull
  public UsageContext copyWithDynamic() {
    UsageContext context = new UsageContext(PhpModifier.State.DYNAMIC);
    context.setClassesForAccessFilter(getClassesForAccessFilter());
    context.setInAttribute(isInAttribute());
    context.setThis(isThis());
    context.setHavePredecessorClassReference(havePredecessorClassReference());
    context.setStaticOrSelfKeyword(isStaticOrSelfKeyword());
    context.setTargetObjectClass(getTargetObjectClass());
    context.setTraitUsers(getTraitUsers());
    context.setScope(getScope());
    context.setGenericInstantiationType(getGenericInstantiationType());
    return context;
  }

  @NotNull
  public UsageContext copyWithoutAttributeContext() {
    UsageContext context = new UsageContext(getState());
    context.setClassesForAccessFilter(getClassesForAccessFilter());
    context.setTargetObjectClass(getTargetObjectClass());
    context.setTraitUsers(getTraitUsers());
    context.setScope(getScope());
    context.setThis(isThis());
    context.setHavePredecessorClassReference(havePredecessorClassReference());
    context.setStaticOrSelfKeyword(isStaticOrSelfKeyword());
    context.setGenericInstantiationType(getGenericInstantiationType());
    return context;
  }
}
