// Stand-in for the IDE platform's GenericDomValue: a DOM element with a converted value.
package com.intellij.util.xml;

public interface GenericDomValue<T> extends DomElement {
  T getValue();

  String getStringValue();
}
