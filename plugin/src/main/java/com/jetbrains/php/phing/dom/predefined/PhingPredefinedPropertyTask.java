package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * A property declaration: &lt;property name="..." value="..."/&gt;.
 */
public interface PhingPredefinedPropertyTask extends PhingPredefinedElement {
  @Attribute("name")
  GenericAttributeValue<String> findName();

  @Attribute("value")
  GenericAttributeValue<String> findValue();
}
