/*
 * Quick fix that inserts a property declaration for a property name. It builds a live template for
 * a property tag with the given name and places the caret between the value quotes. It then hands
 * the template to PhingCreateTargetQuickFix.insertTemplate, which opens the file at the triggering
 * element's tag and starts the template there.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhingCreatePropertyQuickFix implements LocalQuickFix {
  @NonNls
  private static final String PROPERTY_TAG_NAME = "property";
  @NonNls
  private static final String NAME_ATTRIBUTE_NAME = "name";
  @NonNls
  private static final String VALUE_ATTRIBUTE_NAME = "value";

  @FileModifier.SafeFieldForPreview
  private final PhingPredefinedElement myElement;
  private final String myPropertyName;

  public PhingCreatePropertyQuickFix(PhingPredefinedElement element, String propertyName) {
    myElement = element;
    myPropertyName = propertyName;
  }

  @NotNull
  @Override
  public String getName() {
    return PhingBundle.message("create.property.quickfix.name", myPropertyName);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhingBundle.message("phing.inspection.group.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    TemplateManager manager = TemplateManager.getInstance(project);
    Template template = manager.createTemplate("", "");

    // Example: for the name build.dir the text is <property name="build.dir" value="|"/> followed
    // by a newline, where | marks the end variable and so the caret once the template finishes.
    template.addTextSegment("<" + PROPERTY_TAG_NAME + " " +
                            NAME_ATTRIBUTE_NAME + "=\"" + myPropertyName + "\" " +
                            VALUE_ATTRIBUTE_NAME + "=\"");
    template.addEndVariable();
    template.addTextSegment("\"/>\n");

    int offset = getPropertyTemplateOffset(myElement.getXmlTag());

    PhingCreateTargetQuickFix.insertTemplate(project, template, offset, myElement);
  }

  /**
   * The template goes in at the triggering element's tag text offset. That places the new property
   * ahead of the element, and the template's trailing newline keeps the two on separate lines.
   */
  private static int getPropertyTemplateOffset(XmlTag xmlTag) {
    return xmlTag.getTextOffset();
  }
}
