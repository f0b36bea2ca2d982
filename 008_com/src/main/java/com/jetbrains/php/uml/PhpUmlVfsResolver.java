/*
 * Maps PHP classes to and from fully qualified names for the diagram framework: getQualifiedName
 * returns the FQN, and resolving a name looks it up in the project's PHP index, preferring a class
 * over an interface of that name.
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

  // classes are looked up first, then interfaces
  @Nullable
  public PhpClass resolveClassByFQN(String qName, @NotNull Project project) {
    // A null name gives null without touching the index; when several classes share the FQN, the
    // first one in the index's collection is returned.
    if (qName == null) return null;
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    Collection<PhpClass> clss = phpIndex.getClassesByFQN(qName);
    if (!clss.isEmpty())
      return clss.iterator().next();
    // Reached only when no class matched, and null means neither lookup knew the name.
    clss = phpIndex.getInterfacesByFQN(qName);
    if (!clss.isEmpty())
      return clss.iterator().next();
    return null;
  }

  @Override
  @Nullable
  public PhpClass resolveElementByFQN(String qName, final @NotNull Project project) {
    return resolveClassByFQN(qName, project);
  }

}
