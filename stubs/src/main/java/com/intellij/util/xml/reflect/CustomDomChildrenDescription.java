// Stand-in for the IDE platform's CustomDomChildrenDescription: children whose tag names are not known in advance.
package com.intellij.util.xml.reflect;

import com.intellij.pom.PomTarget;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.EvaluatedXmlName;

import java.util.Set;

public interface CustomDomChildrenDescription {
  abstract class TagNameDescriptor {
    public abstract Set<EvaluatedXmlName> getCompletionVariants(DomElement parent);

    public PomTarget findDeclaration(DomElement parent, EvaluatedXmlName name) {
      return null;
    }

    public PomTarget findDeclaration(DomElement child) {
      return null;
    }
  }
}
