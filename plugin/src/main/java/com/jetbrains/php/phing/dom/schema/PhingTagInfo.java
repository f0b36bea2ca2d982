package com.jetbrains.php.phing.dom.schema;

import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schema entry of one tag.
 */
public final class PhingTagInfo {
  private final String myTagName;
  private final List<String> myAttributes;
  private final List<PhingSchema.Containers> myContainers;

  PhingTagInfo(String tagName, List<String> attributes, List<PhingSchema.Containers> containers) {
    myTagName = tagName;
    myAttributes = attributes;
    myContainers = containers;
  }

  public String getTagName() {
    return myTagName;
  }

  public List<PhingSchema.Containers> getContainers() {
    return myContainers;
  }

  /**
   * Registers the attributes that the schema gives the element's tag, and returns its entry; null
   * when the schema does not know the tag.
   */
  @Nullable
  public static PhingTagInfo registerChildrenExtensions(PhingPredefinedElement element, DomExtensionsRegistrar registrar,
                                                        PhingSchema schema) {
    PhingTagInfo info = schema.getTagInfo(element.getXmlElementName());
    if (info == null) return null;
    for (String attribute : info.myAttributes) {
      registrar.registerGenericAttributeValueChildExtension(new XmlName(attribute), String.class);
    }
    return info;
  }
}
