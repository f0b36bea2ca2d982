/*
 * Base node of the PHP reference graph: keeps the declaration's name and PHP element, three flags
 * that callers set during analysis (called, traversed, from common) and the PhpDoc references
 * found for it. The two accept methods form a double dispatch. A platform RefVisitor that is also
 * a PhpRefVisitor is handed to the protected overload, which subclasses override to call their own
 * visit method; any other visitor gets visitElement.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A node of the PHP reference graph for one declaration. */
public abstract class PhpRefElementImpl extends RefElementImpl implements PhpRefElement {
  private final String myName;
  /**
   * May be null; getPhpElement and getPsiElement then both return null, and the instanceof checks
   * that subclasses make on it yield false.
   */
  private final PhpPsiElement myElement;
  /**
   * Typed as RefElement although addPhpDocReference takes only PhpRefElement nodes;
   * getPhpDocReferences returns this list itself.
   */
  private final List<RefElement> myPhpDocReferences = new ArrayList<>();
  private boolean myCalled;
  private boolean myTraversed;
  private boolean myFromCommon;

  protected PhpRefElementImpl(@NotNull String name, @Nullable PhpPsiElement element) {
    myName = name;
    myElement = element;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public @Nullable PhpPsiElement getPhpElement() {
    return myElement;
  }

  @Override
  public PsiElement getPsiElement() {
    return myElement;
  }

  @Override
  public boolean wasCalled() {
    return myCalled;
  }

  @Override
  public boolean wasNotCalled() {
    // Always the negation of wasCalled, as both read the one flag.
    return !myCalled;
  }

  public void setCalled(boolean called) {
    myCalled = called;
  }

  @Override
  public boolean isTraversed() {
    return myTraversed;
  }

  public void setTraversed(boolean traversed) {
    myTraversed = traversed;
  }

  /** A declaration of a file that several projects share (a library copy); not reported. */
  @Override
  public boolean isFromCommon() {
    return myFromCommon;
  }

  public void setFromCommon(boolean fromCommon) {
    myFromCommon = fromCommon;
  }

  @Override
  public Collection<RefElement> getPhpDocReferences() {
    return myPhpDocReferences;
  }

  @Override
  public void addPhpDocReference(@NotNull PhpRefElement refElement) {
    myPhpDocReferences.add(refElement);
  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    // Overload resolution picks the protected PhpRefVisitor overload here, so a subclass's
    // override of it runs.
    if (visitor instanceof PhpRefVisitor phpVisitor) {
      accept(phpVisitor);
    }
    else {
      visitor.visitElement(this);
    }
  }

  protected void accept(@NotNull PhpRefVisitor visitor) {
    // Default for nodes that have no visit method of their own.
    visitor.visitElement(this);
  }
}
