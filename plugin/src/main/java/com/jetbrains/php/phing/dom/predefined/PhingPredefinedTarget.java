package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.php.phing.dom.PhingBooleanConverter;

/**
 * A target element: &lt;target name="..." description="..." hidden="..."&gt;.
 */
public interface PhingPredefinedTarget extends PhingPredefinedElement {
  @Attribute("name")
  GenericAttributeValue<String> findName();

  @Attribute("description")
  GenericAttributeValue<String> findDescription();

  @Attribute("hidden")
  @Convert(PhingBooleanConverter.class)
  GenericAttributeValue<Boolean> findHidden();
}
