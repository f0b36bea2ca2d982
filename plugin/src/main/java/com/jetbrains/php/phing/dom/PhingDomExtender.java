/*
 * Adds dynamic children and attributes to Phing DOM elements beyond their static model. For each
 * tag-backed element inside a Phing project, children from the schema are registered first. Then,
 * depending on the kind of element, more is added: unknown-tag children for containers of tasks or
 * types, attributes and children for custom elements, and registry extensions for taskdef and
 * typedef elements. The nested descriptor supplies completion names and declaration targets for
 * those custom tags. It looks them up in the project's PhingCustomElementsRegistry.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.pom.PomTarget;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.EvaluatedXmlName;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.CustomDomChildrenDescription;
import com.intellij.util.xml.reflect.DomExtender;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedCustomElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedCustomUnknownElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTagDefiningNamedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTaskdefTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTypedefTask;
import com.jetbrains.php.phing.dom.schema.PhingSchema;
import com.jetbrains.php.phing.dom.schema.PhingSchemaService;
import com.jetbrains.php.phing.dom.schema.PhingTagInfo;
import com.jetbrains.php.phing.phpDependent.PhingCustomElementsRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhingDomExtender extends DomExtender<PhingPredefinedElement> {

  @Override
  public void registerExtensions(@NotNull PhingPredefinedElement phingElement, @NotNull DomExtensionsRegistrar registrar) {
    XmlElement xmlElement = phingElement.getXmlElement();
    // Only elements backed by an XML tag can be extended; anything else gets no extensions.
    if (!(xmlElement instanceof XmlTag)) return;

    //TODO: optimize, add filtering
    PhingPredefinedProject phingDomProject = phingElement.findPhingProject();
    // Elements outside a project get nothing, because the custom element registries are looked up
    // per project.
    if (phingDomProject == null) return;

    PhingSchemaService schemaService = PhingSchemaService.getInstance(xmlElement.getProject());
    PhingSchema schema = schemaService.getSchema();
    // This registers the schema children and returns the tag's info, or null when the schema has
    // none; null means the element is not treated as a container.
    PhingTagInfo info = PhingTagInfo.registerChildrenExtensions(phingElement, registrar, schema);
    boolean isContainer = info != null;
    if (isContainer) {
      List<PhingSchema.Containers> containers = info.getContainers();
      // Only containers that accept tasks or types count, so a tag whose containers include
      // neither is not a container here.
      isContainer = containers.contains(PhingSchema.Containers.TASKS) || containers.contains(PhingSchema.Containers.TYPES);
    }
    boolean isCustom = phingElement instanceof PhingPredefinedCustomElement;
    boolean isDefiningElement = phingElement instanceof PhingPredefinedTaskdefTask || phingElement instanceof PhingPredefinedTypedefTask; //todo: restrict via extends by annotation
    // An element that is neither a container, a custom element nor a defining element needs no
    // dynamic children.
    if (!isContainer && !isCustom && !isDefiningElement) {
      return;
    }

    if (isContainer) {
      // Unknown child tags of a container map to the registry's unknown-tag class, and the
      // descriptor is told whether to offer types, tasks or both.
      registrar.registerCustomChildrenExtension(PhingCustomElementsRegistry.getUnknownTagClass(),
                                                new MyTagNameDescriptor(info.getContainers()));
    }
    if (isCustom) {
      if (phingElement instanceof PhingPredefinedCustomUnknownElement) {
        // For an unknown custom element, each attribute it actually carries is registered as a
        // String attribute, and its children become more unknown elements, so any nested tree is
        // accepted; the return skips the defining-element step.
        for (XmlAttribute xmlAttribute : phingElement.getXmlTag().getAttributes()) {
          registrar.registerGenericAttributeValueChildExtension(new XmlName(xmlAttribute.getName()), String.class);
        }
        registrar.registerCustomChildrenExtension(PhingPredefinedCustomUnknownElement.class);
        return;
      }
      else {
        // Known custom elements take their attributes and children from the registry of their own
        // project.
        PhingCustomElementsRegistry registry = PhingCustomElementsRegistry.getInstance(phingElement.findPhingProject());
        registry.registerCustomElements(phingElement, registrar);
      }
    }
    if (isDefiningElement) {
      // Taskdef and typedef elements register what they define; this also runs for a known custom
      // element that is one of them.
      PhingCustomElementsRegistry.registerTypeOrTaskDefiningElement(phingElement, registrar);
    }
  }

  private final static class MyTagNameDescriptor extends CustomDomChildrenDescription.TagNameDescriptor {
    /**
     * Both flags are fixed at construction from the container list and limit which custom names
     * completion offers.
     */
    private final boolean myAddTypes;
    private final boolean myAddTasks;

    private MyTagNameDescriptor(final List<PhingSchema.Containers> containers) {
      myAddTypes = containers.contains(PhingSchema.Containers.TYPES);
      myAddTasks = containers.contains(PhingSchema.Containers.TASKS);
    }

    @Override
    public Set<EvaluatedXmlName> getCompletionVariants(@NotNull DomElement parent) {
      // False lets the parent itself be the project; completion outside any project offers
      // nothing.
      PhingPredefinedProject project = parent.getParentOfType(PhingPredefinedProject.class, false);
      if (project == null) return Collections.emptySet();
      PhingCustomElementsRegistry registry = PhingCustomElementsRegistry.getInstance(project);
      // The registry builds the variants for this parent, restricted to types, tasks or both by
      // the flags.
      return registry.getCompletionVariantsForCustomTag(parent, myAddTypes, myAddTasks);
    }

    @Override
    public PomTarget findDeclaration(final DomElement parent, @NotNull EvaluatedXmlName name) {
      PhingPredefinedProject project = parent.getParentOfType(PhingPredefinedProject.class, false);
      if (project == null) return null;
      return findDeclaration(project, name.getXmlName());
    }

    @Override
    public PomTarget findDeclaration(@NotNull final DomElement child) {
      // Only custom elements have a declaring taskdef or typedef, so other children have no
      // target.
      if (!(child instanceof PhingPredefinedCustomElement)) {
        return null;
      }
      PhingPredefinedProject parent = child.getParentOfType(PhingPredefinedProject.class, false);
      if (parent == null) return null;
      return findDeclaration(parent, ((PhingPredefinedCustomElement)child).getXmlName());
    }

    @Nullable
    private static PomTarget findDeclaration(final PhingPredefinedProject project, XmlName xmlName) {
      PhingCustomElementsRegistry registry = PhingCustomElementsRegistry.getInstance(project);
      // Declarations are keyed by the tag's XmlName; a name that nothing defined yields null.
      final PhingPredefinedTagDefiningNamedElement declarationDomElement = registry.getDeclarations().get(xmlName);
      if (declarationDomElement == null) {
        return null;
      }

      // A taskdef without a name attribute points at its file value as the declaration; every
      // other declaration points at its name attribute.
      if (((declarationDomElement instanceof PhingPredefinedTaskdefTask)) && (declarationDomElement.findName().getXmlAttribute() == null)) {
        return PhingUtils.getDomTarget(declarationDomElement, ((PhingPredefinedTaskdefTask)declarationDomElement).findFile());
      }
      return PhingUtils.getDomTarget(declarationDomElement, declarationDomElement.findName());
    }
  }
}
