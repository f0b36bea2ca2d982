/*
 * Visitor over the PHP reference graph: each node's accept calls the matching visit method here,
 * and the defaults chain upward so a subclass can override at the level it needs. Overriding
 * visitRefMember catches both fields and methods unless visitRefField or visitRefMethod is
 * overridden too. Every other default ends in the platform visitor's visitElement.
 */
package com.jetbrains.php.lang.inspections.reference.visitors;

import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefVisitor;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFileImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespaceImpl;
import org.jetbrains.annotations.Nullable;

/** Visits the nodes of the PHP reference graph; methods and fields fall back to visitRefMember, the rest to visitElement. */
public class PhpRefVisitor extends RefVisitor {
  /** Lets the node (if any) accept this visitor. */
  public void apply(@Nullable RefEntity refEntity) {
    // A null node is skipped, so callers can pass a lookup result without checking it.
    if (refEntity != null) refEntity.accept(this);
  }

  public void visitRefClass(PhpRefClass refClass) {
    visitElement(refClass);
  }

  public void visitRefMember(PhpRefClassMember refClassMember) {
    visitElement(refClassMember);
  }

  public void visitRefField(PhpRefField refField) {
    // A subclass that overrides this without calling super keeps fields away from visitRefMember.
    visitRefMember(refField);
  }

  public void visitRefMethod(PhpRefMethod refMethod) {
    visitRefMember(refMethod);
  }

  public void visitRefFunction(PhpRefFunction refFunction) {
    visitElement(refFunction);
  }

  public void visitRefConstant(PhpRefConstant refConstant) {
    visitElement(refConstant);
  }

  public void visitRefFile(PhpRefFileImpl refFile) {
    visitElement(refFile);
  }

  public void visitRefNamespace(PhpRefNamespaceImpl refNamespace) {
    visitElement(refNamespace);
  }
}
