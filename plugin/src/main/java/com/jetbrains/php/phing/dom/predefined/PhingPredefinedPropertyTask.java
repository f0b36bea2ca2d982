package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * A property declaration: &lt;property name="..." value="..."/&gt;, or &lt;property file="..."/&gt; for the properties of a file.
 */
public interface PhingPredefinedPropertyTask extends PhingPredefinedElement {
  @Attribute("name")
  GenericAttributeValue<String> findName();

  @Attribute("value")
  GenericAttributeValue<String> findValue();

  @Attribute("file")
  GenericAttributeValue<String> findFile();
}
