/*
 * Converts PHP classes to and from fully qualified names, so diagrams can refer to a class by
 * string and find it again through the project index.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlVfsResolver implements DiagramVfsResolver<PhpClass> {

  @Override
  public String getQualifiedName(PhpClass element) {
    return element.getFQN();
  }

  @Nullable
  @Override
  public PhpClass resolveElementByFQN(String fqn, @NotNull Project project) {
    if (fqn == null) return null;
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    Collection<PhpClass> classesByFQN = phpIndex.getClassesByFQN(fqn);
    // Classes are looked up before interfaces; when several match, the first one the index returns
    // is used, and a name with no match gives null.
    if (!classesByFQN.isEmpty()) {
      return classesByFQN.iterator().next();
    }
    Collection<PhpClass> interfacesByFQN = phpIndex.getInterfacesByFQN(fqn);
    if (!interfacesByFQN.isEmpty()) {
      return interfacesByFQN.iterator().next();
    }
    return null;
  }
}
