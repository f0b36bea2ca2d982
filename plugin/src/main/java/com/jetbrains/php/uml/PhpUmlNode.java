/*
 * Diagram node wrapping one PHP class, shown under that class's name.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.PsiDiagramNode;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public class PhpUmlNode extends PsiDiagramNode<PhpClass> {
  public PhpUmlNode(PhpClass phpClass, DiagramProvider<PhpClass> provider) {
    super(phpClass, provider);
  }
  
  public String getName() {
    return getElement().getName();
  }
}
