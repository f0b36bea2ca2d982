/*
 * Declares the method node's view of the graph: the derived methods, plus constructor, static,
 * test and static-constructor queries.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

/** A method of the PHP reference graph. */
public interface PhpRefMethod extends PhpRefFunction, PhpRefClassMember {
  PhpRefMethod[] EMPTY_ARRAY = new PhpRefMethod[0];

  java.util.Collection<PhpRefMethod> getDerivedMethods();

  boolean isConstructor();

  boolean isStatic();

  boolean isTest();

  boolean isWithStaticConstructor();
}
