// Stand-in for the IDE platform's EvaluatedXmlName: an XML name with its namespace resolved.
package com.intellij.util.xml;

public interface EvaluatedXmlName {
  XmlName getXmlName();

  static EvaluatedXmlName createEvaluatedXmlName(XmlName xmlName, String namespace, boolean equivalenceAllowed) {
    return () -> xmlName;
  }
}
