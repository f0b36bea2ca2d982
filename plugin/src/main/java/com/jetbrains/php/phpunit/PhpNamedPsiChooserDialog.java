/*
 * Adapts the generic PSI chooser to named PHP elements, so each element's own name drives sorting
 * and display in the list.
 */
package com.jetbrains.php.phpunit;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class  PhpNamedPsiChooserDialog<DialogElement extends PhpNamedElement> extends PhpPsiChooserDialog<DialogElement>{
  
  public PhpNamedPsiChooserDialog(JComponent parent, String title) {
    super(parent, title);
  }

  @Override
  protected String getElementName(@NotNull DialogElement element) {
    return element.getName();
  }
}
