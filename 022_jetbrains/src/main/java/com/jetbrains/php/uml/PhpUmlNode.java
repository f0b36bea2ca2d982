/*
 * Wraps a PHP class as a diagram node for the given provider, and shows only the class name as the
 * node's tooltip.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.PsiDiagramNode;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public class PhpUmlNode extends PsiDiagramNode<PhpClass> {

  public PhpUmlNode(PhpClass phpClass, DiagramProvider<PhpClass> provider) {
    super(phpClass, provider);
  }

  @Override
  public String getTooltip() {
    return getElement().getName();
  }
}
