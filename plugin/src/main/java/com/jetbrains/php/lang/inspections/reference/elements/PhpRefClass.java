package com.jetbrains.php.lang.inspections.reference.elements;

/** A class of the PHP reference graph; it collects the flags (PhpMagicContext.IS_MAGIC_*) of the magic uses found for it. */
public interface PhpRefClass extends PhpRefElement {
  PhpRefClass[] EMPTY_ARRAY = new PhpRefClass[0];

  int getMagicMethodsReferenced();

  java.util.Collection<PhpRefClass> getSuperClasses();

  java.util.Collection<PhpRefClass> getSubClasses();

  PhpRefMethod getConstructor();

  boolean isWithImplicitConstructor();

  boolean isAnonymous();

  boolean isTest();

  boolean isConstructorImplicitlyUsed();

  /** Adds the flag to the class's collected magic uses. */
  void setMagicMethodReferenced(int magicMethodHash);
}
