/*
 * Decides whether a PHP element can have a side effect by walking its tree with a visitor that
 * keeps one boolean flag per element on a stack. The static process pushes true for an element and
 * dispatches to the matching visit method. It pops that flag only when the method turned it false,
 * so an element that may have a side effect leaves true behind, and the enclosing process calls
 * then leave their flags in place too. canContainSideEffect drains the stack and reports true if
 * any true remains. Calls count as pure only through the Pure attribute or, in global mode, the
 * trivially-pure index checked across overrides; assignments count when their target is program
 * state.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.BooleanStack;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArguments;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSideEffectDetector {
  public static final String PURE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Pure";
  public static final int VERSION = 12;

  /**
   * Each visit method starts from a pushed true flag. Methods that leave it alone (throw, yield, echo,
   * print, unset, exit, global, static, include, shell commands) thereby report a side effect.
   */
  private static class MyVisitor extends PhpElementVisitor {
    /**
     * In global mode calls resolve through multiResolve, array types use global resolution, the
     * trivially-pure index is consulted, and custom no-return calls count as side effects;
     * otherwise calls use resolveLocal and only the Pure attribute can make a function pure.
     */
    private final boolean myGlobal;
    /**
     * When true, every plain variable counts as program state, so writing any variable is a side
     * effect; otherwise only superglobals do.
     */
    private final boolean myLocalScopeIsPartOfProgramState;
    /**
     * Elements already handed to process; meeting one again leaves its true flag on the stack,
     * which is why the array creation walk skips them.
     */
    private final Collection<PsiElement> visited = new HashSet<>();
    /**
     * Nesting count of process calls; it is decremented only when an element finishes without a
     * side effect, and past 200 an element is left marked as a possible side effect.
     */
    private int depth = 0;
    /**
     * One flag per element being processed, the current one on top; true means it may have a side
     * effect.
     */
    private final BooleanStack myCanContainSideEffect = new BooleanStack();

    private MyVisitor(boolean global, boolean localScopeIsPartOfProgramState) {
      myGlobal = global;
      myLocalScopeIsPartOfProgramState = localScopeIsPartOfProgramState;
    }

    /**
     * Replaces the flag process pushed for the current element, so it must run before any child is
     * processed, or it would overwrite a child's leftover true.
     */
    private void notContainSideEffects() {
      myCanContainSideEffect.pop();
      myCanContainSideEffect.push(false);
    }

    private void containSideEffects() {
      myCanContainSideEffect.pop();
      myCanContainSideEffect.push(true);
    }

    @Override
    public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
      notContainSideEffects();
    }

    @Override
    public void visitPhpVariable(Variable variable) {
      notContainSideEffects();
    }

    @Override
    public void visitPhpUnaryExpression(UnaryExpression expr) {
      // Increment and decrement write to their operand; nested unary wrappers are peeled off to
      // reach the written target, and the operand is not processed further.
      if (PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr)) {
        PhpPsiElement value = expr.getValue();
        while (value instanceof UnaryExpression) {
          value = ((UnaryExpression)value).getValue();
        }
        // Writing a target that is not program state, e.g. $i++ with the local-scope flag off, is
        // harmless; otherwise the true flag stays.
        if (!partOfProgramState(value)) {
          notContainSideEffects();
        }
      }
      else {
        // Any other unary operator is judged by its operand alone.
        notContainSideEffects();
        process(expr.getValue());
      }
    }

    @Override
    public void visitPhpExpression(PhpExpression expression) {
      // Shell command execution and eval keep the default true flag.
      if (PhpPsiUtil.isOfType(expression, PhpElementTypes.SHELL_COMMAND, PhpElementTypes.EVAL_EXPRESSION)) {
        return;
      }
      // Expressions reaching this fallback are treated as clean, and their children are not
      // processed.
      notContainSideEffects();
    }

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
      notContainSideEffects();
      process(expression.getLeftOperand());
      process(expression.getRightOperand());
    }

    @Override
    public void visitPhpTernaryExpression(TernaryExpression expression) {
      notContainSideEffects();
      process(expression.getCondition());
      process(expression.getTrueVariant());
      process(expression.getFalseVariant());
    }

    @Override
    public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
      notContainSideEffects();
    }

    @Override
    public void visitPhpFieldReference(FieldReference fieldReference) {
      notContainSideEffects();
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      notContainSideEffects();
    }

    @Override
    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
      notContainSideEffects();
      // findChildrenOfType returns nested descendants too, so one already reached through an
      // earlier sibling's processing is skipped; processing it again would leave a stray true
      // flag.
      for (PhpExpression phpExpression : PsiTreeUtil.findChildrenOfType(expression, PhpExpression.class)) {
        if (!visited.contains(phpExpression)) {
          process(phpExpression);
        }
      }
    }

    @Override
    public void visitPhpArrayHashElement(ArrayHashElement arrayHashElement) {
      notContainSideEffects();
      process(arrayHashElement.getKey());
      process(arrayHashElement.getValue());
    }

    @Override
    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
      notContainSideEffects();
      process(expression.getValue());
      process(expression.getIndex());

      // Only checked when base and index are clean: indexing a value whose known type is not an
      // array, such as an object with array access, may run user code, so it counts as a side
      // effect, while an empty type is let through.
      if (!myCanContainSideEffect.peek()) {
        PhpType type = new PhpType().add(expression.getValue());
        if (myGlobal) {
          type = type.global(expression.getProject());
        }

        if (!type.isEmpty() && !PhpType.isArray(type)) {
          containSideEffects();
        }
      }
    }

    @Override
    public void visitPhpArrayIndex(ArrayIndex arrayIndex) {
      notContainSideEffects();
      process(arrayIndex.getValue());
    }

    @Override
    public void visitPhpMethodReference(MethodReference reference) {
      // The receiver expression is processed first, then the call itself is judged like a function
      // call.
      process(reference.getClassReference());
      visitPhpFunctionCall(reference);
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      // Unresolved or impure callees return early, keeping the true flag.
      if (!isPure(reference)) {
        return;
      }
      // In global mode a call that a provider marks as never returning also counts as a side
      // effect.
      if (myGlobal && PhpNoReturnProvider.customNoReturn(reference)) {
        return;
      }
      // A pure call is still only as clean as its arguments, e.g. f($a++) is impure when $a is
      // program state.
      notContainSideEffects();
      for (PsiElement parameter : reference.getParameters()) {
        process(parameter);
      }
    }

    @Override
    public void visitPhpNewExpression(NewExpression expression) {
      ClassReference reference = expression.getClassReference();
      // isPure accepts a result that is a PhpClass, so when the class reference resolves only to
      // classes, new is judged by its constructor arguments alone.
      if (!isPure(reference)) {
        return;
      }
      notContainSideEffects();
      for (PsiElement parameter : expression.getParameters()) {
        process(parameter);
      }
    }

    @Override
    public void visitPhpElement(final PhpPsiElement element) {
      notContainSideEffects();
      // Statements are judged by their arguments, or by their children when they take none; other
      // non-expression elements count as clean without looking inside.
      if (element instanceof Statement) {
        final PsiElement[] elements = element instanceof StatementWithArguments ?
                                      ((StatementWithArguments)element).getArguments() :
                                      element.getChildren();
        for (PsiElement child : elements) {
          process(child);
        }
      }
    }

    @Override
    public void visitPhpReturn(PhpReturn returnStatement) {
      notContainSideEffects();
      process(returnStatement.getArgument());
    }

    @Override
    public void visitPhpAssignmentExpression(final AssignmentExpression assignmentExpression) {
      checkAssignment(assignmentExpression);
    }

    @Override
    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
      // Destructuring writes every listed target, so one target that is program state keeps the
      // true flag; the targets are not processed, only the assigned value.
      for (PhpPsiElement variable : multiassignmentExpression.getVariables()) {
        if (partOfProgramState(variable)) {
          return;
        }
      }
      notContainSideEffects();
      process(multiassignmentExpression.getValue());
    }

    @Override
    public void visitPhpSelfAssignmentExpression(final SelfAssignmentExpression expression) {
      checkAssignment(expression);
    }

    @Override
    public void visitPhpThrowExpression(PhpThrowExpression throwExpression) { }

    @Override
    public void visitPhpEchoStatement(PhpEchoStatement echoStatement) { }

    @Override
    public void visitPhpYield(PhpYield phpYield) { }

    @Override
    public void visitPhpPrint(PhpPrintExpression printExpression) { }

    @Override
    public void visitPhpUnset(PhpUnset unsetStatement) { }

    @Override
    public void visitPhpExit(PhpExit exitExpression) { }

    @Override
    public void visitPhpGlobal(Global globalStatement) { }

    @Override
    public void visitPhpStaticStatement(PhpStaticStatement staticStatement) { }

    @Override
    public void visitPhpInclude(Include include) { }

    /**
     * Writing program state, e.g. a static field Foo::$x = 1, is a side effect; otherwise both
     * target and value are processed, so $a[f()] = 1 depends on f.
     */
    private void checkAssignment(AssignmentExpression assignmentExpression) {
      final PhpPsiElement variable = assignmentExpression.getVariable();
      if (partOfProgramState(variable)) {
        return;
      }
      notContainSideEffects();
      process(variable);
      process(assignmentExpression.getValue());
    }

    private void process(PsiElement element) {
      PhpSideEffectDetector.process(element, this);
    }

    private boolean isPure(@Nullable PhpReference element) {
      if (element == null){
        return false;
      }
      // Global mode takes every candidate from multiResolve; local mode uses resolveLocal.
      Collection<? extends PsiElement> resolve = myGlobal
                                                 ? ContainerUtil.map(element.multiResolve(false), (ResolveResult r) -> r.getElement())
                                                 : element.resolveLocal();

      // Nothing resolved counts as impure; every candidate must be a class or a pure function, so
      // one impure candidate among several makes the call impure.
      return !resolve.isEmpty() && ContainerUtil.all(resolve, r -> r instanceof PhpClass || r instanceof Function && isPure((Function)r));
    }

    private boolean isPure(Function function) {
      // Starts a fresh set for one top-level check.
      return isPure(function, new HashSet<>());
    }

    private boolean isPure(Function function, Collection<Function> visited) {
      // A function already in visited counts as impure, which also ends cycles through overrides.
      if (!visited.add(function)) return false;
      if (hasPureAttribute(function)) {
        return true;
      }
      // Outside global mode only the attribute can make a function pure.
      if (!myGlobal) {
        return false;
      }
      if (PhpTriviallyPureFunctionsIndex.isTriviallyPure(function.getProject(), function)) {
        Ref<Boolean> pure = new Ref<>(true);
        // For a non-constructor method the index's verdict also needs every overriding method to
        // be pure, since a call may dispatch to any of them.
        if (pure.get() && function instanceof Method && ((Method)function).getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
          PhpClassHierarchyUtils.processOverridingMethods((Method) function, (member, subClass, baseClass) -> {
            // Every subclass is walked, so an override already checked through its own parent's
            // walk is not checked again. The walk continues until an impure override is found.
            if (!visited.contains(member) && !isPure(member, visited)) {
              pure.set(false);
            }
            return pure.get();
          });
        }
        return pure.get();
      }
      return false;
    }

    /**
     * Whether writing to this target changes program state: array writes follow their base,
     * variables count when the local-scope flag is set or they are superglobals, static fields
     * always count, and $this fields inside a constructor never do.
     */
    protected boolean partOfProgramState(PhpPsiElement variable) {
      if (variable instanceof ArrayAccessExpression) {
        return partOfProgramState(((ArrayAccessExpression)variable).getValue_2());
      }
      if (variable instanceof Variable) {
        return myLocalScopeIsPartOfProgramState || PhpLangUtil.isSuperGlobal(StringUtil.notNullize(variable.getName()));
      }
      if (variable instanceof FieldReference) {
        if (((FieldReference)variable).isStatic()) return true;
        PhpExpression classReference = ((FieldReference)variable).getClassReference();
        // Fields of $this written in a constructor are treated as belonging to the object being
        // built.
        if (PhpLangUtil.isThisReference(classReference)) {
          Method method = PhpPsiUtil.getParentByCondition(variable, Method.INSTANCEOF);
          if (method != null && method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
            return false;
          }
        }
        if (myLocalScopeIsPartOfProgramState) {
          return partOfProgramState(classReference);
        }
        // Without the local-scope flag the owner is still checked as if locals were state, except
        // that a local freshly created by new or clone is exempt, e.g. $o = new A(); $o->x = 1; is
        // not a state write, while $o = $p; $o->x = 1; is.
        return createVisitorWithoutLocalScope().partOfProgramState(classReference);
      }
      return false;
    }

    private MyVisitor createVisitorWithoutLocalScope() {
      // Same mode with locals counted as state; the override keeps a variable out of program state
      // when it holds a locally created object.
      return new MyVisitor(myGlobal, true) {
        @Override
        protected boolean partOfProgramState(PhpPsiElement variable) {
          boolean res = super.partOfProgramState(variable);
          if (res && variable instanceof Variable && variableRefersToInitInLocalScope((Variable)variable)) {
            return false;
          }
          return res;
        }
      };
    }

    private boolean variableRefersToInitInLocalScope(Variable variable) {
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      // Without a control-flow access instruction the variable cannot be shown to be local.
      if (instruction == null) {
        return false;
      }
      Ref<@Nullable Boolean> res = new Ref<>(null);
      Ref<@NotNull Boolean> ambiguity = new Ref<>(false);
      // Walks the variable accesses that precede this one in control flow.
      PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // An earlier write already assigned something other than new or clone, so the walk
          // stops.
          if (res.get() == Boolean.FALSE) {
            return false;
          }
          PhpAccessInstruction.Access access = instruction.getAccess();
          // A read by reference, or in local mode any read the local-aware check reports, may
          // alias the variable, so the result is ambiguous.
          if (myGlobal ? access.isReadRef() : ((PhpAccessVariableInstructionImpl)instruction).isReadOrReadRefAccessLocalAware()) {
            ambiguity.set(true);
            return false;
          }
          else if (access.isWrite()) {
            // A write ends this path: only new or clone yields a fresh object.
            PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
            res.set(value instanceof NewExpression || isClone(value));
            return false;
          }
          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
          // Reaching the entry point means some path has no assignment, e.g. a parameter, so the
          // origin is unknown.
          ambiguity.set(true);
          return super.processEntryPointInstruction(instruction);
        }
      });
      // Both must hold: no ambiguous path, and a write found that creates the object.
      return !ambiguity.get() && res.get() == Boolean.TRUE;
    }

    private static boolean isClone(@Nullable PsiElement value) {
      return value instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)value).getOperation(), PhpTokenTypes.kwCLONE);
    }
  }

  private static boolean canContainSideEffect(@Nullable PsiElement element, @NotNull MyVisitor visitor) {
    process(element, visitor);
    // Any true left anywhere on the stack means some element could not be shown clean; only an
    // all-false stack gives false.
    while (visitor.myCanContainSideEffect.size() > 0) {
      if (visitor.myCanContainSideEffect.pop()) {
        return true;
      }
    }
    return false;
  }

  private static void process(@Nullable PsiElement element, @NotNull MyVisitor visitor) {
    // Each element owns one flag; a null element, one already visited, or one deeper than 200
    // returns at once with true left on, so it counts as a possible side effect.
    visitor.myCanContainSideEffect.push(true);
    visitor.depth++;
    if (element == null || visitor.depth > 200) return;
    if (!visitor.visited.add(element)) return;
    element.accept(visitor);
    // A true left by the visit stays on the stack with depth unchanged, so it reaches
    // canContainSideEffect.
    if (visitor.myCanContainSideEffect.peek()) {
      // short circuit
      return;
    }
    // Clean element: its flag is removed, so the parent's flag is on top again.
    visitor.myCanContainSideEffect.pop();
    visitor.depth--;
  }

  public static boolean canContainSideEffect(@Nullable PsiElement element) {
    // Default: global resolution, and plain local variables are not program state.
    return canContainSideEffect(element, true, false);
  }

  public static boolean canContainSideEffect(@Nullable PsiElement element,
                                             boolean global,
                                             boolean variablesArePartOfProgramState) {
    return canContainSideEffect(element, new MyVisitor(global, variablesArePartOfProgramState));
  }

  /**
   * Whether calling the function can have no side effect; visited holds the functions already
   * checked, and one met again counts as impure.
   */
  public static boolean isPure(@NotNull Function function, boolean global, boolean variablesArePartOfProgramState,
                               @NotNull Collection<Function> visited) {
    return new MyVisitor(global, variablesArePartOfProgramState).isPure(function, visited);
  }

  /**
   * The form the already-checked states call, with one more flag; nothing in this detector reads
   * that flag, so it is accepted and the check runs as above.
   */
  public static boolean canContainSideEffect(@Nullable PsiElement element,
                                             boolean global,
                                             boolean variablesArePartOfProgramState,
                                             boolean unreadFlag) {
    return canContainSideEffect(element, global, variablesArePartOfProgramState);
  }

  public static boolean hasPureAttribute(@NotNull Function function) {
    // Looks for the Pure attribute by its fully qualified name.
    return !function.getAttributes(PURE_ATTRIBUTE_FQN).isEmpty();
  }
}
