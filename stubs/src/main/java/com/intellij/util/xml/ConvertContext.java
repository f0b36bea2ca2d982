// Stand-in for the IDE platform's ConvertContext: where a DOM value is being converted.
package com.intellij.util.xml;

public abstract class ConvertContext {
  public abstract DomElement getInvocationElement();
}
