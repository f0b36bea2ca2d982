/*
 * Collects the named taskdef and typedef tags of one project into a map from tag name to
 * definition, then uses it to register DOM attributes on elements written with those names and to
 * offer those names as completion variants. Each getInstance call builds a fresh registry from the
 * project's current definitions; nothing is cached. Taskdefs are read before typedefs, so when
 * both declare the same name the taskdef wins.
 */
package com.jetbrains.php.phing.phpDependent;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.EvaluatedXmlName;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedCustomUnknownElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTagDefiningNamedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTaskdefTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTypedefTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tags that a project's taskdef and typedef elements declare. The PHP classes behind them are
 * not read, so a declared tag accepts the attributes it is written with.
 */
public final class PhingCustomElementsRegistry {
  /**
   * Insertion-ordered, so completion variants come out in declaration order, taskdefs first.
   */
  private final Map<XmlName, PhingPredefinedTagDefiningNamedElement> myDeclarations = new LinkedHashMap<>();

  private PhingCustomElementsRegistry(PhingPredefinedProject project) {
    List<PhingPredefinedTagDefiningNamedElement> definitions = new ArrayList<>(project.findTaskdefs());
    definitions.addAll(project.findTypedefs());
    for (PhingPredefinedTagDefiningNamedElement definition : definitions) {
      String name = definition.findName().getStringValue();
      // A definition without a name, such as a taskdef that only names a file, declares no tag and
      // is skipped.
      if (name != null && !name.isEmpty()) {
        // putIfAbsent keeps the first definition of a name; any later taskdef or typedef with the
        // same name is ignored.
        myDeclarations.putIfAbsent(new XmlName(name), definition);
      }
    }
  }

  public static PhingCustomElementsRegistry getInstance(PhingPredefinedProject project) {
    return new PhingCustomElementsRegistry(project);
  }

  public static Class<? extends PhingPredefinedElement> getUnknownTagClass() {
    return PhingPredefinedCustomUnknownElement.class;
  }

  public Map<XmlName, PhingPredefinedTagDefiningNamedElement> getDeclarations() {
    return myDeclarations;
  }

  public void registerCustomElements(PhingPredefinedElement element, DomExtensionsRegistrar registrar) {
    // An element whose tag no definition declares gets nothing here; for a declared tag each
    // attribute actually written on it is registered as a string, so mytask written with foo and
    // bar gains exactly foo and bar.
    if (!myDeclarations.containsKey(new XmlName(element.getXmlElementName()))) return;
    for (XmlAttribute attribute : element.getXmlTag().getAttributes()) {
      registrar.registerGenericAttributeValueChildExtension(new XmlName(attribute.getName()), String.class);
    }
  }

  /**
   * A definition may also name where its class is loaded from.
   */
  public static void registerTypeOrTaskDefiningElement(PhingPredefinedElement element, DomExtensionsRegistrar registrar) {
    // Both are registered for whatever element is passed in, with no check of its tag.
    registrar.registerGenericAttributeValueChildExtension(new XmlName("classpath"), String.class);
    registrar.registerGenericAttributeValueChildExtension(new XmlName("classpathref"), String.class);
  }

  public Set<EvaluatedXmlName> getCompletionVariantsForCustomTag(DomElement parent, boolean addTypes, boolean addTasks) {
    Set<EvaluatedXmlName> result = new LinkedHashSet<>();
    myDeclarations.forEach((name, definition) -> {
      // A taskdef name is offered when tasks are asked for, a typedef name when types are; with
      // both flags false the set is empty.
      if (addTasks && definition instanceof PhingPredefinedTaskdefTask || addTypes && definition instanceof PhingPredefinedTypedefTask) {
        result.add(EvaluatedXmlName.createEvaluatedXmlName(name, null, true));
      }
    });
    return result;
  }
}
