package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * Reports the doc tags that PhpAnnotationToAttributeInspection can turn into attributes: a tag whose
 * name (after its namespace) is an attribute of the framework, with a quick fix that writes the
 * attribute. `@ORM\column` gives the attribute name `Column` in namespace `ORM`.
 */
class AnnotationVisitor extends PhpElementVisitor {
  private final PhpAnnotationToAttributeInspection myInspection;
  private final ProblemsHolder myHolder;

  AnnotationVisitor(@NotNull PhpAnnotationToAttributeInspection inspection, @NotNull ProblemsHolder holder) {
    myInspection = inspection;
    myHolder = holder;
  }

  @Override
  public void visitPhpDocTag(PhpDocTag tag) {
    Project project = myHolder.getProject();
    if (!myInspection.checkToolVersion(project) || tag.getName().isEmpty()) return;
    String name = StringUtil.trimStart(tag.getName(), "@");
    String attributeName = StringUtil.capitalize(name.substring(name.lastIndexOf('\\') + 1));
    String namespace = name.lastIndexOf('\\') < 0 ? "" : name.substring(0, name.lastIndexOf('\\'));
    if (myInspection.isAttributeDeprecated(attributeName)) return;
    String fqn = myInspection.getAttributeFqn(attributeName);
    // a qualified tag counts only when its namespace is the attribute's or the alias of it
    if (!namespace.isEmpty() && !fqn.contains(namespace) && !myInspection.getAlias(attributeName).equals(namespace)) return;

    String attributeText = myInspection.createAttributeText(tag, attributeName);
    if (attributeText == null) return;
    PhpAttributesList attributesList;
    try {
      attributesList = PhpPsiElementFactory.createAttributesList(project, fqn + attributeText);
    }
    catch (AssertionError e) {
      // text the parser does not take as an attribute is no candidate
      return;
    }
    String replacement = myInspection.replaceWithClassString(attributesList);
    ProblemHighlightType type = myInspection.getProblemHighlightType(project, tag.getContainingFile().getVirtualFile());
    myHolder.registerProblem(tag, myInspection.getProblemDescription(type), type, myInspection.getHighlightedRange(tag),
                             new PhpAnnotationToAttributeInspection.PhpReplaceAnnotationWithAttributeQuickFix(
                               replacement != null ? replacement : fqn + attributeText));
  }
}
