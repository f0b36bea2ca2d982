// Stand-in for the IDE platform's SimpleClasspathElementFactory: class path elements read back from XML, one per "url" child.
package com.intellij.util.ui.classpath;

import com.intellij.openapi.project.Project;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public final class SimpleClasspathElementFactory {
  private SimpleClasspathElementFactory() {
  }

  /** One element holding the given class root URLs. */
  public static List<SimpleClasspathElement> createElements(String... urls) {
    Element element = new Element("classpath");
    for (String url : urls) element.addContent(new Element("url").setText(url));
    return createElements(null, element);
  }

  public static List<SimpleClasspathElement> createElements(Project project, Element element) {
    List<String> urls = new ArrayList<>();
    for (Object child : element.getChildren("url")) urls.add(((Element)child).getTextTrim());
    List<SimpleClasspathElement> result = new ArrayList<>();
    result.add(new SimpleClasspathElement() {
      public List<String> getClassesRootUrls() {
        return urls;
      }

      public void serialize(Element target) {
        for (String url : urls) target.addContent(new Element("url").setText(url));
      }
    });
    return result;
  }
}
