/*
 * Adds a missing field declaration to the class that a member reference resolves to. applyFix
 * climbs from the flagged element to its MemberReference, makes the field static when the
 * reference is static, and resolves the target class with the inherited resolveClass.
 * addFieldToClass then shows an error dialog and stops when the class's file is outside the
 * project. Otherwise it parses the field from a throwaway class snippet, inserts it and opens the
 * file.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpAddFieldDeclarationQuickFix extends PhpQuickFixBase {
  /**
   * Shared stateless instance; the constructor is protected so subclasses can still be created.
   */
  public final static PhpAddFieldDeclarationQuickFix INSTANCE = new PhpAddFieldDeclarationQuickFix();

  protected PhpAddFieldDeclarationQuickFix() {
  }


  @Override
  @NotNull
  public String getName() {
    return "Add field";
  }

  @NotNull
  public String getFamilyName() {
    return "create";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // Passing false lets the flagged element itself count as the MemberReference.
    MemberReference elementParent = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (elementParent == null) {
      return;
    }
    boolean staticRef = elementParent.getReferenceType().isStatic();

    PhpClass phpClass = resolveClass(elementParent, true);

    if (phpClass != null) {
      // The flagged element's text becomes the field name; addFieldToClass adds a '$' when it is
      // missing.
      String fieldName = element.getText();
      addFieldToClass(project, phpClass, fieldName, staticRef);
    }
  }

  protected static void addFieldToClass(Project project, PhpClass phpClass, String fieldName, boolean staticRef) {
    if(!ModuleUtilCore.projectContainsFile(project, phpClass.getContainingFile().getVirtualFile(), false)) {
        Messages.showErrorDialog(
                project,
                "The original class " + phpClass.getName() + " does not belong to the project\nand can not be modified.",
                "Quick Fix Error"
        );
        return;
    }

    // For example, "foo" non-static gives "class c { public $foo;}", and "$foo" static gives
    // "class c { static $foo;}".
    Field field = PhpPsiElementFactory.createFromText(phpClass.getProject(), Field.class, "class c { " +
            (staticRef ? "static " : "public ") + (fieldName.startsWith("$") ? fieldName : "$" + fieldName) + ";}");
    if (field != null) {
      // The Field's parent is inserted rather than the Field, so the modifier list goes into the
      // class too.
      PsiElement inserted = PhpCodeEditUtil.insertClassMember(phpClass, field.getParent());
      PhpCodeUtil.openRelatedFile(project, inserted);
    }
  }
}
