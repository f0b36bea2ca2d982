// Stand-in for the IDE platform's BasicDomElementsInspection: reports unresolved and invalid DOM values (here: nothing).
package com.intellij.util.xml.highlighting;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.util.xml.DomElement;

public abstract class BasicDomElementsInspection<T extends DomElement> extends LocalInspectionTool {
  private final Class<? extends T> myDomClass;

  protected BasicDomElementsInspection(Class<? extends T> domClass) {
    myDomClass = domClass;
  }

  public Class<? extends T> getDomClass() {
    return myDomClass;
  }

  public abstract String getGroupDisplayName();

  public abstract String getShortName();
}
