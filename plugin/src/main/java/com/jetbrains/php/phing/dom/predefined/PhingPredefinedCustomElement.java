package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.XmlName;

/**
 * A tag defined in the build file itself by taskdef or typedef.
 */
public interface PhingPredefinedCustomElement extends PhingPredefinedElement {
  default XmlName getXmlName() {
    return new XmlName(getXmlElementName());
  }
}
