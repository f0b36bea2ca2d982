/*
 * A class node of the PHP reference graph. It links to its super and subclasses, keeps its own
 * fields and methods, and carries flags for magic and implicit use. Graph building calls addMember
 * and addSuperClass, and addSuperClass keeps both directions of the hierarchy in step. Setters
 * record test status and implicit use, and acceptImplicitlyUsagesInfo settles the test and
 * constructor flags once reachability is known. The getters hand out the live lists rather than
 * copies.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PhpRefClassImpl extends PhpRefElementImpl implements PhpRefClass {
  private final List<PhpRefClass> mySuperClasses = new ArrayList<>();
  private final List<PhpRefClass> mySubClasses = new ArrayList<>();
  private final List<PhpRefClass> myDuplicates = new ArrayList<>();
  private final List<PhpRefField> myOwnFields = new ArrayList<>();
  private final List<PhpRefMethodImpl> myOwnMethods = new ArrayList<>();
  private PhpRefMethod myConstructor;
  private int myMagicMethodsReferenced;
  private boolean myTest;
  private boolean myConstructorImplicitlyUsed;
  private boolean myFieldsImplicitlyUsed;

  public PhpRefClassImpl(@NotNull String name, @Nullable PhpPsiElement phpClass) {
    super(name, phpClass);
  }

  /**
   * Fields and methods are checked separately, and members that are neither are not stored. Any
   * method whose isConstructor is true becomes the constructor; if there are several, the last one
   * added wins.
   */
  public void addMember(@NotNull PhpRefClassMember member) {
    if (member instanceof PhpRefField field) myOwnFields.add(field);
    if (member instanceof PhpRefMethodImpl method) {
      myOwnMethods.add(method);
      if (method.isConstructor()) myConstructor = method;
    }
  }

  /**
   * Keeps both directions in step: the subclass list is filled only here, from the subclass's
   * side. Adding the same pair twice records it twice.
   */
  public void addSuperClass(@NotNull PhpRefClassImpl superClass) {
    mySuperClasses.add(superClass);
    superClass.mySubClasses.add(this);
  }

  @Override
  public int getMagicMethodsReferenced() {
    return myMagicMethodsReferenced;
  }

  @Override
  public void setMagicMethodReferenced(int magicMethodHash) {
    // Flags are OR-ed in, so they accumulate and are never cleared; for example, 0b01 with 0b10
    // added gives 0b11.
    myMagicMethodsReferenced |= magicMethodHash;
  }

  @Override
  public @NotNull Collection<PhpRefClass> getSuperClasses() {
    // Returns the internal list, so changes made by callers show up in the graph.
    return mySuperClasses;
  }

  @Override
  public @NotNull Collection<PhpRefClass> getSubClasses() {
    return mySubClasses;
  }

  /** The other declarations of a class of the same name. */
  public @NotNull Collection<PhpRefClass> getDuplicates() {
    return myDuplicates;
  }

  public boolean isWithDuplicates() {
    // The list has no adder in this class; it grows only through the list returned by
    // getDuplicates.
    return !myDuplicates.isEmpty();
  }

  public @NotNull Stream<PhpRefField> getOwnFields() {
    return myOwnFields.stream();
  }

  public @NotNull List<PhpRefMethodImpl> getOwnMethods() {
    return myOwnMethods;
  }

  @Override
  public @Nullable PhpRefMethod getConstructor() {
    return myConstructor;
  }

  /** No constructor declared in the class itself. */
  @Override
  public boolean isWithImplicitConstructor() {
    // Follows addMember: until a constructor method is added, the class counts as having an
    // implicit constructor.
    return myConstructor == null;
  }

  @Override
  public boolean isAnonymous() {
    // False when the PSI element is missing or is not a PhpClass.
    return getPhpElement() instanceof PhpClass phpClass && phpClass.isAnonymous();
  }

  @Override
  public boolean isTest() {
    return myTest;
  }

  public void setTest(boolean test) {
    myTest = test;
  }

  @Override
  public boolean isConstructorImplicitlyUsed() {
    return myConstructorImplicitlyUsed;
  }

  public void setConstructorImplicitlyUsed(boolean constructorImplicitlyUsed) {
    myConstructorImplicitlyUsed = constructorImplicitlyUsed;
  }

  /** Fields read in ways the graph has no edge for (dynamic access, serialisation). */
  public boolean isFieldsImplicitlyUsed() {
    return myFieldsImplicitlyUsed;
  }

  public void setFieldsImplicitlyUsed(boolean fieldsImplicitlyUsed) {
    myFieldsImplicitlyUsed = fieldsImplicitlyUsed;
  }

  /**
   * Settles what the class's own flags leave open: a test class counts only with test entries, and when the whole project
   * was traversed, a class that a used subclass extends has its constructor used implicitly (parent::__construct).
   */
  public static void acceptImplicitlyUsagesInfo(@NotNull PhpRefClassImpl refClass, boolean wasGraphFullyTraversed, boolean withTestEntries) {
    // Without test entries, a test class is treated like any other class.
    if (!withTestEntries) {
      refClass.myTest = false;
    }
    // Runs only after a full traversal, because only then is a subclass's wasCalled final; a flag
    // that is already set skips the scan. Example: for class A with subclasses B (not called) and
    // C (called), the loop reaches C, sets the flag and stops.
    if (wasGraphFullyTraversed && !refClass.myConstructorImplicitlyUsed) {
      for (PhpRefClass subClass : refClass.getSubClasses()) {
        if (subClass.wasCalled()) {
          refClass.myConstructorImplicitlyUsed = true;
          break;
        }
      }
    }
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefClass(this);
  }
}
