// Stand-in for the IDE platform's DomElementAnnotationHolder: collects problems of DOM elements.
package com.intellij.util.xml.highlighting;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.util.xml.DomElement;

public interface DomElementAnnotationHolder {
  void createProblem(DomElement element, HighlightSeverity severity, String message);
}
