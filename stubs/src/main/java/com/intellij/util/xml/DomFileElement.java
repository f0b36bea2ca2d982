// Stand-in for the IDE platform's DomFileElement: the DOM view of a whole XML file.
package com.intellij.util.xml;

public interface DomFileElement<T extends DomElement> extends DomElement {
  T getRootElement();
}
