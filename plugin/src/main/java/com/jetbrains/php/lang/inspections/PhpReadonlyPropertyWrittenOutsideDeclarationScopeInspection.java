/*
 * Reports code that writes to readonly PHP properties from outside the scope that declares them,
 * for PHP 8.1 and later. The visitor first decides whether a field reference writes, then resolves
 * it strictly to fields and stays silent unless every candidate is readonly. A write through a
 * return-by-reference function is reported as a warning at once. Other writes are reported only
 * after a set-visibility exemption and a private-scope check that must hold for all candidates.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.attributes.PhpImmutablePropertyIsWrittenInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection;
import com.jetbrains.php.lang.intentions.addConstructorParameters.PhpAddConstructorParametersIntention;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReadonlyPropertyWrittenOutsideDeclarationScopeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        final PsiElement parent = fieldReference.getParent();
        final boolean returnedFromReturnByRefFunction =
          PhpParameterByRefIsNotUsedAsReferenceInspection.isReturnedFromReturnByRefFunction(fieldReference);
        // A reference counts as a write when it is assigned, bound by reference on the right of an
        // assignment, unset, or returned from a return-by-reference function.
        if (fieldReference.isWriteAccess()
            || parent instanceof final AssignmentExpression assignment && PhpWorkaroundUtil.isAssignByReference(assignment)
            || parent instanceof PhpUnset
            || returnedFromReturnByRefFunction) {
          final Collection<Field> fields = fieldReference.multiResolveStrict(Field.class);
          // An unresolved reference yields no candidates, so nothing can be proven readonly.
          if (fields.isEmpty()) {
            return;
          }

          // If any candidate is not readonly, the write may be legal, so it is not reported.
          if (ContainerUtil.exists(fields, f -> !f.isReadonly())) {
            return;
          }

          // This check runs before the set-visibility exemption, so a public-set readonly field is
          // still reported here.
          if (returnedFromReturnByRefFunction) {
            holder.registerProblem(fieldReference, PhpBundle.message("inspection.message.write.access.to.readonly.property.outside.declaration.scope.ret.by.ref"),
                                   ProblemHighlightType.WARNING);
            return;
          }

          // A public-set field that the constructor leaves uninitialized is exempt. Public-set
          // fields the constructor does initialize still go on to the scope check.
          if (ContainerUtil.exists(fields, f -> f.getModifier().isSetPublic() && !fieldIsInitializedInConstructor(f))) {
            return;
          }

          // Reports only when every candidate forbids the write from this position under private
          // write scope.
          if (ContainerUtil.all(fields, field -> PhpImmutablePropertyIsWrittenInspection.writeAccessIsNotAllowed(
            fieldReference, PhpImmutablePropertyIsWrittenInspection.PropertyWriteScope.PRIVATE, field))) {
            holder.registerProblem(fieldReference, PhpBundle.message("inspection.message.write.access.to.readonly.property.outside.declaration.scope"));
          }
        }
      }
    };
  }

  /**
   * Returns false when the field has no containing class. Otherwise it returns true unless the
   * constructor-parameter intention lists the field as uninitialized.
   */
  private static boolean fieldIsInitializedInConstructor(@NotNull Field field) {
    PhpClass clazz = field.getContainingClass();
    if (clazz == null) return false;
    Collection<Field> uninitializedFieldsInConstructor = PhpAddConstructorParametersIntention.getUninitializedFieldsInConstructor(clazz);
    return !uninitializedFieldsInConstructor.contains(field);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }
}
