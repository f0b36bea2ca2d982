/*
 * Builds the class view, whose root is the topmost non-interface ancestor of the chosen class.
 * From that root a single chain of superclasses leads down to the chosen class, and the chosen
 * class's subclasses are then expanded by the inherited buildChildren. Each ancestor in the chain
 * is given exactly one cached child, which is the next link down, and only the chosen class's
 * descriptor is flagged true.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Shows type hierarchy for the type which descends from the specified type
 * and ascends through its chain of non-interface superclasses.
 */
public class PhpTypeHierarchyTreeStructure extends PhpSubtypesHierarchyTreeStructure {
  public static final String TYPE = IdeBundle.message("title.hierarchy.class");

  public PhpTypeHierarchyTreeStructure(final Project project, final PhpClass klass) {
    // The descriptor passed up is the chosen class's own descriptor. Its ancestors hang above it
    // only through parent links and cached children.
    super(project, buildHierarchyElement(project, klass));
    setBaseElement(myBaseDescriptor);
  }

  /**
   * superClasses is ordered nearest first, so the loop builds from the farthest ancestor down. For
   * example, if C extends B and B extends A, the list is [B, A]. The loop makes A with no parent,
   * then B with parent A and caches B as A's child. C is then made with parent B, and C's
   * descriptor is returned.
   */
  private static HierarchyNodeDescriptor buildHierarchyElement(final Project project, final PhpClass klass) {
    HierarchyNodeDescriptor descriptor = null;
    PhpClass[] superClasses = createSuperClasses(klass);
    for (int i = superClasses.length - 1; i >= 0; i--) {
      PhpClass superClass = superClasses[i];
      HierarchyNodeDescriptor newDescriptor = new PhpTypeHierarchyNodeDescriptor(project, descriptor, superClass, false);
      if (descriptor != null) {
        descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
      }
      descriptor = newDescriptor;
    }
    HierarchyNodeDescriptor newDescriptor = new PhpTypeHierarchyNodeDescriptor(project, descriptor, klass, true);
    // With no superclasses, descriptor is still null, so the chosen class has no parent and is
    // itself the root.
    if (descriptor != null) {
      descriptor.setCachedChildren(new HierarchyNodeDescriptor[]{newDescriptor});
    }
    return newDescriptor;
  }

  @NotNull
  private static PhpClass[] createSuperClasses(@NotNull PhpClass klass) {
    // An invalid class or an interface gets no chain, so it becomes the root of the tree.
    if (!klass.isValid()) return PhpClass.EMPTY_ARRAY;
    if (klass.isInterface()) return PhpClass.EMPTY_ARRAY;
    ArrayList<PhpClass> superClasses = new ArrayList<PhpClass>();
    PhpClass aClass = klass;
    while (aClass != null) {
      PhpClass[] superTypes = aClass.getSupers();
      PhpClass superType = null;
      // The first non-null entry of getSupers that is not an interface is taken as the superclass.
      for (int i = 0; i < superTypes.length; i++) {
        PhpClass type = superTypes[i];
        if (type != null) {
          if (type.isInterface())continue;
          superType = type;
          break;
        }
      }
      // The walk ends when a class has only interfaces or nothing above it.
      if (superType == null) break;
      // stop on cyclic inheritance
      if (superClasses.contains(superType)) break;
      superClasses.add(superType);
      aClass = superType;
    }
    return superClasses.toArray(new PhpClass[superClasses.size()]);
  }

}
