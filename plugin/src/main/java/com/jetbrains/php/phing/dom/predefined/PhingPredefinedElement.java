package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.DomElement;

/**
 * Any element of a Phing build file.
 */
public interface PhingPredefinedElement extends DomElement {
  /**
   * The project element that holds this element, or this element itself when it is the project.
   */
  default PhingPredefinedProject findPhingProject() {
    return getParentOfType(PhingPredefinedProject.class, false);
  }
}
