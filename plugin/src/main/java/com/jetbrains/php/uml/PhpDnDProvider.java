/*
 * Lets PHP files be dropped onto a diagram. isAcceptedForDnD admits only PhpFile sources, and
 * wrapToModelObject turns such a file into the PhpClass elements found anywhere in its PSI tree.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.extras.providers.DiagramDnDProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

public class PhpDnDProvider implements DiagramDnDProvider<PhpClass> {
  public boolean isAcceptedForDnD(Object source, Project project) {
    return source instanceof PhpFile;
  }

  public PhpClass[] wrapToModelObject(Object source, Project project) {
    if (source instanceof PhpFile) {
      // Collects classes at any depth of the tree, so a file with no classes yields an empty array
      // rather than null.
      Collection<PhpClass> classes = PsiTreeUtil.collectElementsOfType((PhpFile)source, PhpClass.class);
      return classes.toArray(new PhpClass[classes.size()]);
    }
    return null;
  }
}
