/*
 * Reports assignments to a declared, non-constant field when the assigned value's type does not
 * fit the field's declared type. The visitor resolves the field reference on the left side, skips
 * doc-only properties and fields declared without a type or as mixed, then reports when null may
 * reach a non-nullable field or the type is not convertible. getMinimumSupportedLanguageLevel
 * limits the inspection to PHP 7.4 and later.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldAssignmentTypeMismatchInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        Project project = assignmentExpression.getProject();
        FieldReference fieldReference = ObjectUtils.tryCast(assignmentExpression.getVariable(), FieldReference.class);
        PhpTypedElement assignedValue = ObjectUtils.tryCast(assignmentExpression.getValue(), PhpTypedElement.class);

        // Assignments whose target is not a field reference, or whose value has no type, are
        // ignored.
        if (fieldReference == null || assignedValue == null) {
          return;
        }

        Field field = ObjectUtils.tryCast(fieldReference.resolve(), Field.class);
        if (field == null || field.isConstant() || field instanceof PhpDocProperty) {
          return;
        }
        // The declared type is used rather than an inferred one, so a field declared without a
        // type yields an empty type and is skipped below.
        PhpType fieldType = field.getDeclaredType().global(project);
        if (fieldType.isEmpty() || PhpType.MIXED.equals(fieldType)) {
          return;
        }

        PhpType assignedValueType = assignedValue.getType();
        // The null test is separate: assigning an int|null value to a non-nullable int field is
        // reported even if the convertibility check alone would pass.
        if ((!fieldType.isNullable() && PhpType.intersectsGlobal(project, assignedValueType, PhpType.NULL)) ||
            !fieldType.isConvertibleFromGlobal(project, assignedValueType)) {
          holder.registerProblem(assignmentExpression,
                                 PhpBundle.message("inspection.field.assignment.type.mismatch", fieldType, assignedValueType));
        }
      }
    };
  }

  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Typed property declarations, which this check relies on, start at PHP 7.4.
    return PhpLanguageLevel.PHP740;
  }
}
