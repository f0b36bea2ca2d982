/*
 * A quick fix that changes a property's declared type to an inferred type. It applies the change
 * across the property's hierarchy so that overriding and overridden declarations stay consistent.
 * It collects the target field plus its super and overriding fields, checks that every one can be
 * edited, and then updates them all. If any one fails the check, it updates none of them and, only
 * when run interactively, shows the error.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddInferredTypeAsPropertyTypeQuickFix extends PhpQuickFixBase {
  private final PhpType myInferredType;
  /**
   * The type text is used only in the fix name; the PhpType is what gets written.
   */
  private final String myTypeStr;
  /**
   * When true, a validation failure is shown to the user as a hint; otherwise it is silently
   * ignored.
   */
  private final boolean myIsOnTheFly;

  public PhpAddInferredTypeAsPropertyTypeQuickFix(@NotNull PhpType type, @NotNull String typeStr, boolean isOnTheFly) {
    super();
    myTypeStr = typeStr;
    myInferredType = type;
    myIsOnTheFly = isOnTheFly;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getName() {
    return PhpBundle.message("quickfix.change.field.type.add.inferred.type.name", myTypeStr);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("quickfix.change.field.type.add.inferred.type.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Field field = PhpChangeFieldTypeToMatchSuperQuickFix.getTargetField(descriptor.getStartElement());
    if (field != null) {
      // If the field already declares the inferred type, nothing is done.
      if (field.getDeclaredType().equals(myInferredType)) {
        return;
      }
      List<Field> fieldsInHierarchy = new SmartList<>();
      fieldsInHierarchy.add(field);
      // A private field cannot be overridden or override anything, so only that one field is
      // changed.
      if (!field.getModifier().isPrivate()) {
        PhpClassHierarchyUtils.processOverridingFields(field, (f, hierarchyClass, currentClass) -> {
          fieldsInHierarchy.add(f);
          return true;
        });
        PhpClassHierarchyUtils.processSuperFields(field, (f, hierarchyClass, currentClass) -> {
          fieldsInHierarchy.add(f);
          return true;
        });
      }

      // The check covers the whole list first, so a single read-only or non-project field blocks
      // the update of every field.
      String error = validateElementsChange(fieldsInHierarchy);
      if (error == null) {
        fieldsInHierarchy.forEach(f -> f.updateType(myInferredType));
      }
      else if (myIsOnTheFly) {
        showErrorMessage(project, error, field);
      }
    }
  }

  @Nullable
  @NlsContexts.HintText
  private static String validateElementsChange(@NotNull List<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      if (!element.isWritable()) {
        return PhpBundle.message("quickfix.change.field.type.add.inferred.type.error.read.only", element.getContainingFile().getName());
      }
      if (!element.getManager().isInProject(element)) {
        return PhpBundle.message("quickfix.change.field.type.add.inferred.type.error.non.project", element.getContainingFile().getName());
      }
    }
    return null;
  }
}
