/*
 * Method node of the reference graph. Besides the member state, it keeps a second list that holds
 * only the derived members that are methods; the overridden addDerivedMember fills it. Two flags
 * are set by callers, and constructor detection reads the PHP method name on each call.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhpRefMethodImpl extends PhpRefClassMemberImpl implements PhpRefMethod {
  private final List<PhpRefMethod> myDerivedMethods = new ArrayList<>();
  private boolean myTest;
  private boolean myWithStaticConstructor;

  public PhpRefMethodImpl(@NotNull String name, @Nullable PhpPsiElement method, @Nullable PhpRefClass ownerClass) {
    super(name, method, ownerClass);
  }

  @Override
  public @NotNull Collection<PhpRefMethod> getDerivedMethods() {
    return myDerivedMethods;
  }

  @Override
  public void addDerivedMember(@NotNull PhpRefClassMember derived) {
    super.addDerivedMember(derived);
    // Every derived member still goes to the base list, so for methods getDerivedMembers and
    // getDerivedMethods stay in step; a field passed here lands only in the base list.
    if (derived instanceof PhpRefMethod method) myDerivedMethods.add(method);
  }

  @Override
  public boolean isConstructor() {
    // PHP method names are case-insensitive, so __CONSTRUCT also counts; a null or non-Method
    // element gives false.
    return getPhpElement() instanceof Method method && "__construct".equalsIgnoreCase(method.getName());
  }

  @Override
  public boolean isTest() {
    return myTest;
  }

  public void setTest(boolean test) {
    myTest = test;
  }

  /** A static method that returns new instances of its class ("new static"). */
  @Override
  public boolean isWithStaticConstructor() {
    return myWithStaticConstructor;
  }

  public void setWithStaticConstructor(boolean withStaticConstructor) {
    myWithStaticConstructor = withStaticConstructor;
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefMethod(this);
  }
}
