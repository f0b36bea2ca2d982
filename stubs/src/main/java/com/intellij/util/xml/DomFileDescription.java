// Stand-in for the IDE platform's DomFileDescription: which XML files a DOM model applies to.
package com.intellij.util.xml;

import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.highlighting.DomElementsAnnotator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a description's root DOM class, root tag name and reference injectors; a file matches when
 * its root tag carries that name.
 */
public class DomFileDescription<T> {
  private final Class<T> myRootElementClass;
  private final String myRootTagName;
  private final List<DomReferenceInjector> myInjectors = new ArrayList<>();

  public DomFileDescription(Class<T> rootElementClass, String rootTagName) {
    myRootElementClass = rootElementClass;
    myRootTagName = rootTagName;
  }

  protected void initializeFileDescription() {
  }

  public void registerReferenceInjector(DomReferenceInjector injector) {
    myInjectors.add(injector);
  }

  public List<DomReferenceInjector> getReferenceInjectors() {
    return myInjectors;
  }

  public Class<T> getRootElementClass() {
    return myRootElementClass;
  }

  /** A file whose root tag has the description's name. */
  public boolean isMyFile(XmlFile file, Module module) {
    XmlTag tag = file.getRootTag();
    return tag != null && myRootTagName.equals(tag.getName());
  }

  public DomElementsAnnotator createAnnotator() {
    return null;
  }
}
