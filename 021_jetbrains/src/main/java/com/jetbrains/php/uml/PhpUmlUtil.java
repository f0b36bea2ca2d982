/*
 * Adds an inheritance link from a child PHP class to a parent by editing the child's declaration.
 * It returns a localized message explaining why nothing changed, or null. Ancestry in either
 * direction, a final parent, and a class parent for an interface child are refused first. An
 * interface parent is then appended to the child's extends or implements list, while a class
 * parent replaces the child's first extends entry when the child already has a superclass.
 */
package com.jetbrains.php.uml;

import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nullable;

public class PhpUmlUtil {

  private PhpUmlUtil() {
  }

  @Nullable
  public static String createInheritanceBetween(PhpClass child, PhpClass parent) throws IncorrectOperationException {

    // Checking both directions avoids both a duplicate link and a cycle.
    if (isInheritor(parent, child) || isInheritor(child, parent))
      return PhpBundle.message("relationship.already.exists", child.getName(), parent.getName());

    if (parent.isFinal())
      return PhpBundle.message("final.class.cant.be.inherited", parent.getName());

    ClassReference ref;
    // The reference carries the parent's short name, whereas a freshly built extends list uses its
    // fully qualified name.
    ref = PhpPsiElementFactory.createClassReference(child.getProject(), parent.getName());

    if (parent.isInterface()) {
      if (child.isInterface()) {
        ExtendsList list = child.getExtendsList();
        list.add(ref);
      }
      else {
        ImplementsList list = child.getImplementsList();
        list.add(ref);
      }
    }
    else {
      if (child.isInterface()) {
        return PhpBundle.message("node.is.interface");
      }
      else {
        PhpClass superClass = child.getSuperClass();
        if (superClass != null) {
          ExtendsList extendsList = child.getExtendsList();
          if (extendsList != null) {
            if (extendsList.getReferenceElements().length > 0) {
              extendsList.getReferenceElements()[0].replace(ref);
            }
            else {
              extendsList.replace(PhpPsiElementFactory.createExtendsList(child.getProject(), parent.getFQN()));
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * A class is never its own inheritor here; otherwise the child's supers are searched for the
   * parent.
   */
  private static boolean isInheritor(PhpClass parent, PhpClass child) {
    if (parent == child) return false;
    return isInheritor(child, new PhpClass[]{parent});
  }

  /**
   * Depth-first search: each candidate is tested for equivalence with cls, then its own supers are
   * searched the same way.
   */
  private static boolean isInheritor(PhpClass cls, PhpClass[] classes) {
    for (PhpClass aClass : classes) {
      if (cls.isEquivalentTo(aClass) || isInheritor(cls, aClass.getSupers())) {
        return true;
      }
    }
    return false;
  }

}
