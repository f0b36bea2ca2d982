/*
 * Supplies the implementations list a diagram shows for a PHP class. getElements asks the
 * project's PHP index for all subclasses of the class's fully qualified name and returns them as
 * an array, and getComparator sorts them by short name.
 */
package com.jetbrains.php.uml.providers;

import com.intellij.diagram.extras.providers.ImplementationsProvider;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.Comparator;

public class PhpImplementationsProvider extends ImplementationsProvider<PhpClass> {
  @Override
  public PhpClass[] getElements(final PhpClass element, Project project) {
    Collection<PhpClass> subclassesList = PhpIndex.getInstance(project).getAllSubclasses(element.getFQN());
    return subclassesList.toArray(new PhpClass[subclassesList.size()]);
  }
  @Override
  public String getHeaderName(PhpClass element, Project project) {
    return "Implementations of " + element.getName();
  }

  public Comparator<? super PhpClass> getComparator() {
    return new Comparator<PhpClass>() {
      @Override
      public int compare(final PhpClass o1, final PhpClass o2) {
        // Only short names are compared, so same-named classes in different namespaces compare as
        // equal.
        return o1.getName().compareTo(o2.getName());
      }
    };
  }
}
