// Stand-in for the IDE platform's XmlName: a tag or attribute name with its namespace key.
package com.intellij.util.xml;

import java.util.Objects;

/**
 * Equality compares local name and namespace key, while the hash and text use the local name
 * alone.
 */
public class XmlName {
  private final String myLocalName;
  private final String myNamespaceKey;

  public XmlName(String localName) {
    this(localName, null);
  }

  public XmlName(String localName, String namespaceKey) {
    myLocalName = localName;
    myNamespaceKey = namespaceKey;
  }

  public String getLocalName() {
    return myLocalName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof XmlName && myLocalName.equals(((XmlName)o).myLocalName) && Objects.equals(myNamespaceKey, ((XmlName)o).myNamespaceKey);
  }

  @Override
  public int hashCode() {
    return myLocalName.hashCode();
  }

  @Override
  public String toString() {
    return myLocalName;
  }
}
