// Stand-in for the IDE platform's DomExtensionsRegistrar: where a DomExtender declares extra children.
package com.intellij.util.xml.reflect;

import com.intellij.util.xml.XmlName;

public interface DomExtensionsRegistrar {
  void registerGenericAttributeValueChildExtension(XmlName name, Class<?> valueClass);

  void registerCustomChildrenExtension(Class<?> elementClass);

  void registerCustomChildrenExtension(Class<?> elementClass, CustomDomChildrenDescription.TagNameDescriptor descriptor);
}
