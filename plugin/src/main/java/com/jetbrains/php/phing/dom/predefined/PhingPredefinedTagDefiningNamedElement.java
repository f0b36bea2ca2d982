package com.jetbrains.php.phing.dom.predefined;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.php.phing.PhingBundle;

import org.jetbrains.annotations.Nullable;

/**
 * A taskdef or typedef, which declares a new tag under its name.
 */
public interface PhingPredefinedTagDefiningNamedElement extends PhingPredefinedElement {
  @Attribute("name")
  GenericAttributeValue<String> findName();

  @Attribute("classname")
  GenericAttributeValue<String> findClassname();

  /**
   * A named definition needs the class that implements the new tag.
   */
  @Nullable
  default String getErrorMessage() {
    String name = findName().getStringValue();
    if (!StringUtil.isEmpty(name) && StringUtil.isEmpty(findClassname().getStringValue())) {
      return PhingBundle.message("tag.definition.classname.missing", name);
    }
    return null;
  }
}
