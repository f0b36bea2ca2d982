/*
 * Quick fix that inserts a given attribute text on a PHP function and imports the attribute's
 * class. applyFix finds the function around the problem's start element and passes it to
 * addAttribute, which is public and static and accepts any attribute owner. addAttribute parses
 * the text into an attribute list and inserts it ahead of the owner's existing children.
 * importClassReference then replaces the first attribute's class reference with the name returned
 * by the import step.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddAttributeQuickFixBase implements LocalQuickFix {
  /**
   * Attribute source text that is parsed into the inserted list; its short name also labels the
   * fix family.
   */
  private final String myAttributeText;

  public PhpAddAttributeQuickFixBase(String attributeText) {
    myAttributeText = attributeText;
  }

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.add.attribute", PhpLangUtil.toShortName(myAttributeText));
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // If the start element has no enclosing function, this is null and addAttribute leaves the
    // file unchanged.
    Function function = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Function.class);
    addAttribute(function, myAttributeText);
  }

  public static void addAttribute(@Nullable PhpAttributesOwner attributeOwner, @NotNull String attributeText) {
    if (attributeOwner == null) {
      return;
    }
    PhpAttributesList attributesList = PhpPsiElementFactory.createAttributesList(attributeOwner.getProject(), attributeText);
    // Inserting before the first child puts the attribute ahead of everything else in the owner.
    // The returned element, not the created list, is the one now in the tree, so it is the one
    // passed on for import.
    PhpAttributesList addedAttribute = (PhpAttributesList)attributeOwner.addBefore(attributesList, attributeOwner.getFirstChild());
    importClassReference(attributeOwner.getProject(), addedAttribute);
  }

  private static void importClassReference(@NotNull Project project, PhpAttributesList attribute) {
    // Only the first attribute in the list is imported, and the assert requires that it has a
    // class reference.
    ClassReference attributeReference = ContainerUtil.getFirstItem(attribute.getAttributes()).getClassReference();
    assert attributeReference != null;
    // The reference's current text is handed to the import step, and the name it returns replaces
    // the reference.
    String qualifiedName = PhpMoveMemberProcessor.importClassAndGetName(attributeReference, Collections.emptyList(), attributeReference.getText());
    attributeReference.replace(PhpPsiElementFactory.createClassReference(project, qualifiedName));
  }
}
