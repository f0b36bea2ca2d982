// Stand-in for the IDE platform's SimpleClasspathElement: a library or jar on a driver's class path.
package com.intellij.util.ui.classpath;

import org.jdom.Element;

import java.io.IOException;
import java.util.List;

public interface SimpleClasspathElement {
  List<String> getClassesRootUrls();

  void serialize(Element element) throws IOException;
}
