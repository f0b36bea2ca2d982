/*
 * Flags PHP expressions that are used where a reference is required but cannot yield one. These
 * are call arguments bound to by-reference parameters, right-hand sides of reference assignments,
 * and values returned from functions declared to return by reference. Function calls, method calls
 * and new expressions all go through checkCall. It first collects the indices of non-referenceable
 * arguments and resolves the callees only when that set is non-empty. canBePassByReference is the
 * shared test for every check. Each problem carries a targeted quick fix, plus an extract-variable
 * fix when the inspection runs on the fly.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;

import gnu.trove.TIntHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPassByRefInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkCall(reference, () -> reference.multiResolveStrict(Function.class));
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkCall(reference, () -> reference.multiResolveStrict(Function.class));
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // Arguments of a new expression are matched against the parameters of the resolved
        // constructors.
        checkCall(expression, () ->  resolveNewExpression(expression));
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // Only reference assignments are checked; the right-hand value is highlighted and the fix
        // turns the operator into a plain assignment.
        if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
          PhpPsiElement value = assignmentExpression.getValue();
          if (value != null && !canBePassByReference(value)) {
            holder.registerProblem(
              value, PhpBundle.message("inspection.message.only.variables.can.be.passed.by.reference"),
              amendExtractVariableFix(PhpRemoveRefFromAssignmentQuickFix.INSTANCE, isOnTheFly)
            );
          }
        }
      }

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // The nearest enclosing Function decides whether the return must yield a reference; a
        // return outside any function is ignored.
        final Function f = PhpPsiUtil.getParentByCondition(returnStatement, Function.INSTANCEOF);
        if (f != null && f.isReturningByReference()) {
          final PsiElement returnArgument = returnStatement.getArgument();
          // A bare return has no argument and never needs a reference.
          if (returnArgument == null || canBePassByReference(returnArgument)) {
            return;
          }
          holder.registerProblem(
            returnArgument, PhpBundle.message("inspection.php.pass.by.ref.description"),
            amendExtractVariableFix(new PhpRemoveRefFromFunctionDeclarationQuickFix(f.getName()), isOnTheFly)
          );
          return;
        }
      }

      @NotNull
      private Collection<Method> resolveNewExpression(NewExpression expression) {
        // Without a class reference the result is empty, which checkCall treats as a callee with
        // zero parameters, so no argument of this expression is reported.
        ClassReference classReference = expression.getClassReference();
        if (classReference == null) {
          List<Method> list = Collections.emptyList();
          return list;
        }

        // A resolved Method is kept as is, and a valid PhpClass is replaced by its constructor;
        // classes without one give null and are filtered out, and any other resolved element is
        // dropped.
        Collection<Method> collection = Arrays.stream(classReference.multiResolve(false))
          .map(ResolveResult::getElement)
          .map(resolve -> resolve instanceof Method ? (Method)resolve :
                          resolve instanceof PhpClass && resolve.isValid() ? ((PhpClass)resolve).getConstructor() :
                          null)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
        return collection;
      }

      private void checkCall(@NotNull ParameterListOwner reference,
                             @NotNull Supplier<@NotNull Collection<? extends Function>> functionSupplier) {
        final PsiElement[] arguments = reference.getParameters();

        // Computed first so that a call whose arguments are all referenceable returns without
        // resolving anything.
        TIntHashSet cantBePassedByReferenceArguments = PhpPassByRefInspection.collectCantBePassedByReferencesArgumentsIndices(arguments);
        if (cantBePassedByReferenceArguments.isEmpty()) {
          return;
        }

        Collection<? extends Function> functions = functionSupplier.get();
        // If any candidate is array_multisort or extract, the whole call is skipped, whatever the
        // other candidates declare.
        if (!functions.isEmpty() &&
            ContainerUtil.exists(functions, f -> f.getFQN().equals("\\array_multisort") || f.getFQN().equals("\\extract"))) {
          return;
        }

        // An unresolved call is modelled as one candidate with no parameters, which makes the loop
        // bound 0 and reports nothing.
        List<Parameter[]> parameters = functions.isEmpty()
                                       ? Collections.singletonList(Parameter.EMPTY_ARRAY)
                                       : ContainerUtil.map(functions, item -> item.getParameters());
        // Only positions present in every candidate are checked: candidates with 3 and 2
        // parameters called with 4 arguments give length min(2, 4) = 2. Both branches of the list
        // are non-empty, so the -1 fallback is not reached.
        int minParametersCount = parameters.stream().mapToInt(p -> p.length).min().orElse(-1);
        int length = Math.min(minParametersCount, arguments.length);

        for (int i = 0; i < length; i++) {
          Parameter[] param = ContainerUtil.getFirstItem(parameters);
          // An argument is reported only when every candidate takes that position by reference;
          // the fix names the parameter from the first candidate.
          if (param != null && cantBePassedByReferenceArguments.contains(i) && allParametersByRef(parameters, i)) {
            holder.registerProblem(
              arguments[i], PhpBundle.message("inspection.message.only.variables.can.be.passed.by.reference"),
              amendExtractVariableFix(new PhpRemovePassByRefFromParameterQuickFix(param[i].getName()),isOnTheFly)
            );
          }
        }
      }
    };
  }

  /**
   * Callers keep index below every array's length, because the loop in checkCall is bounded by the
   * shortest parameter list.
   */
  private static boolean allParametersByRef(List<Parameter[]> parameters, int index) {
    return ContainerUtil.and(parameters, p -> p[index].isPassByRef());
  }

  /**
   * The extract-variable fix is added only on the fly, since its applyFix needs an open editor for
   * the element.
   */
  private static LocalQuickFix[] amendExtractVariableFix(LocalQuickFix fix, boolean isOnTheFly) {
    return isOnTheFly ? new LocalQuickFix[]{fix, PhpExtractVariableQuickFix.INSTANCE} : new LocalQuickFix[]{fix};
  }

  @NotNull
  private static TIntHashSet collectCantBePassedByReferencesArgumentsIndices(PsiElement[] arguments) {
    TIntHashSet cantBePassedByReferenceArguments = new TIntHashSet(arguments.length);
    for (int i = 0; i < arguments.length; i++) {
      PsiElement argument = arguments[i];

      if (!(argument instanceof AssignmentExpression && PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)argument)) &&
          !canBePassByReference(argument)) {
        cantBePassedByReferenceArguments.add(i);
      }
    }
    return cantBePassedByReferenceArguments;
  }

  /**
   * Errs toward acceptance: null, empty-text elements and unresolved calls count as referenceable.
   * Literals and any element type not matched below count as not referenceable.
   */
  public static boolean canBePassByReference(@Nullable PsiElement p) {
    if (p == null || p.getTextLength() <= 0) return true;
    // A spread argument such as ...$args is accepted.
    if (PhpPsiUtil.isOfType(p.getPrevSibling(), PhpTokenTypes.opVARIADIC)) return true;
    if (p instanceof UnaryExpression) {
      PsiElement op = ((UnaryExpression)p).getOperation();
      final IElementType type = PsiUtilCore.getElementType(op);
      // clone and @ are accepted, as are ++ and -- when the operator comes first; so ++$i passes
      // while $i++ is rejected.
      return type == PhpTokenTypes.kwCLONE || type == PhpTokenTypes.opSILENCE ||
             (type == PhpTokenTypes.opDECREMENT || type == PhpTokenTypes.opINCREMENT) && op == p.getFirstChild();
    }
    if (p instanceof TernaryExpression) {
      TernaryExpression ternaryExpression = (TernaryExpression)p;
      PsiElement trueVariant = ternaryExpression.getTrueVariant();
      PsiElement falseVariant = ternaryExpression.getFalseVariant();
      // Both branches must be referenceable: $c ? $a : $b passes, while $c ? $a : 1 fails on the
      // literal.
      return canBePassByReference(trueVariant) && canBePassByReference(falseVariant);
    }
    // A nullsafe member access such as $o?->p is always rejected, before the field and call checks
    // run.
    if (p instanceof MemberReference && ((MemberReference)p).hasNullSafeDereference()) {
      return false;
    }
    if (p instanceof FieldReference) {
      FieldReference reference = (FieldReference)p;
      // A field reference is accepted unless it is constant with a non-dynamic reference type;
      // such constant references fall through to the final test and are rejected.
      if (!reference.isConstant() || reference.getReferenceType().isDynamic()) return true;
    }
    if (p instanceof FunctionReference) {
      final ResolveResult[] results = ((FunctionReference)p).multiResolve(false);
      // A call with no resolve result is accepted; otherwise at least one resolved Function must
      // return by reference.
      if (results.length == 0) return true;
      return StreamEx.of(results).map(ResolveResult::getElement)
                     .select(Function.class)
                     .anyMatch(Function::isReturningByReference);
    }
    return p instanceof Variable ||
           p instanceof NewExpression ||
           p instanceof ArrayAccessExpression;
  }

  /**
   * Removes the & from the declaration of the parameter that receives the highlighted argument.
   */
  private static final class PhpRemovePassByRefFromParameterQuickFix implements LocalQuickFix {
    private final String myParameterName;

    private PhpRemovePassByRefFromParameterQuickFix(String parameterName) {
      myParameterName = parameterName;
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("php.remove.pass.by.ref.from.parameter.quick.fix.family.name");
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getName() {
      return PhpBundle.message("remove.from.the.parameter.0", myParameterName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the argument; its position inside the enclosing ParameterList selects
      // the parameter to change.
      final ParameterList list = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), ParameterList.INSTANCEOF);
      if (list == null) return;

      int index = PhpWorkaroundUtil.getArgumentIndex(descriptor.getStartElement(), list);
      if (index < 0) return;

      FunctionReference reference = ObjectUtils.tryCast(list.getParent(), FunctionReference.class);
      if (reference == null) return;

      // Uses the single resolve() target; when that is not a Function the fix does nothing.
      Function function = ObjectUtils.tryCast(reference.resolve(), Function.class);
      if (function == null) return;

      Parameter parameter = function.getParameter(index);
      // The & is a direct child of the Parameter, and deleting it makes the parameter by-value.
      final PsiElement passByRefToken = parameter != null ? PhpPsiUtil.getChildOfType(parameter, PhpTokenTypes.opBIT_AND) : null;
      if (passByRefToken != null) passByRefToken.delete();
    }
  }

  /**
   * Runs the introduce-variable refactoring on the highlighted expression, so that a variable is
   * passed instead.
   */
  private static class PhpExtractVariableQuickFix implements LocalQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpExtractVariableQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return RefactoringBundle.message("introduce.variable.title");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getStartElement();
      Editor editor = PsiEditorUtil.findEditor(element);
      // Without an editor showing the element the refactoring cannot run, so the fix does nothing.
      if (editor == null) return;
      PhpIntroduceVariableHandler handler = new PhpIntroduceVariableHandler();
      try {
        // Refactoring errors are swallowed, so a failed extraction leaves the code unchanged
        // without a message.
        handler.invoke(handler.getIntroduceContext(editor, element));
      } catch (PhpIntroduceBaseHandler.RefactoringErrorException ignore) {
      }
    }
  }

  /**
   * Rewrites the enclosing reference assignment into a plain assignment by replacing its operator
   * token.
   */
  private static class PhpRemoveRefFromAssignmentQuickFix implements LocalQuickFix {
    final static LocalQuickFix INSTANCE = new PhpRemoveRefFromAssignmentQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("php.remove.ref.from.assignment.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the assigned value; the first assignment-operator child of its
      // nearest AssignmentExpression is the token that gets replaced.
      AssignmentExpression assignmentExpression =
        PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), AssignmentExpression.INSTANCEOF);
      PsiElement refAssignment = assignmentExpression != null ? PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.tsASGN_OPS)
                                                           : null;
      if (refAssignment != null) {
        // A fresh = token is taken from the parsed statement $a = $b; the assert relies on that
        // statement parsing as an assignment.
        PsiElement assignToken = PhpPsiUtil.getChildOfType(
          PhpPsiElementFactory.createStatement(project, "$a = $b").getFirstPsiChild(), PhpTokenTypes.opASGN);
        assert assignToken != null;
        refAssignment.replace(assignToken);
      }
    }
  }

  /**
   * Removes the return-by-reference & from the function that contains the highlighted return
   * value.
   */
  private static final class PhpRemoveRefFromFunctionDeclarationQuickFix implements LocalQuickFix {
    private final String myFunctionName;

    private PhpRemoveRefFromFunctionDeclarationQuickFix(String functionName) {
      myFunctionName = functionName;
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getName() {
      // The function name is captured when the problem is reported, so the label shows the name at
      // that moment.
      return PhpBundle.message("remove.from.function.0.declaration", myFunctionName);
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("php.remove.ref.from.function.declaration.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      Function function = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), Function.INSTANCEOF);
      if (function == null) return;

      // Only direct children of the function are searched, so & tokens inside parameters, which
      // sit under their Parameter elements, are left alone.
      PsiElement passByRefToken = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.opBIT_AND);
      if (passByRefToken != null) passByRefToken.delete();
    }
  }
}
