/*
 * Base for diagram actions that add a member to a PHP class, built from a given text and icon with
 * no description.
 */
package com.jetbrains.php.uml.providers;

import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import javax.swing.Icon;

abstract public class CreateNewPhpMember extends DiagramCreateNewNodeElementAction<PhpClass, Runnable> {
  public CreateNewPhpMember(String text, Icon icon) {
    super(text, null, icon);
  }
}
