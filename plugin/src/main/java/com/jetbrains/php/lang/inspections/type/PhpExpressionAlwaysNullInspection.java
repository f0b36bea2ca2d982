/*
 * Reports expressions whose type resolves to exactly null, both as return values and as receivers
 * of method and field accesses. check drops calls, member references, assignments and constant
 * references, then needs alwaysNull to hold and isAmbiguousVariable to fail. A variable is
 * ambiguous when control flow shows it is used by reference, or when a declaration comes through a
 * use list, a null-default parameter, a static statement, a field read or a '??' with an untyped
 * left operand. Reported expressions get a replace-with-null quick fix unless they are the
 * receiver of a member access.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpExpressionAlwaysNullInspection extends PhpInspection {

  /**
   * Shared array holding the single stateless quick fix, reused for every report.
   */
  private static final LocalQuickFix[] FIXES = {PhpReplaceWithNullQuickFix.INSTANCE};

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        if (insideReturnByReferenceFunction(returnStatement)) {
          return;
        }
        // tryCast yields null for a missing or untyped argument, which check returns on.
        check(ObjectUtils.tryCast(returnStatement.getArgument(), PhpTypedElement.class));
      }

      private void check(PhpTypedElement argument) {
        if (argument == null || argument instanceof FunctionReference || argument instanceof MemberReference
            || argument instanceof AssignmentExpression  || argument instanceof ConstantReference
        ) {
          return;
        }

        // Because of short-circuiting, the variable analysis only runs for expressions already
        // typed as null.
        if (alwaysNull(argument) && !isAmbiguousVariable(argument)) {
          // no quick fix when the expression is the receiver of a member access
          LocalQuickFix[] fixes = (argument.getParent() instanceof MemberReference) &&
                                  (((MemberReference)argument.getParent()).getClassReference() == argument)
                                  ? LocalQuickFix.EMPTY_ARRAY
                                  : FIXES;
          holder.registerProblem(argument, PhpBundle.message("inspection.php.expression.always.null.description"), fixes);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // The receiver of $x->m() is checked the same way as a returned expression.
        check(reference.getClassReference());
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        check(fieldReference.getClassReference());
      }
    };
  }

  private static boolean isAmbiguousVariable(PhpTypedElement argument) {
    // Anything other than a Variable is never considered ambiguous here.
    return argument instanceof Variable && (isReferenced((Variable)argument) ||
                                            resolvedToAmbiguousDeclaration((Variable)argument, new HashSet<>()));
  }

  public static boolean insideReturnByReferenceFunction(PhpReturn phpReturn) {
    Function function = PhpPsiUtil.getParentByCondition(phpReturn, Function.INSTANCEOF);
    // True for functions declared as returning by reference; their returns are skipped entirely.
    return function != null && function.isReturningByReference();
  }

  private static boolean alwaysNull(PhpTypedElement argument) {
    // equals requires exactly null, so a type such as int|null is not reported.
    return argument.getType().global(argument.getProject()).equals(PhpType.NULL) && !coalescesUnknown(argument);
  }

  /** A '??' whose left operand's type completes to nothing (an unbound template): that operand may be any value. */
  private static boolean coalescesUnknown(PsiElement element) {
    return element instanceof BinaryExpression coalesce && coalesce.getOperationType() == PhpTokenTypes.opCOALESCE &&
           coalesce.getLeftOperand() instanceof PhpTypedElement left && left.getType().global(left.getProject()).isEmpty();
  }

  private static boolean resolvedToAmbiguousDeclaration(@NotNull Variable argument, Collection<Variable> visited) {
    // a variable reached again through use lists is treated as ambiguous
    if (!visited.add(argument)) {
      return true;
    }
    // Each local declaration is examined; a single ambiguous one makes the whole variable
    // ambiguous.
    for (PhpNamedElement varDecl : argument.resolveLocal()) {
      // A variable imported through a use list inherits the ambiguity of the outer declaration it
      // resolves to.
      if (varDecl instanceof Variable && varDecl.getParent() instanceof PhpUseList &&
          resolvedToAmbiguousDeclaration((Variable)varDecl, visited)) {
        return true;
      }
      // A parameter defaulting to null is typed null, yet callers can pass other values.
      if (varDecl instanceof Parameter && PhpLangUtil.isNull(((Parameter)varDecl).getDefaultValue())) {
        return true;
      }
      // Declarations with no enclosing assignment contribute nothing and are skipped.
      AssignmentExpression assignment = PhpPsiUtil.getParentByCondition(varDecl, AssignmentExpression.INSTANCEOF);
      if (assignment == null) {
        continue;
      }
      // A static variable keeps its value across calls, so its null initializer does not fix its
      // value.
      if (PhpPsiUtil.getParentByCondition(assignment, PhpStaticStatement.class::isInstance) != null) {
        return true;
      }
      // Assigned from a field, whose inferred type may be narrower than its runtime value, or from such a '??'.
      if (assignment.getValue() instanceof FieldReference || coalescesUnknown(assignment.getValue())) {
        return true;
      }
    }
    return false;
  }

  private static boolean isReferenced(@NotNull Variable argument) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(argument, PhpAccessVariableInstruction.class);
    // Without an access instruction the variable is treated as referenced, which makes it
    // ambiguous and suppresses the report.
    if (instruction == null) {
      return true;
    }
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(argument);
    // A missing scope holder is likewise treated as referenced.
    return scopeHolder == null || PhpControlFlowUtil.isReferenced(scopeHolder, instruction);
  }

  private static class PhpReplaceWithNullQuickFix implements LocalQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpReplaceWithNullQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("php.replace.with.null.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The flagged expression, the descriptor's start element, is replaced by a freshly created
      // null constant reference.
      descriptor.getStartElement().replace(PhpPsiElementFactory.createConstantReference(project, "null"));
    }
  }
}
