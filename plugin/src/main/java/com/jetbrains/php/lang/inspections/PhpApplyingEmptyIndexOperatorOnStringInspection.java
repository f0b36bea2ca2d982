/*
 * Reports an empty index operator, as in `$s[]`, applied to a value whose type is a string, and
 * offers fixes for it. The visitor looks only at the outermost access of a chain and ignores
 * non-empty indexes. It walks down nested accesses to the base value with getTypedValue. That
 * value's inferred global type must include string, and its real type must be exactly string: the
 * declared type for a field, the dataflow type at that point for a variable. The removal fix
 * replaces the whole access with the base value. The concatenation fix, offered only inside an
 * assignment that is not already `.=`, rewrites that assignment as `base .= value`.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.inspections.type.PhpCastIsUnnecessaryInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpApplyingEmptyIndexOperatorOnStringInspection extends PhpInspection {

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // The inspection runs only from PHP 7.1 upward.
    return PhpLanguageLevel.PHP710;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        // In `$s[][]` the inner access is the outer one's child, so only the outer access is
        // examined and a chain is reported once.
        if (expression.getParent() instanceof ArrayAccessExpression) {
          return;
        }

        // An index with a value is not empty; a missing index, or one without a value, counts as
        // empty and goes on.
        if (expression.getIndex() != null && expression.getIndex().getValue() != null) {
          return;
        }

        PhpTypedElement typedValue = getTypedValue(expression);

        if (typedValue == null) {
          return;
        }

        // A cheap first filter: if string is not among the value's possible types, the dataflow
        // inference below is skipped.
        if (!PhpType.intersects(PhpType.STRING, typedValue.getGlobalType())) {
          return;
        }

        // The real type must be exactly string; a value typed string|array passes the check above
        // but fails this one.
        PhpType type = getRealType(typedValue).global(expression.getProject());

        if (!PhpType.STRING.equals(type)) {
          return;
        }

        Collection<LocalQuickFix> quickFixes = new ArrayList<>();

        quickFixes.add(RemoveEmptyIndexOperatorQuickFix.INSTANCE);

        if (isPossibleToReplaceWithConcatenation(expression)) {
          quickFixes.add(ReplaceWithConcatenationQuickFix.INSTANCE);
        }

        holder.registerProblem(
          expression,
          PhpBundle.message("inspection.php.empty.index.operator.not.supported.for.strings"),
          quickFixes.toArray(LocalQuickFix.EMPTY_ARRAY)
        );
      }
    };
  }

  /**
   * Looks for the nearest enclosing assignment, not only a direct parent: `$s[] = 'x'` gives true,
   * `$s[] .= 'x'` gives false, and an access outside any assignment gives false.
   */
  private static boolean isPossibleToReplaceWithConcatenation(@NotNull ArrayAccessExpression expression) {
    AssignmentExpression assignmentExpression = PsiTreeUtil.getParentOfType(expression, AssignmentExpression.class);

    if (assignmentExpression == null) {
      return false;
    }

    SelfAssignmentExpression selfAssignmentExpression = ObjectUtils.tryCast(assignmentExpression, SelfAssignmentExpression.class);

    if (selfAssignmentExpression != null) {
      return !PhpPsiUtil.isOfType(selfAssignmentExpression.getOperation(), PhpTokenTypes.opCONCAT_ASGN);
    }

    return true;
  }

  /**
   * Recurses through nested accesses to the base, so `$s[][]` yields `$s`; gives null if the base
   * is not a typed element. Both quick fixes also use it.
   */
  static @Nullable PhpTypedElement getTypedValue(@NotNull ArrayAccessExpression arrayAccessExpression) {
    PhpPsiElement value = arrayAccessExpression.getValue_2();

    if (value instanceof ArrayAccessExpression) {
      return getTypedValue((ArrayAccessExpression)value);
    }

    return ObjectUtils.tryCast(value, PhpTypedElement.class);
  }

  /**
   * Parameters without a real type and elements that are neither field references nor variables
   * give EMPTY, which then fails the string equality check in the visitor.
   */
  private static @NotNull PhpType getRealType(@NotNull PhpTypedElement element) {
    if (PhpCastIsUnnecessaryInspection.parameterWithoutRealType(element)) {
      return PhpType.EMPTY;
    }

    if (element instanceof FieldReference) {
      return getFieldDeclaredType((FieldReference)element);
    }

    Variable variable = ObjectUtils.tryCast(element, Variable.class);

    if (variable == null) {
      return PhpType.EMPTY;
    }

    // The access instruction pins the inference to the variable's state at this point in control
    // flow rather than its type over the whole scope.
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);

    return PhpVariableInferredTypeAnalyzerProcessor
      .inferTypeDfaBasedTypeStateAware(variable, variable.getName(), scopeHolder, instruction);
  }

  private static PhpType getFieldDeclaredType(@NotNull FieldReference fieldReference) {
    Field field = ObjectUtils.tryCast(fieldReference.resolve(), Field.class);

    // An unresolved field reference gives EMPTY.
    return field == null ? PhpType.EMPTY : field.getDeclaredType().global(fieldReference.getProject());
  }

  public static class RemoveEmptyIndexOperatorQuickFix extends PhpQuickFixBase {
    public static final RemoveEmptyIndexOperatorQuickFix INSTANCE = new RemoveEmptyIndexOperatorQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.empty.index.operator");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // This is the array access registered by the visitor.
      ArrayAccessExpression element = ObjectUtils.tryCast(descriptor.getPsiElement(), ArrayAccessExpression.class);

      if (element == null) {
        return;
      }

      PhpTypedElement typedValue = getTypedValue(element);

      if (typedValue != null) {
        // The whole access chain is replaced by the base value, so `$s[] = 'x'` becomes `$s =
        // 'x'`.
        element.replace(typedValue.copy());
      }
    }
  }

  public static class ReplaceWithConcatenationQuickFix extends PhpQuickFixBase {
    public static final ReplaceWithConcatenationQuickFix INSTANCE = new ReplaceWithConcatenationQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.concatenation");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      ArrayAccessExpression element = ObjectUtils.tryCast(descriptor.getPsiElement(), ArrayAccessExpression.class);

      if (element == null) {
        return;
      }

      AssignmentExpression assignmentExpression = PsiTreeUtil.getParentOfType(element, AssignmentExpression.class);

      // The right-hand side is needed to build the new text.
      if (assignmentExpression == null || assignmentExpression.getValue() == null) {
        return;
      }

      // "$a" is a placeholder; its variable is replaced by the indexed string below
      SelfAssignmentExpression newExpression = PhpPsiElementFactory.createFirstFromText(
        project,
        SelfAssignmentExpression.class,
        String.format("$a .= %s", assignmentExpression.getValue().getText())
      );

      // Parsing "$a .= value" must produce a self-assignment with a variable for the swap below.
      assert newExpression != null && newExpression.getVariable() != null;

      PhpTypedElement typedValue = getTypedValue(element);

      if (typedValue == null) {
        return;
      }

      // For `$s[] = 'x'` this gives `$s .= 'x'`.
      newExpression.getVariable().replace(typedValue);

      // The whole assignment is replaced, not just the access, because its operator changes.
      assignmentExpression.replace(newExpression);
    }
  }
}
