/*
 * Builds the combined class hierarchy view: the chosen class's superclass chain is laid out as a
 * single path from the topmost ancestor down to it, and below it the inherited buildChildren adds
 * direct subclasses. createSuperClasses collects the chain, buildHierarchyElement links one
 * descriptor per class, and the constructor passes the resulting base descriptor to
 * setBaseElement.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class PhpTypeHierarchyTreeStructure extends PhpSubtypesHierarchyTreeStructure {
  public final static String TYPE = IdeBundle.message("title.hierarchy.class");

  public PhpTypeHierarchyTreeStructure(Project project, PhpClass baseType) {
    super(project, buildHierarchyElement(project, baseType));
    setBaseElement(myBaseDescriptor);
  }

  private static HierarchyNodeDescriptor buildHierarchyElement(Project project, PhpClass type) {
    HierarchyNodeDescriptor descriptor = null;

    final PhpClass[] superClasses = createSuperClasses(type);
    // Walks from the topmost ancestor down, pre-caching each node's only child so the path needs
    // no buildChildren call; for C extends B extends A the chain [B, A] gives A, then B under A,
    // then C under B, and the descriptor for C is returned.
    for (int i = superClasses.length - 1; i >= 0; i--) {
      PhpClass superClass = superClasses[i];
      final HierarchyNodeDescriptor newDescriptor = new PhpTypeHierarchyNodeDescriptor(project, descriptor, superClass, false);
      if (descriptor != null) {
        descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
      }
      descriptor = newDescriptor;
    }
    final HierarchyNodeDescriptor newDescriptor = new PhpTypeHierarchyNodeDescriptor(project, descriptor, type, true);
    if (descriptor != null) {
      descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
    }

    return newDescriptor;
  }

  @NotNull
  private static PhpClass[] createSuperClasses(@NotNull PhpClass type) {
    // An invalid class or an interface gets no chain, so its descriptor is built with no parent.
    if (!type.isValid()) return PhpClass.EMPTY_ARRAY;
    if (type.isInterface()) return PhpClass.EMPTY_ARRAY;

    final ArrayList<PhpClass> superClasses = new ArrayList<PhpClass>();
    PhpClass psiClass = type;
    // Follows only the first non-null, non-interface super at each step and stops when none is
    // left or one repeats, so a cyclic chain cannot loop forever.
    while (psiClass != null) {
      PhpClass superClass = null;

        PhpClass[] supers = psiClass.getSupers();
        for(int i = 0; i < supers.length; i++){
            if(supers[i] != null && !supers[i].isInterface()){
                superClass = supers[i];
                break;
            }
        }

      if (superClass == null) {
        break;
      }
      if (superClasses.contains(superClass)) {
        break;
      }
      superClasses.add(superClass);
      psiClass = superClass;
    }
    return superClasses.toArray(new PhpClass[superClasses.size()]);
  }
}
