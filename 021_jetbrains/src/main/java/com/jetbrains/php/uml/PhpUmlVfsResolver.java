/*
 * Maps PHP classes to their fully qualified names and back through the project's PHP index.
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
  public String getQualifiedName(PhpClass element) {
    return element.getFQN();
  }

  /**
   * A null name gives null. Classes are looked up before interfaces, and when several share the
   * name the first one the index returns is used.
   */
  @Nullable
  public PhpClass resolveElementByFQN(String fqn, @NotNull Project project) {
    if (fqn == null) return null;
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    Collection<PhpClass> classesByFQN = phpIndex.getClassesByFQN(fqn);
    if (!classesByFQN.isEmpty())
      return classesByFQN.iterator().next();
    Collection<PhpClass> interfacesByFQN = phpIndex.getInterfacesByFQN(fqn);
    if (!interfacesByFQN.isEmpty()) {
      return interfacesByFQN.iterator().next();
    }
    return null;
  }
}
