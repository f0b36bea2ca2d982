/*
 * Edits PHP source so that one class inherits from another. Before any PSI changes, it refuses
 * links that already exist in either direction, a final parent, and an interface that would extend
 * a class. A refusal comes back as a localized message and success as null. The relationship check
 * walks a class's supertypes looking for an equivalent class.
 */
package com.jetbrains.php.uml;

import com.intellij.openapi.util.Ref;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nullable;

public class PhpUmlUtil {

  private PhpUmlUtil() {}

  /**
   * @return null, if operation performed successfully, error message otherwise
   */
  @Nullable
  public static String createInheritanceBetween(PhpClass child, PhpClass parent) throws IncorrectOperationException {
    // Refused when child already inherits parent, or when parent inherits child, since linking
    // them again would form a cycle.
    if (isInheritor(parent, child) || isInheritor(child, parent)) {
      return PhpBundle.message("relationship.already.exists", child.getName(), parent.getName());
    }

    // A final parent is refused before any PSI is changed.
    if (parent.isFinal()) {
      return PhpBundle.message("final.class.cant.be.inherited", parent.getName());
    }

    ClassReference ref = PhpPsiElementFactory.createClassReference(child.getProject(), parent.getName());
    // An interface parent is appended to the existing extends or implements list, so types already
    // listed there stay.
    if (parent.isInterface()) {
      if (child.isInterface()) {
        ExtendsList list = child.getExtendsList();
        list.add(ref);
      } else {
        ImplementsList list = child.getImplementsList();
        list.add(ref);
      }
    } else {
      if (child.isInterface()) {
        return PhpBundle.message("node.is.interface");
      }
      // A class parent takes the single extends slot: the existing reference is replaced if there
      // is one; otherwise the whole extends list is rebuilt from the parent's fully qualified
      // name.
      PhpClass superClass = child.getSuperClass();
      if (superClass != null) {
        final ExtendsList extendsList = child.getExtendsList();
        final ClassReference element = extendsList.getReferenceElement();
        if (element != null) {
          element.replace(ref);
        } else {
          extendsList.replace(PhpPsiElementFactory.createExtendsList(child.getProject(), parent.getFQN()));
        }
      } else {
        child.getExtendsList().replace(PhpPsiElementFactory.createExtendsList(child.getProject(), parent.getFQN()));
      }
    }
    return null;
  }

  private static boolean isInheritor(final PhpClass parent, final PhpClass child) {
    // A class is not counted as its own inheritor.
    if (parent == child) return false;
    final Ref<Boolean> result = new Ref<Boolean>(false);
    PhpClassHierarchyUtils.processSuperClasses(child, false, true, new Processor<PhpClass>() {
      public boolean process(PhpClass aClass) {
        if (aClass.isEquivalentTo(parent)) {
          result.set(true);
          // Returning false stops the supertype walk at the first match.
          return false;
        }
        return true;
      }
    });
    return result.get();
  }
}
