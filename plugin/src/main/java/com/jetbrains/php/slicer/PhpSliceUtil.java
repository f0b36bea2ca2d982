/*
 * Traces PHP values backwards for slicing: for an expression, it finds the expressions whose
 * values can flow into it and reports each one as a SliceUsage to the given processor.
 * processUsagesFlownDownTo dispatches on the kind of element. Variables are followed through
 * control-flow predecessors, catch clauses, global statements, closure use lists and the field or
 * parameter they resolve to. Calls are followed into return statements of the callee and of
 * overriding methods, and parameters into the arguments at call sites. A false result means the
 * processor asked to stop, and callers pass that false straight up; the nullable Boolean "try"
 * helpers return null when their case does not apply.
 */
package com.jetbrains.php.slicer;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.DummyHolder;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.slicer.SliceTooComplexDFAUsage;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpSliceUtil {


  /**
   * @return false if search was opted to stop
   */
  static boolean processUsagesFlownDownTo(@NotNull PsiElement expression,
                                          @NotNull Processor<SliceUsage> processor,
                                          @NotNull SliceUsage parent) {
    // Casts are tried first; when one applies, its result is final and none of the cases below are
    // checked.
    Boolean value = tryHandleCast(expression, processor, parent);
    if (value != null) return value;
    PsiElement par = expression.getParent();

    // For a variable, the steps run in order: find the nearest writes, then closure captures, then
    // the declaration it resolves to.
    if (expression instanceof Variable) {
      final Variable variable = (Variable)expression;
      // Scans the variable's references in the slice scope. The first reference sitting inside a
      // `global` statement whose declaration resolves has that global's references processed, and
      // the scan ends there; other references are skipped.
      if (!(par instanceof Global)) {
        ReferencesSearch.search(variable, parent.getScope().toSearchScope()).forEach((Processor<PsiReference>)reference -> {
          PsiElement element = reference.getElement();
          return !(element instanceof Variable) || tryGlobalDeclaration((Variable)element, element.getParent(), processor, parent) == null;
        });
      }

      // When the variable is itself the left side of an assignment, only the assigned value is
      // reported and nothing else is traced.
      value = tryHandleAssignmentVariable(variable, par, processor, parent);
      if (value != null) return value;

      value = tryHandleVariableFromCatch(par, processor, parent);
      if (value != null) return value;

      value = tryGlobalDeclaration(variable, par, processor, parent);
      if (value != null) return value;

      // Without a scope holder there is no control flow to walk, so a "too complex" usage is
      // reported instead.
      PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
      if (scopeHolder == null) {
        SliceUsage stopUsage = createTooComplexDFAUsage(expression, parent);
        return processor.process(stopUsage);
      }

      var accessVariableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      // With no access instruction the walk cannot start, and the closure and resolve steps below
      // are skipped as well.
      if (accessVariableInstruction == null) return true;
      final CharSequence variableName = accessVariableInstruction.getVariableName();

      // Walks backwards through the control flow. Returning false on an assignment or increment
      // tells the walk to stop there; other accesses to the same name, such as plain reads, let it
      // go on.
      PhpControlFlowUtil.processPredecessors(accessVariableInstruction, false, new PhpInstructionProcessor() {
        public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
          if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) return true;
          PhpPsiElement exp = instruction.getAnchor();
          PsiElement expParent = exp.getParent();
          Boolean value = tryHandleAssignmentVariable(exp, expParent, processor, parent);
          if (value != null) return false;

          value = tryHandleUnaryExpression(exp, expParent, processor, parent);
          if (value != null) return false;

          // A variable bound by a catch clause is reported as it appears there.
          if (expParent instanceof Catch) {
            return handToProcessor(exp, processor, parent);
          }

          return true;
        }
      });

      // Inside a closure, a variable with the same name in the use list brings its value in from
      // the enclosing scope, so that captured variable is reported too.
      if (scopeHolder instanceof Function && ((Function)scopeHolder).isClosure()) {
        Collection<Variable> usedVariables = PhpPsiUtil.getUsedVariables((Function)scopeHolder);
        for (Variable usedVariable : usedVariables) {
          if (usedVariable != null && PhpLangUtil.equalsVariableNames(variable.getName(), usedVariable.getName()) &&
              !handToProcessor(usedVariable, processor, parent)) {
            return false;
          }
        }
      }

      // A variable that resolves to a field or parameter is traced further through that
      // declaration's own sources.
      PsiElement resolvedVariable = variable.resolve();
      if (resolvedVariable instanceof Field) {
        return processFieldUsages((Field)resolvedVariable, parent, processor);
      }
      else if (resolvedVariable instanceof Parameter) {
        return processParameterUsages((Parameter)resolvedVariable, parent, processor);
      }
    }
    // A variable that resolves to neither of these reaches this chain, matches no branch, and ends
    // with true.
    if (expression instanceof FunctionReference) {
      return processMethodReturnValue((FunctionReference)expression, processor, parent);
    }
    else if (expression instanceof Field) {
      return processFieldUsages((Field)expression, parent, processor);
    }
    else if (expression instanceof Parameter) {
      return processParameterUsages((Parameter)expression, parent, processor);
    }
    else if (expression instanceof AssignmentExpression) {
      // Recurses on the assignment's target (getVariable), so the whole assignment is traced like
      // its left-hand side.
      AssignmentExpression assignment = (AssignmentExpression)expression;
      PsiElement rExpression = assignment.getVariable();
      if (rExpression != null) {
        return processUsagesFlownDownTo(rExpression, processor, parent);
      }
    }
    else if (expression instanceof TernaryExpression) {
      // Either branch of a ternary can supply the value, so both are reported, true variant first.
      TernaryExpression conditional = (TernaryExpression)expression;
      PsiElement thenE = conditional.getTrueVariant();
      PsiElement elseE = conditional.getFalseVariant();
      if (thenE != null && !handToProcessor(thenE, processor, parent)) return false;
      if (elseE != null && !handToProcessor(elseE, processor, parent)) return false;
    }

    return true;
  }

  /**
   * Handles `(string)` casts and other cast expressions; returns null for anything else, and also
   * when no matching class has `__toString`.
   */
  @Nullable
  private static Boolean tryHandleCast(@NotNull PsiElement expression, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    Boolean result = null;
    if (expression instanceof UnaryExpression) {
      UnaryExpression unaryExpression = (UnaryExpression)expression;
      PhpPsiElement value = unaryExpression.getValue();
      // For a string cast of a typed operand, each class in the operand's type is looked up by
      // short name, for example `\A\Foo` becomes `Foo`, and the return values of its `__toString`
      // become sources.
      if (value instanceof PhpTypedElement && PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opSTRING_CAST)) {
        PhpType phpType = ((PhpTypedElement)value).getType();

        PhpIndex index = PhpIndex.getInstance(value.getProject());
        for (String type : phpType.getTypes()) {
          String className = PhpLangUtil.toShortName(type);
          PhpClass clazz = index.getClassByName(className);
          if (clazz != null) {
            Method toStringMethod = clazz.findMethodByName("__toString");

            if (toStringMethod != null) {
              result = processMethodReturnValue(toStringMethod, processor, parent);
              if (!result) return false;
            }
          }
        }
      }
      else if (value != null && PhpPsiUtil.isOfType(expression, PhpElementTypes.CAST_EXPRESSION)) {
        result = handToProcessor(value, processor, parent);
      }
    }

    return result;
  }

  /**
   * Applies only when the variable sits in a `global` statement and resolves to another variable;
   * that declaration's references are then processed. Returns null otherwise.
   */
  private static Boolean tryGlobalDeclaration(@NotNull Variable variable, PsiElement par, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    if (par instanceof Global) {
      final PsiElement resolve = variable.resolve();

      if (resolve instanceof Variable) {
        return processEntityReferences((Variable)resolve, parent, processor);
      }
    }

    return null;
  }

  /**
   * For a variable bound by a catch clause, reports the arguments of throw statements found in the
   * enclosing try. Returns null when the structure, the scope holder, the grandparent usage or the
   * try instruction is missing.
   */
  @Nullable
  private static Boolean tryHandleVariableFromCatch(PsiElement par, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    if (par instanceof Catch) {
      PsiElement parParent = par.getParent();

      if (parParent instanceof Try) {
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(parParent);

        if (scopeHolder == null) {
          return null;
        }

        PhpControlFlow controlFlow = scopeHolder.getControlFlow();
        SliceUsage grandParentUsage = parent.getParent();
        if (grandParentUsage == null) {
          return null;
        }
        PhpStatementInstruction tryInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, (Try)parParent);

        if (tryInstruction == null) {
          return null;
        }
        // Records whether the processor refused a usage, because the result of the walk itself is
        // not checked.
        final Ref<Boolean> proceed = new Ref<>(true);
        // walks the try body, handing every thrown value over until a catch condition is reached
        PhpInstructionProcessor instructionProcessor = new PhpInstructionProcessor() {
          @Override
          public boolean processThrowInstruction(PhpThrowInstruction instruction) {
            PsiElement argument = instruction.getArgument();
            if (argument != null) {
              if (!handToProcessor(argument, processor, parent)) {
                proceed.set(false);
                return false;
              }
            }
            return super.processThrowInstruction(instruction);
          }

          @Override
          public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
            // Returning false here ends the walk at a catch condition, so throws in catch bodies
            // are not reported.
            return false;
          }
        };
        PhpControlFlowUtil.processSuccessors(tryInstruction, false, instructionProcessor);

        return proceed.get();
      }
    }

    return null;
  }

  /**
   * Applies only when element is the target of psiParent; for `$a = $b + 1` with element `$a`, the
   * usage reported is `$b + 1`. Returns null when element is not the target or the value is
   * missing.
   */
  @Nullable
  private static Boolean tryHandleAssignmentVariable(PhpPsiElement element, PsiElement psiParent, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    if (psiParent instanceof AssignmentExpression && element.equals(((AssignmentExpression)psiParent).getVariable())) {
      PhpPsiElement value = ((AssignmentExpression)psiParent).getValue();
      if (value != null) {
        return handToProcessor(value, processor, parent);
      }
    }

    return null;
  }

  /**
   * Wraps the element in a slice usage and returns the processor's answer.
   */
  private static boolean handToProcessor(@NotNull PsiElement expression, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    // An element parsed inside a DummyHolder is replaced by the holder's context, so the reported
    // usage points at the element the holder stands in for.
    PsiElement realExpression = expression.getParent() instanceof DummyHolder ? expression.getParent().getContext() : expression;
    assert realExpression != null;
    final SliceUsage usage = createSliceUsage(realExpression, parent);
    if (!processor.process(usage)) return false;

    return true;
  }

  /**
   * A call that does not resolve to a function gives no sources and lets the search go on.
   */
  private static boolean processMethodReturnValue(@NotNull FunctionReference methodCallExpr, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    final PsiElement r = methodCallExpr.resolve();

    if (!(r instanceof Function)) {
      return true;
    }

    return processMethodReturnValue((Function)r, processor, parent);
  }

  /**
   * Reports every returned expression of the function and, for methods, of overriding methods
   * within the slice scope.
   */
  private static boolean processMethodReturnValue(@NotNull Function functionCalled, @NotNull Processor<SliceUsage> processor, @NotNull SliceUsage parent) {
    class MyPhpInstructionProcessor extends PhpInstructionProcessor {
      /**
       * One flag is shared by the callee walk and every override walk, so a stop in any of them is
       * seen by the later checks.
       */
      public volatile boolean stopped = false;
      public boolean processReturnInstruction(final PhpReturnInstruction instruction) {
        PsiElement argument = instruction.getArgument();
        if (argument != null) {
          if (!handToProcessor(argument, processor, parent)) {
            stopped = true;
            return false;
          }
        }
        return true;
      }
    }
    final MyPhpInstructionProcessor instructionProcessor = new MyPhpInstructionProcessor();
    // Walks backwards from the exit point, so each return statement that can reach it is visited.
    PhpControlFlowUtil.processPredecessors(functionCalled.getControlFlow().getExitPoint(), true, instructionProcessor);
    if (instructionProcessor.stopped) return false;

    if (functionCalled instanceof Method) {
      final Method methodCalled = (Method)functionCalled;

      PhpClassHierarchyUtils.HierarchyClassMemberProcessor memberProcessor = (classMember, subClass, baseClass) -> {
        // Overrides outside the slice scope are skipped, but the hierarchy walk still goes on.
        if (!parent.getScope().contains(classMember)) return true;
        if (!(classMember instanceof Method)) return true;

        PhpControlFlowUtil.processPredecessors(((Method)classMember).getControlFlow().getExitPoint(), true, instructionProcessor);
        return !instructionProcessor.stopped;
      };

      // The hierarchy walk stops as soon as the callback returns false, that is, once the flag is
      // set.
      return PhpClassHierarchyUtils.processOverridingMembers(methodCalled, PhpIndex.getInstance(functionCalled.getProject()), memberProcessor);
    }

    return !instructionProcessor.stopped;
  }

  /**
   * A field's sources are its default value plus every assignment or increment of the field within
   * the slice scope.
   */
  private static boolean processFieldUsages(@NotNull Field field, @NotNull SliceUsage parent, @NotNull Processor<SliceUsage> processor) {
    PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      ASTNode nameNode = field.getNameNode();

      // The default value is skipped when its node is the name node itself, so the field name is
      // not reported as a value.
      if (nameNode != null && !nameNode.equals(defaultValue.getNode())) {
        if (!handToProcessor(defaultValue, processor, parent)) return false;
      }
    }

    return processEntityReferences(field, parent, processor);
  }

  /**
   * Scans the references in the slice scope and, for each PHP reference, reports the value
   * assigned to it or the `++`/`--` expression around it; other references are passed over.
   */
  private static boolean processEntityReferences(@NotNull PhpPsiElement variable,
                                                 @NotNull SliceUsage parent,
                                                 @NotNull Processor<SliceUsage> processor) {
    SearchScope searchScope = parent.getScope().toSearchScope();

    return ReferencesSearch.search(variable, searchScope).forEach((Processor<PsiReference>)reference -> {
      // Checks for cancellation on each reference, so a long search can be stopped.
      ProgressManager.checkCanceled();

      PsiElement element = reference.getElement();
      if (!(element instanceof PhpReference)) {
        return true;
      }

      PhpReference referenceExpression = (PhpReference)element;
      PsiElement parentExpr = referenceExpression.getParent();

      Boolean value = tryHandleAssignmentVariable(referenceExpression, parentExpr, processor, parent);
      if (value != null) return value;

      value = tryHandleUnaryExpression(referenceExpression, parentExpr, processor, parent);
      if (value != null) return value;

      return true;
    });
  }

  /**
   * For `$i++` or `--$i` where the reference is the operand, the whole increment or decrement
   * expression is reported, since it writes the new value. Returns null for any other parent.
   */
  @Nullable
  protected static Boolean tryHandleUnaryExpression(PhpPsiElement referenceExpression,
                                                    PsiElement parentExpr,
                                                    @NotNull Processor<SliceUsage> processor,
                                                    @NotNull SliceUsage parent) {
    if (parentExpr instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(((UnaryExpression)parentExpr).getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT) &&
        referenceExpression.equals(((UnaryExpression)parentExpr).getValue())) {
      return handToProcessor(parentExpr, processor, parent);
    }
    return null;
  }

  /**
   * Each usage records the parent usage, whose scope bounds the searches done for the new usage.
   */
  @NotNull
  static SliceUsage createSliceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
    PhpSliceUsage usage = new PhpSliceUsage(element, parent);
    return usage;
  }

  /**
   * Marks the point where the analysis gives up instead of following the data further.
   */
  @NotNull
  private static SliceUsage createTooComplexDFAUsage(@NotNull PsiElement element,
                                                     @NotNull SliceUsage parent) {
    SliceTooComplexDFAUsage usage = new SliceTooComplexDFAUsage(element, parent);
    return usage;
  }

  /**
   * A parameter's sources are its default value and the argument at its position in every call to
   * the function or to the deepest methods it overrides.
   */
  private static boolean processParameterUsages(@NotNull Parameter parameter, @NotNull final SliceUsage parent,
                                                @NotNull final Processor<SliceUsage> processor) {

    // default value
    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      if (!handToProcessor(defaultValue, processor, parent)) return false;
    }

    // A parameter outside any function has no call sites, so only its default value counts.
    Function function = (Function)PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF);
    if (function == null) return true;

    // The set keeps a function from being searched twice if it is also found among its own super
    // methods.
    Collection<Function> superMethods = new THashSet<>();
    superMethods.add(function);

    if (function instanceof Method) {
      superMethods.addAll(PhpSliceForwardUtil.findDeepestSuperMethods((Method)function, parent.getScope()));
    }

    final boolean isVariadic = parameter.isVariadic();
    int index = ArrayUtil.indexOf(function.getParameters(), parameter);
    // The parameter is taken from this function's list, so its position is expected to be found.
    assert index != -1;

    // References found through more than one searched method are processed once; the set is
    // accessed under a lock.
    final Set<PsiReference> processed = new THashSet<>();
    Processor<PsiReference> methodReferenceProcessor = reference -> {
      ProgressManager.checkCanceled();
      synchronized (processed) {
        if (!processed.add(reference)) return true;
      }

      PsiElement refElement = reference.getElement();
      PsiElement[] parameters = null;
      // Arguments come from a call's own list, or from the enclosing `new` expression when the
      // reference names a class.
      if (refElement instanceof FunctionReference) {
        parameters = ((FunctionReference)refElement).getParameters();
      }
      else if (refElement instanceof ClassReference) {
        PsiElement refParent = refElement.getParent();
        if (refParent instanceof NewExpression) {
          parameters = ((NewExpression)refParent).getParameters();
        }
      }

      return handParametersToProcessor(parent, processor, isVariadic, index, parameters);
    };

    for (Function superMethod : superMethods) {
      // An anonymous class constructor is called through the arguments written in the class's own
      // parameter list, so those are read directly and no reference search is made.
      if (isAnonymousClassConstructor(superMethod)) {
        PhpClass containingClass = ((Method)superMethod).getContainingClass();
        assert containingClass != null;
        ParameterList parameterList = (ParameterList)PhpPsiUtil.getChildOfType(containingClass, PhpElementTypes.PARAMETER_LIST);
        if (parameterList != null) {
          if (!handParametersToProcessor(parent, processor, isVariadic, index, parameterList.getParameters())) {
            return false;
          }
        }
      }
      else {
        if (!ReferencesSearch.search(superMethod, parent.getScope().toSearchScope(), true).forEach(methodReferenceProcessor)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True only for the constructor of an anonymous class.
   */
  private static boolean isAnonymousClassConstructor(Function function) {
    if (function instanceof Method) {
      Method method = (Method)function;

      PhpClass containingClass = method.getContainingClass();
      if (containingClass != null && containingClass.isAnonymous() &&
          method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        return true;
      }
    }
    return false;
  }

  /**
   * Picks the arguments that bind to the parameter at index. A null array, or one too short to
   * reach index, gives nothing and lets the search go on.
   */
  private static boolean handParametersToProcessor(@NotNull SliceUsage parent,
                                                   @NotNull Processor<SliceUsage> processor,
                                                   boolean isVariadic,
                                                   int index,
                                                   PsiElement[] parameters) {
    if (parameters == null) {
      return true;
    }

    if (index >= parameters.length) {
      return true;
    }

    // A variadic parameter collects every argument from index on; for index 1 and arguments (a, b,
    // c), both b and c are reported.
    if (isVariadic) {
      for (int i = index; i < parameters.length; i++) {
        PsiElement passExpression = parameters[i];
        if (!handToProcessor(passExpression, processor, parent)) {
          return false;
        }
      }

      return true;
    }

    // A plain parameter binds exactly one argument; with index 2 and two arguments, the length
    // check above has already returned.
    PsiElement passExpression = parameters[index];
    return handToProcessor(passExpression, processor, parent);
  }

}
