/*
 * Reports class properties that have no declared type and, where it can work one out, offers a
 * quick fix that adds it. For each untyped field, the visitor takes the field's inferred type. If
 * that type is empty or only null, it uses the type of the field's single getter instead. The
 * chosen type goes to getSuitableTypeForFieldTypeDeclaration, which folds in the default value's
 * type through composeType. composeType rejects any candidate that has a member the NOT_APPLICABLE
 * predicate rules out, and rewrites true, false and plural types. A warning without a fix appears
 * only when neither the field nor a getter gives a usable type.
 */
package com.jetbrains.php.lang.inspections.type;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpAddInferredTypeAsPropertyTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMissingFieldTypeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        // Constants, PHPDoc-declared properties and fields that already have a type are not
        // checked.
        if (field.isConstant() || field instanceof PhpDocProperty || field.getTypeDeclaration() != null) {
          return;
        }
        PsiElement nameIdentifier = field.getNameIdentifier();
        if (nameIdentifier == null) return;
        Project project = field.getProject();
        // The type is made global before filtering, so the later steps and comparisons work on the
        // project-wide form.
        PhpType fieldType = field.getType().global(project);
        // filterNull drops null, so a field inferred only as null (for example one initialised
        // with null) counts as having no type and falls back to the getter.
        if (fieldType.filterNull().isEmpty()) {
          PhpType typeFromGetter = getTypeFromGetter(project, field);
          // A getter of null alone or declared void says nothing about the field, so it counts as no type at all.
          if (typeFromGetter.filterNull().isEmpty() || typeFromGetter.equals(PhpType.VOID)) {
            holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.field.type"));
            return;
          }
          fieldType = typeFromGetter;
        }
        PhpType inferredType = getSuitableTypeForFieldTypeDeclaration(project, field, fieldType);
        // An empty result means the type cannot be written as a declaration, so nothing is
        // reported, not even the plain warning.
        if (!inferredType.isEmpty()) {
          String typeStr = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, inferredType, field);
          // Without a declaration string the fix could not write anything, so the field is skipped
          // silently.
          if (typeStr == null) return;
          holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.field.type"),
                                 new PhpAddInferredTypeAsPropertyTypeQuickFix(inferredType, typeStr, isOnTheFly));
        }
      }
    };
  }

  /** Whether a parent class already declares a property of this name, which the field redeclares. */
  public static boolean overridesFieldOfParentClass(@NotNull Field field) {
    PhpClass containingClass = field.getContainingClass();
    PhpClass parent = containingClass == null ? null : containingClass.getSuperClass();
    return parent != null && parent.findFieldByName(field.getName(), false) != null;
  }

  private static @NotNull PhpType getTypeFromGetter(@NotNull Project project, @NotNull Field field) {
    PhpClass clazz = field.getContainingClass();
    if (clazz == null) return PhpType.EMPTY;
    // Exactly one getter is accepted; none or several return EMPTY, which the caller treats as no
    // type.
    Method[] getters = new PhpAccessorsGenerator(clazz, field).findGetters();
    if (getters.length != 1) return PhpType.EMPTY;
    return getters[0].getType().global(project);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Typed properties exist only from PHP 7.4, so the inspection is off for lower levels.
    return PhpLanguageLevel.PHP740;
  }

  private static @NotNull PhpType getSuitableTypeForFieldTypeDeclaration(@NotNull Project project,
                                                                         @NotNull Field field,
                                                                         @NotNull PhpType fieldType) {
    // A default value that is not a typed element contributes an empty type.
    PhpTypedElement defaultValue = ObjectUtils.tryCast(field.getDefaultValue(), PhpTypedElement.class);
    PhpType defaultValueType = defaultValue != null ? defaultValue.getType().global(project) : PhpType.EMPTY;
    PhpType composedType = composeType(project, fieldType, defaultValueType);
    // Without union types only one non-null type can be declared: int plus null passes the size
    // check, while int|string gives size 2 and is rejected.
    if (composedType.filterNull().size() == 1 || PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
      // The composed type is kept only if the annotator's compatibility check accepts it against
      // the default value's type.
      return PhpAnnotatorVisitor.isPropertyDefaultValueTypeCompatible(composedType, defaultValueType) ? composedType : PhpType.EMPTY;
    }
    return PhpType.EMPTY;
  }

  public static @NotNull PhpType composeType(@NotNull Project project,
                                             @NotNull PhpType inferredType,
                                             @NotNull PhpType defaultValueType) {
    PhpType filteredType = inferredType.filterOut(NOT_APPLICABLE_TYPE_IN_FIELD_DECLARATION);
    // One inapplicable member rejects the whole type: int|mixed filters to int, sizes 1 and 2
    // differ, so EMPTY is returned.
    if (filteredType.size() != inferredType.size()) {
      return PhpType.EMPTY;
    }
    PhpType composedType = new PhpType();
    // false becomes bool when union types are unsupported, or when false is the only non-null
    // member; with union types, int|false keeps false, while false|null turns into bool.
    boolean convertFalseToBool = !PhpLanguageFeature.UNION_TYPES.isSupported(project) || filteredType.filterNull().equals(PhpType.FALSE);
    for (String t : filteredType.getTypes()) {
      // Because && binds tighter than ||, true always maps to bool and false only when the flag is
      // set.
      if (t.equalsIgnoreCase("\\false") && convertFalseToBool || t.equalsIgnoreCase("\\true")) {
        composedType.add(PhpType.BOOLEAN);
      }
      else if (PhpType.isPluralType(t)) {
        composedType.add(PhpType.ARRAY);
      }
      else {
        composedType.add(t);
      }
    }
    // A nullable default adds null, so a field with a null default gets a nullable type.
    if (defaultValueType.isNullable()) {
      composedType.add(PhpType.NULL);
    }
    return composedType;
  }

  /**
   * Matches the types that cannot appear in a property declaration: mixed, anonymous classes,
   * special class names, callable, resource and void.
   */
  private static final Predicate<String> NOT_APPLICABLE_TYPE_IN_FIELD_DECLARATION = Predicates.or(
    t -> PhpType.isMixedType(t),
    t -> PhpType.isAnonymousClass(t),
    PhpLangUtil::isClassNameSpecial,
    t -> PhpType.isCallableType(t),
    t -> "\\resource".equalsIgnoreCase(t),
    t -> "\\void".equalsIgnoreCase(t)
  );
}
