/*
 * Resolves references to PHP class constants and renames them. Names are compared without a
 * leading dollar sign. Lookup searches the given class and then, breadth first, its superclasses
 * and implemented interfaces for a constant field with that name. Renaming swaps in a name node
 * taken from a newly built constant reference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ClassConstantReferenceImpl extends MemberReferenceImpl implements ClassConstantReference {
  public ClassConstantReferenceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpClassConstantReference(this);
    else visitor.visitElement(this);
  }

  public String getName() {
    String n = super.getName();
    // For example, "$FOO" becomes "FOO"; null and empty names come back unchanged.
    return n != null && n.length() > 0 && n.charAt(0) == '$' ? n.substring(1) : n;
  }

  public Set<PhpNamedElement> resolveMember(PhpClass klass, boolean localOnly, boolean incompleteCode) {
    // The search runs breadth first. For class C extends B implements I, the order searched is C,
    // then B, then I, then the parents and interfaces of B.
    Queue<PhpClass> toGo = new LinkedList<PhpClass>();
    toGo.add(klass);
    Set<PhpClass> visited = new THashSet<PhpClass>();

    while (toGo.size() > 0) {
      klass = toGo.remove();

      // Classes are marked when dequeued, so the contains checks below only skip classes already
      // searched, which also ends the loop on a cyclic hierarchy.
      visited.add(klass);
      for (Field field : klass.getOwnFields()) {
        if (field != null) {
          CharSequence name = field.getNameCS();
          // Both conditions must hold, so a field with the same name that is not a constant is
          // passed over. The first match wins and is returned as a one-element set.
          if (PhpLangUtil.equalsClassConstantNames(name, getNameCS()) && field.isConstant()) {
            return Collections.<PhpNamedElement>singleton(field);
          }
        }
      }

      // With localOnly set, only the starting class is searched.
      if (localOnly) break;
      PhpClass superClass = klass.getSuperClass();
      if (superClass != null && !visited.contains(superClass)) {
        toGo.add(superClass);
      }
      for (PhpClass phpInterface : klass.getImplementedInterfaces()) {
        if (!visited.contains(phpInterface)) {
          toGo.add(phpInterface);
        }
      }
    }

    return Collections.emptySet();
  }

  public PsiElement handleElementRename(String name) throws IncorrectOperationException {
    ASTNode childNode = getNameNode();
    // Nothing changes when there is no name node, or when the current name without its dollar sign
    // already equals the new one.
    if (childNode != null && !getName().equals(name)) {
      // A constant reference is built only to borrow its name node, which replaces the old node in
      // place; this element itself is returned.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      childNode.getTreeParent().replaceChild(childNode, constantReference.getNameNode());
    }
    return this;
  }
}
