/*
 * Builds the class-hierarchy tree for one PHP class as a single chain of node descriptors, from
 * its farthest non-interface ancestor down to the class itself. createSuperClasses collects the
 * parent classes, nearest first. buildHierarchyElement links one descriptor per class, setting
 * each parent's cached children to its single child. The class's own descriptor becomes the base
 * element.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class PhpTypeHierarchyTreeStructure extends PhpSubtypesHierarchyTreeStructure {
  public static final String TYPE = IdeBundle.message("title.hierarchy.class");

  public PhpTypeHierarchyTreeStructure(final Project project, final PhpClass psiClass) {
    super(project, buildHierarchyElement(project, psiClass));
    setBaseElement(myBaseDescriptor);
  }

  private static HierarchyNodeDescriptor buildHierarchyElement(Project project, PhpClass psiClass) {

    HierarchyNodeDescriptor descriptor = null;

    final PhpClass[] supers = createSuperClasses(psiClass);
    // Walks from the farthest ancestor down so each descriptor can take the previous one as
    // parent; e.g. C extends B extends A gives supers [B, A], so A is made first, then B under A,
    // then C below B.
    for (int i = supers.length - 1; i >= 0; i--) {
      final PhpClass aClass = supers[i];
      HierarchyNodeDescriptor newDescriptor;
      newDescriptor = new PhpTypeHierarchyNodeDescriptor(project, descriptor, aClass, false);
      if (descriptor != null) {
        descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
      }
      descriptor = newDescriptor;
    }

    HierarchyNodeDescriptor newDescriptor = new PhpTypeHierarchyNodeDescriptor(project, descriptor, psiClass, true);
    if (descriptor != null) {
      descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
    }
    return newDescriptor;
  }

  @NotNull
  private static PhpClass[] createSuperClasses(@NotNull PhpClass psiClass) {
    // An invalid element or an interface yields no ancestors, so the tree holds only the class
    // node.
    if (!psiClass.isValid()) return PhpClass.EMPTY_ARRAY;
    if (psiClass.isInterface()) return PhpClass.EMPTY_ARRAY;

    ArrayList<PhpClass> array = new ArrayList<>();
    PhpClass superType;
    PhpClass current = psiClass;
    while (current != null) {
      superType = null;
      final PhpClass[] superClasses = current.getSupers();
      for (PhpClass superClass : superClasses) {
        // Only the first non-null, non-interface entry of getSupers is taken as the parent class.
        if (superClass != null && !superClass.isInterface()) {
          superType = superClass;
          break;
        }
      }
      // The chain ends when no parent class is found or a class repeats, which stops the loop on
      // cyclic inheritance.
      if (superType != null && !array.contains(superType)) {
        array.add(superType);
        current = superType;
      } else {
        break;
      }
    }

    return array.toArray(PhpClass.EMPTY_ARRAY);
  }
}
