package com.jetbrains.php.lang.inspections.reference.elements;

import org.jetbrains.annotations.Nullable;

/** A method, field or class constant of the PHP reference graph. */
public interface PhpRefClassMember extends PhpRefElement {
  @Nullable
  PhpRefClass getOwnerClass();

  java.util.Collection<PhpRefClassMember> getDerivedMembers();

  boolean wasUsedBySelfOrParentOnly();

  boolean wasUsedByStaticReference();
}
