/*
 * Type provider that types a read of a variable inside a method from earlier assertInstanceOf
 * calls on that variable. A cheap, cached scan first rules out methods with no such call. Then the
 * control flow is walked backwards from the variable's read, collecting the class named in each
 * matching assertion. Reaching the method entry on some path marks the result as ambiguous, and no
 * type is offered then.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests type for the variable based on the assertInstanceOf method call with such variable as its second arg.
 * E.g.:
 * {@code
 * public function test() {
 *   $this->assertInstanceOf(Foo::class, $x);
 *   $x
 * }
 * }
 */
public class PhpUnitAssertInstanceOfTypeProvider implements PhpTypeProvider4 {
  /**
   * This key caches, per function, whether its control flow contains any assertInstanceOf call.
   */
  private static final Key<CachedValue<Boolean>> CONTAINS_ASSERT_INSTANCEOF = Key.create("php.phpunit.assert.instanceof");

  public static final String ASSERT_INSTANCEOF_METHOD_NAME = "assertInstanceOf";

  @Override
  public char getKey() {
    return 'i';
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only reads are typed. Writes and non-variables are ignored.
    if (!(element instanceof Variable) || ((Variable)element).isWriteAccess(false)) {
      return null;
    }

    Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
    // Plain functions are skipped, as are methods with no assertInstanceOf call, before any
    // control-flow walk is done.
    if (!(function instanceof Method) || !functionContainsAssertInstanceOf(function)) {
      return null;
    }

    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction((Variable)element, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return null;
    }
    // The ambiguity flag is set by the walk when some path reaches the method entry without an
    // assertion or a write to the variable.
    Ref<Boolean> ambiguity = new Ref<>(false);

    Collection<String> instanceOfCallsFqns = collectFqnsFromInstanceofCalls((Variable)element, instruction, ambiguity);

    // If even one unasserted path exists, the asserted classes cannot be trusted for this read, so
    // no type is given.
    if (ambiguity.get() || instanceOfCallsFqns.isEmpty()) {
      return null;
    }

    PhpType type = new PhpType();
    // The result is the union of all asserted classes. For example, asserting \A on one branch and
    // \B on another gives \A|\B.
    instanceOfCallsFqns.forEach(type::add);
    return type;
  }

  private static boolean functionContainsAssertInstanceOf(Function function) {
    // The scan result is cached with the function as its dependency, so it is recomputed after the
    // function changes. The scan stops at the first assertInstanceOf method call it finds.
    return CachedValuesManager.getCachedValue(function, CONTAINS_ASSERT_INSTANCEOF, () -> {
      boolean res = false;
      for (PhpInstruction instruction : function.getControlFlow().getInstructions()) {
        if (instruction instanceof PhpCallInstruction) {
          FunctionReference functionReference = ((PhpCallInstruction)instruction).getFunctionReference();
          if (functionReference instanceof MethodReference call) {
            if (PhpLangUtil.equalsMethodNames(call.getName(), ASSERT_INSTANCEOF_METHOD_NAME)) {
              res = true;
              break;
            }
          }
        }
      }

      return CachedValueProvider.Result.create(res, function);
    });
  }

  private @NotNull Collection<String> collectFqnsFromInstanceofCalls(Variable element,
                                                                     PhpAccessVariableInstruction instruction,
                                                                     Ref<Boolean> ambiguity) {
    // A HashSet keeps one entry per class even when several paths assert the same one.
    Collection<String> instanceOfCallsFqns = new HashSet<>();
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Instructions touching other variables, and reads of this variable, are passed through.
        if (!PhpLangUtil.equalsVariableNames(element.getName(), instruction.getVariableName()) || !instruction.getAccess().isWrite()) {
          return super.processAccessVariableInstruction(instruction);
        }
        // A write to the same variable ends processing here, because an assertion made before the
        // reassignment says nothing about the new value.
        return false;
      }

      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        FunctionReference reference = instruction.getFunctionReference();
        if (reference instanceof MethodReference && PhpLangUtil.equalsMethodNames(reference.getName(), ASSERT_INSTANCEOF_METHOD_NAME)) {
          // The asserted variable is the second argument, and the expected class is the first.
          PsiElement variableToCheck = reference.getParameter(1);
          if (variableToCheck instanceof Variable && PhpLangUtil.equalsVariableNames(element.getName(), ((Variable)variableToCheck).getName())) {
            String fqn = PhpCodeInsightUtil.toString(reference.getParameter(0), false);
            if (fqn != null) {
              instanceOfCallsFqns.add(PhpLangUtil.toFQN(fqn));
              // The first matching assertion found walking backwards decides for that path, so
              // earlier ones on the same path are not processed.
              return false;
            }
          }
        }
        return super.processPhpCallInstruction(instruction);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means this path has neither an assertion nor a write to the
        // variable.
        ambiguity.set(true);
        return false;
      }
    });

    return instanceOfCallsFqns;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
