/*
 * Builds the subtypes tree for a PHP class: the root descriptor wraps the chosen class flagged as
 * the base, and whenever the hierarchy framework asks for a node's children, buildChildren wraps
 * each class from PhpClassHierarchyUtils.getDirectSubclasses in a new descriptor whose parent is
 * that node.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpSubtypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public final static String TYPE = IdeBundle.message("title.hierarchy.subtypes");

  /**
   * Lets a subclass supply a ready-made root, as PhpTypeHierarchyTreeStructure does with its
   * superclass chain.
   */
  protected PhpSubtypesHierarchyTreeStructure(Project project, HierarchyNodeDescriptor rootDescriptor) {
    super(project, rootDescriptor);
  }

  public PhpSubtypesHierarchyTreeStructure(Project project, PhpClass type) {
    super(project, new PhpTypeHierarchyNodeDescriptor(project, null, type, true));
  }

  @NotNull
  protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    // The cast holds for every node this tree creates, since each is a
    // PhpTypeHierarchyNodeDescriptor.
    PhpClass phpClass = ((PhpTypeHierarchyNodeDescriptor)descriptor).getPhpClass();

    Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getDirectSubclasses(phpClass);

    // The array is sized from the collection and filled in iteration order, so no slot stays null;
    // an empty collection gives an empty array and the node shows as a leaf.
    final HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[subclasses.size()];
    int index = 0;
    for (PhpClass aClass : subclasses) {
        descriptors[index++] = new PhpTypeHierarchyNodeDescriptor(myProject, descriptor, aClass, false);
    }

    return descriptors;
  }
}
