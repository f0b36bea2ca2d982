/*
 * Reports values that are not among the expected values that attributes declare for the place the
 * value flows into. The visitor pairs a holder with a value at assignments, equality comparisons,
 * switch cases, match arm conditions, call, new and attribute arguments, and returns. check looks
 * up the holder's expected values, keeps only those from attributes, and asks
 * mayMatchExpectedArguments whether the value could be one of them. A mismatch is reported on the
 * value with one replace quick fix per expected value, and that fix swaps the flagged element for
 * a reference to the chosen value.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionArgumentLookupElement;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsRegistry;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpectedValuesShouldBeUsedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        PhpPsiElement variable = assignmentExpression.getVariable();
        // Only assignments whose target is a variable, field or field reference are checked.
        if (variable instanceof Variable || variable instanceof Field || variable instanceof FieldReference) {
          check(variable, assignmentExpression.getValue());
        }
      }

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(expression.getOperationType())) {
          PsiElement left = expression.getLeftOperand();
          PsiElement right = expression.getRightOperand();
          // Either side may carry the expected values, so the right side is tried as the holder
          // only when the left check reported nothing; a comparison is therefore reported at most
          // once.
          if (!check(left, right)) {
            check(right, left);
          }
        }
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        PsiElement argument = switchStatement.getArgument();
        for (PhpCase aCase : switchStatement.getCases()) {
          // Each case label is checked against the switch argument's expected values; a case whose
          // argument is null is skipped by check's null test.
          check(argument, aCase.getArgument());
        }
      }

      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        PhpExpression argument = matchExpression.getArgument();
        for (PhpMatchArm arm : matchExpression.getMatchArms()) {
          for (PhpExpression condition : arm.getConditions()) {
            check(argument, condition);
          }
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Expected return values are looked up on the function itself, not on a parameter index.
        List<PhpExpectedFunctionArgument> expectedReturnValues =
          getFromAttributes(PhpExpectedFunctionArgumentsRegistry.INSTANCE.getValues(function));
        if (!expectedReturnValues.isEmpty()) {
          // checks every returned value of the function against the expected return values
          PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
            @Override
            public boolean processReturnInstruction(PhpReturnInstruction instruction) {
              PsiElement returnedValue = instruction.getArgument();
              if (returnedValue != null) {
                check(returnedValue, expectedReturnValues);
              }
              // Returning true keeps the walk going, so every return instruction of the function
              // is checked.
              return true;
            }
          });
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(reference, reference.getParameters());
      }

      public void check(PsiElement reference, PsiElement[] parameters) {
        // A call without arguments has nothing to test, so resolving is skipped.
        if (parameters.length == 0) return;

        // getOnlyItem yields null when the reference resolves to no function or to several, so
        // ambiguous calls are never reported.
        Function function = ContainerUtil.getOnlyItem(PhpWorkaroundUtil.resolveTargetFunctions(reference));
        if (function == null) return;

        // Argument i is tested against the expected values registered for parameter i of the
        // resolved function; for f($a, $b), $a uses index 0 and $b uses index 1.
        IntStream.range(0, parameters.length)
          .forEach(i -> check(parameters[i], getFromAttributes(PhpExpectedFunctionArgumentsRegistry.INSTANCE.getParameterValues(function, i))));
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method calls go through the same resolve-and-check path as function calls.
        visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        check(expression, expression.getParameters());
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        check(attribute, attribute.getParameters());
      }

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        PsiElement argument = returnStatement.getArgument();
        // The enclosing function is the holder here, so a return outside any function gives a null
        // holder and is skipped.
        check(PhpPsiUtil.getParentByCondition(returnStatement, Function.INSTANCEOF), argument);
      }

      private boolean check(PsiElement variableWithExpectedValues, PsiElement value) {
        // Returns false when nothing was reported, including when the holder or the value is
        // missing.
        if (variableWithExpectedValues == null || value == null) return false;

        List<PhpExpectedFunctionArgument> arguments =
          getFromAttributes(PhpExpectedFunctionArgumentsRegistry.INSTANCE.getValues(variableWithExpectedValues, false));
        // Only expected values that come from attributes count; with none left, nothing is
        // reported.
        return check(value, arguments);
      }

      private boolean check(PsiElement value, List<PhpExpectedFunctionArgument> arguments) {
        // With two expected values, for example, the message lists both short names separated by
        // ", " and two quick fixes are offered, one per value.
        if (!arguments.isEmpty() && !mayMatchExpectedArguments(value, arguments, new HashSet<>())) {
          holder.registerProblem(value,
                                 createShouldBeOneOfMessage(arguments),
                                 ContainerUtil.map2Array(arguments,
                                                         LocalQuickFix.class,
                                                         arg -> new PhpReplaceWithExpectedArgumentQuickFix(arg)));
          // True tells callers such as the equality visitor that this pair has already been
          // reported.
          return true;
        }
        return false;
      }
    };
  }

  /**
   * Builds the message from each expected value's short name, joined with ", ".
   */
  public static @NotNull @Nls String createShouldBeOneOfMessage(Collection<PhpExpectedFunctionArgument> arguments) {
    return PhpBundle.message("inspection.message.should.be.one",
                             StringUtil.join(arguments, a -> PhpLangUtil.toShortName(a.getValue()), ", "));
  }

  static @NotNull List<PhpExpectedFunctionArgument> getFromAttributes(List<PhpExpectedFunctionArgument> arguments) {
    // Keeps only entries marked as coming from an attribute and drops all other expected values.
    return ContainerUtil.filter(arguments, PhpExpectedFunctionArgument::isFromAttribute);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  /**
   * Answers whether value could equal one of the arguments, returning true whenever the code
   * cannot rule a match out, so only clear mismatches are reported. visited guards the recursion
   * through variable writes: a value already seen, or a null visited set, counts as a possible
   * match.
   */
  static boolean mayMatchExpectedArguments(PsiElement value, List<PhpExpectedFunctionArgument> arguments, Collection<PsiElement> visited) {
    if (visited != null && visited.add(value)) {
      // Inferred values are compared by their value strings, so a single inferred value equal to
      // any expected value is enough.
      Collection<String> inferredValues = ContainerUtil.map2Set(
        PhpExpectedFunctionArgumentsRegistry.INFERRED_VALUES_INSTANCE.getValues(value, true),
        PhpExpectedFunctionArgument::getValue
      );
      if (ContainerUtil.exists(arguments, argument -> inferredValues.contains(argument.getValue()))) {
        return true;
      }

      // For a variable, the answer depends on the values written to it before this access.
      if (value instanceof Variable) {
        PhpAccessVariableInstruction instruction =
          PhpControlFlowUtil.getAccessInstruction((Variable)value, PhpAccessVariableInstruction.class);
        if (instruction != null) {
          Ref<Boolean> res = new Ref<>(false);

          // Each earlier write is tested by recursing into its assigned value; the processor
          // returns false at every write and true only at reads, so it continues past reads but
          // not past writes.
          PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
              if (instruction.getAccess().isWrite()) {
                if (mayMatchExpectedArguments(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue(), arguments, visited)) {
                  res.set(true);
                  return false;
                }
                return false;
              }

              return true;
            }
          });

          // If no earlier write matched, res stays false and the variable is reported; a variable
          // with an access instruction never reaches the tests below.
          return res.get();
        }
      }

      if (value instanceof FieldReference || PhpExpectedFunctionArgumentLookupElement.ELEMENT_CAN_BE_EXPECTED_ARGUMENT.value(value)) {
        // Elements that can stand for an expected value, and field references, are matched
        // directly against each argument.
        return ContainerUtil.exists(arguments, arg -> arg.matches(value));
      }

      if (value instanceof FunctionReference) {
        // An unresolved call is treated as a possible match, while a resolved call whose inferred
        // values did not match counts as a mismatch.
        return ((FunctionReference)value).multiResolve(false).length == 0;
      }

      // Any other kind of expression is assumed to possibly match and is not reported.
      return true;
    }
    return true;
  }

  static class PhpReplaceWithExpectedArgumentQuickFix implements LocalQuickFix {
    private final PhpExpectedFunctionArgument myArgument;

    PhpReplaceWithExpectedArgumentQuickFix(PhpExpectedFunctionArgument argument) {myArgument = argument;}

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      // The family name includes the specific value, so the several fixes offered on one problem
      // read differently.
      return PhpBundle.message("php.replace.with", PhpLangUtil.toShortName(myArgument.getValue()));
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the reported value; replace returns the inserted reference, which is
      // cast because shortenClassReferences takes a PhpPsiElement.
      PhpPsiElement replacedReference = (PhpPsiElement)descriptor.getStartElement().replace(myArgument.createReference(project));
      // Shortens class references in the inserted reference through the shared helper of
      // PhpAttributeCanBeAddedToOverriddenMemberInspection.
      PhpAttributeCanBeAddedToOverriddenMemberInspection.shortenClassReferences(replacedReference);
    }
  }
}
