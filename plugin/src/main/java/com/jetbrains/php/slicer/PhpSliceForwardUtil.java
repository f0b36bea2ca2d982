/*
 * Computes one forward step of a PHP data-flow slice: for a given PSI element it finds the places
 * its value flows to next and hands each to the processor as a SliceUsage.
 * processUsagesFlownFromThe is the entry point. It first checks whether the element itself feeds
 * an assignment, argument, return or default value through getAssignmentTarget. Otherwise it
 * searches references of a variable, parameter, function or field and classifies each one in
 * processAssignmentTarget as an expandable usage, a leaf usage or a dereference usage. Parameters
 * and methods are widened across the class hierarchy with findDeepestSuperMethods and overriding
 * members, and results are filtered by the parent usage's scope. The boolean results carry the
 * processor's stop signal outward.
 */
package com.jetbrains.php.slicer;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.slicer.SliceUsage;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEval;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSliceForwardUtil {
  /**
   * Checks the element as a value source before any kind-specific search, so in `$a = $b` slicing
   * `$b` yields `$a` directly. Unhandled element kinds return true and contribute nothing.
   */
  public static boolean processUsagesFlownFromThe(@NotNull PsiElement element, @NotNull Processor<SliceUsage> processor, @NotNull PhpSliceUsage parent) {
    PsiElement target = getAssignmentTarget(element);
    if (target != null) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(target, parent);
      return processor.process(usage);
    }
    if (element instanceof Variable) {
      return processAssignedFrom(element, element, parent, processor);
    }
    if (element instanceof Parameter) {
      return processAssignedFrom(element, element, parent, processor);
    }
    if (element instanceof Function) {
      return processAssignedFrom(element, element, parent, processor);
    }
    if (element instanceof Field){
      return processAssignedFrom(element, element, parent, processor);
    }
    if (element instanceof PhpTraitUseRule){
      return processTraitUseRule((PhpTraitUseRule) element, parent, processor);
    }
    //add result of exception type processing
    if (element instanceof PhpThrow){
      return processThrow(element, processor, parent);
    }
    return true;
  }

  /**
   * Reports the exception variable of every catch clause of the nearest enclosing try, skipping
   * catch clauses without a variable. With no enclosing try nothing is reported and the slice
   * continues.
   */
  protected static boolean processThrow(@NotNull PsiElement element, @NotNull Processor<SliceUsage> processor, @NotNull PhpSliceUsage parent) {
    Try tryElement = PhpPsiUtil.getParentByCondition(element, candidate -> candidate instanceof Try);
    if (tryElement == null) return true;

    for (Catch catchClause : tryElement.getCatchClauses()) {
      Variable exception = catchClause.getException();
      if (exception == null) continue;
      SliceUsage usage = PhpSliceUtil.createSliceUsage(exception, parent);
      if (!processor.process(usage)) return false;
    }
    return true;
  }

  /**
   * Routes by element kind to a reference search. Each search is paired with a context that cuts
   * off earlier references and a lower-border Ref that cuts off references after an increment or
   * decrement.
   */
  private static boolean processAssignedFrom(PsiElement from, PsiElement context, PhpSliceUsage parent, @NotNull Processor<SliceUsage> processor) {
    if (from instanceof Variable) {
      // A variable is its own context, so references textually before it are skipped. The fresh
      // Ref starts empty and is shared by every reference this search returns.
      return searchReferencesAndProcessAssignmentTarget(from, context, new Ref<>(), parent, processor);
    }
    if (from instanceof Field){
      // Fields get neither a context nor a border, so every reference found counts wherever it
      // sits.
      return searchReferencesAndProcessAssignmentTarget(from, null, null, parent, processor);
    }
    if (from instanceof Parameter) {
      Parameter parameter = (Parameter) from;
      Function function = PhpPsiUtil.getParentByCondition(parameter, false, Function.INSTANCEOF);
      if (function == null) return false;

      Collection<Parameter> parametersToAnalyze = new THashSet<>();
      if (function instanceof Method) {
        Method method = (Method)function;

        // Position of the parameter in its own method. A value of -1 makes the implementor loop
        // below add nothing.
        int index = ArrayUtilRt.find(method.getParameters(), parameter);

        // The method plus its deepest in-scope super methods form the roots. Every member
        // overriding any root is then gathered, so the same positional parameter is sliced in
        // sibling overrides too: slicing B::f's second parameter also follows C::f's second
        // parameter when both override A::f.
        Collection<Method> superMethods = new THashSet<>(findDeepestSuperMethods(method, parent.getScope()));
        superMethods.add(method);

        THashSet<Method> implementors = new THashSet<>(superMethods);
        final PhpIndex phpIndex = PhpIndex.getInstance(method.getProject());
        for (Method superMethod : superMethods) {
          ProgressManager.checkCanceled();
          final PhpClassHierarchyUtils.HierarchyClassMemberProcessor implementorsProcessor = (classMember, subClass, baseClass) -> {
            ProgressManager.checkCanceled();
            if (classMember instanceof Method) {
              implementors.add((Method)classMember);
            }

            return true;
          };
          final boolean processed = PhpClassHierarchyUtils.processOverridingMembers(superMethod, phpIndex, implementorsProcessor);
          if (!processed) return false;
        }

        for (Method implementor : implementors) {
          ProgressManager.checkCanceled();
          // Implementors outside the analysis scope are dropped, including the starting method if
          // it lies outside.
          if (!parent.params.scope.contains(implementor)) continue;
          Parameter[] parameters = implementor.getParameters();
          // Matching is by position only, so an implementor with fewer parameters than index + 1
          // contributes nothing.
          if (index != -1 && index < parameters.length) {
            parametersToAnalyze.add(parameters[index]);
          }
        }
      }
      else {
        // A plain function has no hierarchy, so only the parameter itself is searched.
        parametersToAnalyze.add(parameter);
      }

      for (Parameter psiParameter : parametersToAnalyze) {
        ProgressManager.checkCanceled();
        // Each parameter gets its own empty border and no context, so a border set by `$p++` in
        // one implementor never limits another.
        if (!searchReferencesAndProcessAssignmentTarget(psiParameter, null, new Ref<>(), parent, processor)) return false;
      }

      return true;
    }

    // Searches the call sites of the function and of its deepest super methods; each call
    // reference is then classified like any other reference.
    if (from instanceof Function) {
      Collection<Function> functionsToProcess = new THashSet<>();
      functionsToProcess.add((Function)from);

      if (from instanceof Method) {
        Method method = (Method)from;
        functionsToProcess.addAll(findDeepestSuperMethods(method, parent.getScope()));

        // The name is compared exactly, so only a method spelled `__toString` also reports string
        // casts of its class's instances.
        if (method.getNameCS().equals("__toString")) {
          handleToStringMagicMethod(method, processor, parent);
        }
      }

      // Deduplicates references reached through more than one function in the set. The set is
      // touched inside synchronized so concurrent search callbacks do not race on it.
      Set<PsiReference> processed = new THashSet<>();
      // No border is used for call sites, so no offset cutoff applies to them.
      Ref<PsiElement> lowerBorder = null;
      for (Function containingMethod : functionsToProcess) {
        if (!ReferencesSearch.search(containingMethod, parent.getScope().toSearchScope(), true).forEach(reference -> {
          ProgressManager.checkCanceled();
          synchronized (processed) {
            if (!processed.add(reference)) return true;
          }
          PsiElement referenceElement = reference.getElement();
          return processAssignmentTarget(referenceElement, parent, lowerBorder, processor);
        })) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Finds instances of the method's class and reports string casts applied to them. It covers `new
   * C` assigned to a variable (casts of that variable's references), `(string) new C` directly,
   * and variables documented as C in a param tag.
   */
  private static void handleToStringMagicMethod(Method method, @NotNull Processor<SliceUsage> processor, PhpSliceUsage parent) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      ReferencesSearch.search(containingClass, parent.getScope().toSearchScope(), true).forEach(reference -> {
        if (reference instanceof ClassReference) {
          PsiElement par = ((ClassReference)reference).getParent();

          if (par instanceof NewExpression) {
            PsiElement grandParent = par.getParent();

            if (grandParent instanceof AssignmentExpression) {
              //looking for the variable the new instance is assigned to
              PhpPsiElement variable = ((AssignmentExpression)grandParent).getVariable();
              if (variable != null) {
                searchReferencesAndProcessVariableToStringCasts(variable, processor, parent);
              }
            }
            else {
              //string cast applied directly to the new expression
              tryHandleToStringCast(grandParent, processor, parent);
            }
          }

        }
        else if (reference instanceof PhpDocType) {
          PsiElement par = ((PhpDocType)reference).getParent();
          if (par instanceof PhpDocParamTag) {
            PhpIndex index = PhpIndex.getInstance(par.getProject());
            // Looks up variables by the tag's variable name through the index and keeps those
            // inside the slice scope.
            index.getVariablesByName(((PhpDocParamTag)par).getVarName())
              .stream()
              .filter(parent.getScope()::contains)
              .forEach(docVariable -> searchReferencesAndProcessVariableToStringCasts(docVariable, processor, parent));
          }
        }
      });
    }
  }

  /**
   * Searches references of the variable and passes each reference's parent on, so a `(string)$v`
   * around any reference is reported.
   */
  private static void searchReferencesAndProcessVariableToStringCasts(PhpPsiElement variable,
                                                                      @NotNull Processor<SliceUsage> processor,
                                                                      PhpSliceUsage parent) {
    ReferencesSearch.search(variable, parent.getScope().toSearchScope(), true).forEach(variableReference -> {
      if (variableReference instanceof Variable) {
        //string cast of the variable holding the new instance
        PsiElement variableParent = ((Variable)variableReference).getParent();
        tryHandleToStringCast(variableParent, processor, parent);
      }
    });
  }

  /**
   * Only a unary string cast produces a usage; any other parent is ignored.
   */
  private static void tryHandleToStringCast(PsiElement elementParent,
                                            @NotNull Processor<SliceUsage> processor,
                                            PhpSliceUsage parent) {
    if (elementParent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(((UnaryExpression)elementParent).getOperation(), PhpTokenTypes.opSTRING_CAST)) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(elementParent, parent);
      processor.process(usage);
    }
  }

  /**
   * Uses the default search scope; scope filtering happens later in processAssignmentTarget. With
   * a context at offset 120, a reference at offset 80 is skipped and one at 150 is classified.
   */
  private static boolean searchReferencesAndProcessAssignmentTarget(@NotNull PsiElement element,
                                                                    @Nullable PsiElement context,
                                                                    @Nullable Ref<PsiElement> lowerBorder,
                                                                    PhpSliceUsage parent,
                                                                    Processor<SliceUsage> processor) {
    return ReferencesSearch.search(element).forEach(reference -> {
              PsiElement referenceElement = reference.getElement();
              if (context != null && referenceElement.getTextOffset() < context.getTextOffset()) return true;
              return processAssignmentTarget(referenceElement, parent, lowerBorder, processor);
            }
    );
  }

  /**
   * Classifies one reference by its surroundings; the first matching case wins, so the order of
   * the checks decides the usage kind. The scope and border checks come first so that filtered
   * references never produce a usage.
   */
  private static boolean processAssignmentTarget(PsiElement element,
                                                 PhpSliceUsage parent,
                                                 @Nullable Ref<PsiElement> lowerBorder,
                                                 Processor<SliceUsage> processor) {
    if (!parent.params.scope.contains(element)) return true;
    //we cannot trust our empty lowerBorder
    if (lowerBorder != null && !lowerBorder.isNull() && element.getTextOffset() > lowerBorder.get().getTextOffset()) return true;

    PsiElement target = getAssignmentTarget(element);

    // The usage wraps the reference itself, not the resolved target.
    if (target != null) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(element, parent);
      return processor.process(usage);
    }

    // Matches `$i++`, `$i--`, `++$i` and `--$i` where the reference is the operand.
    final PsiElement psiParent = element.getParent();
    if (psiParent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(psiParent, PhpElementTypes.POSTFIX_EXPRESSION, PhpElementTypes.INFIX_WRITE_EXPRESSION) &&
        PhpPsiUtil.isOfType(((UnaryExpression)psiParent).getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT) &&
        element.equals(((UnaryExpression)psiParent).getValue())) {
      // Keeps the border at the earliest such expression: a border at 300 becomes 180 when `$i++`
      // at 180 is seen.
      if (lowerBorder != null && (lowerBorder.isNull() || lowerBorder.get().getTextOffset() > psiParent.getTextOffset())) {
        lowerBorder.set(psiParent);
      }

      // Only the postfix form yields a usage, since in PHP it evaluates to the value before the
      // change. The prefix form only moves the border and falls through to the checks below.
      if (PhpPsiUtil.isOfType(psiParent, PhpElementTypes.POSTFIX_EXPRESSION)) {
        SliceUsage usage = PhpSliceUtil.createSliceUsage(psiParent, parent);
        return processor.process(usage);
      }
    }

    // Output, eval, empty, isset, exit and array-literal entries end the slice with a leaf usage.
    if (isTerminalKeywordExpression(psiParent)) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    //TODO: support other operations
    if (psiParent instanceof SelfAssignmentExpression && element.equals(((SelfAssignmentExpression)psiParent).getValue())) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // The leaf wraps the whole binary expression, e.g. `$a + 1`, not just the operand.
    if (psiParent instanceof BinaryExpression &&
        (element.equals(((BinaryExpression)psiParent).getLeftOperand()) || element.equals(((BinaryExpression)psiParent).getRightOperand()))) {
      SliceUsage usage = new PhpSliceLeafUsage(psiParent, parent);
      return processor.process(usage);
    }

    // A reference used as the condition of if, elseif, foreach, while or do-while becomes a leaf.
    if (psiParent instanceof ControlStatement && element.equals(((ControlStatement)psiParent).getCondition()) &&
        PhpPsiUtil.appliesAtLeastOne(psiParent, If.INSTANCEOF, ElseIf.INSTANCEOF, ForeachStatement.INSTANCEOF, While.INSTANCEOF, DoWhile.INSTANCEOF)) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    if (psiParent instanceof PhpSwitch && element.equals(((PhpSwitch)psiParent).getArgument())) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // A throw gets a regular usage; processUsagesFlownFromThe routes PhpThrow elements to
    // processThrow, which continues to the catch variables.
    if (psiParent instanceof PhpThrow) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(psiParent, parent);
      return processor.process(usage);
    }

    // Reported only when instance dereferences are enabled in the slice parameters; the usage
    // wraps the member reference, e.g. `$obj->run()`.
    if (parent.params.showInstanceDereferences && isDereferenced(element)) {
      SliceUsage usage = new PhpSliceDereferenceUsage(psiParent, parent);
      return processor.process(usage);
    }

    // Any other context reports nothing and lets the search continue.
    return true;
  }

  /**
   * True only for a PHP reference used as the qualifier of a member reference, e.g. `$a` in
   * `$a->b` but not `b`.
   */
  private static boolean isDereferenced(PsiElement element) {
    if (!(element instanceof PhpReference)) return false;
    PsiElement parent = element.getParent();
    if (!(parent instanceof MemberReference)) return false;
    return element.equals(((MemberReference)parent).getClassReference());
  }

  @Nullable
  private static PsiElement getAssignmentTarget(PsiElement element) {
    element = complexify(element);

    PsiElement target = null;
    PsiElement parent = element.getParent();
    // Only plain `=` counts; compound assignments are handled as leaves in
    // processAssignmentTarget.
    if (parent instanceof AssignmentExpression && !(parent instanceof SelfAssignmentExpression)) {
      AssignmentExpression assignment = (AssignmentExpression)parent;
      if (element.equals(assignment.getValue())) {
        PsiElement left = assignment.getVariable();
        // A non-variable left side such as `$this->f` is resolved to its declaration, while a
        // variable stays as the written variable.
        if (left instanceof PhpReference && !(left instanceof Variable)) {
          target = ((PhpReference)left).resolve();
        }
        else {
          target = left;
        }
      }
    }
    else if (parent instanceof ParameterList) {
      PsiElement grandParent = parent.getParent();
      PsiElement resolvePotentialFunction = null;
      if (grandParent instanceof FunctionReference) {
        FunctionReference methodCall = (FunctionReference)grandParent;
        resolvePotentialFunction = methodCall.resolve();
      }
      else if (grandParent instanceof NewExpression) {
        ClassReference classReference = ((NewExpression)grandParent).getClassReference();
        if (classReference != null) {
          PsiElement referenceResolve = classReference.resolve();
          resolvePotentialFunction = referenceResolve instanceof Method
                                     ? (Method)referenceResolve
                                     : referenceResolve instanceof PhpClass ? ((PhpClass)referenceResolve).getConstructor() : null;
        }
      }
      else if (grandParent instanceof PhpClass) {
        resolvePotentialFunction = ((PhpClass)grandParent).getConstructor();
      }

      if (resolvePotentialFunction instanceof Function) {
        PsiElement[] expressions = ((ParameterList)parent).getParameters();
        // Positional mapping: the third argument, index 2, maps to parameters[2]; an argument past
        // the last declared parameter gets no target.
        int index = ArrayUtilRt.find(expressions, element);
        Function method = (Function)resolvePotentialFunction;
        if (index != -1) {
          Parameter[] parameters = method.getParameters();
          if (index < parameters.length) {
            target = parameters[index];
          }
        }
      }
    }
    else if (parent instanceof PhpReturn) {
      PhpReturn statement = (PhpReturn)parent;
      if (element.equals(statement.getArgument())) {
        target = PhpPsiUtil.getParentByCondition(statement, Function.INSTANCEOF);
      }
    }
    else if (parent instanceof PhpPsiElement && PhpPsiUtil.isOfType(parent, PhpElementTypes.PARAMETER_DEFAULT_VALUE)) {
      target = PhpPsiUtil.getParentByCondition(parent, Parameter.INSTANCEOF);
    }
    else if (element instanceof MethodReference && parent instanceof PhpTraitUseRule && element.equals(((PhpTraitUseRule)parent).getOriginalReference())) {
      target = parent;
    }
    else if (parent instanceof Field && element.equals(((Field)parent).getDefaultValue())){
      target = parent;
    }
    else if (parent instanceof TernaryExpression &&
             (element.equals(((TernaryExpression)parent).getFalseVariant()) ||
              element.equals(((TernaryExpression)parent).getTrueVariant()))) {
      target = getAssignmentTarget(parent);
    }
    return target;
  }

  private static boolean processTraitUseRule(PhpTraitUseRule element, PhpSliceUsage parent, Processor<SliceUsage> processor){
    return true;
  }

  @NotNull
  public static PsiElement complexify(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(parent, PhpElementTypes.CAST_EXPRESSION) &&
        element.equals(((UnaryExpression)parent).getValue())) {
      return complexify(parent);
    }
    return element;
  }

  public static Collection<Method> findDeepestSuperMethods(@NotNull Method method, AnalysisScope scope) {
    // Keyed by the class the member is found in. Only in-scope members are put in or remove the entries
    // of their subclasses; out-of-scope members change nothing. The result is empty when no in-scope
    // super member exists.
    final Map<PhpClass, Method> directlyOverridenMethodsMap = new THashMap<>();
    final PhpClassHierarchyUtils.HierarchyClassMemberProcessor processor = (classMember, subClass, baseClass) -> {
      ProgressManager.checkCanceled();
      if (classMember instanceof Method) {
        if (scope.contains(classMember) &&
            directlyOverridenMethodsMap.keySet().stream().noneMatch(c -> PhpClassHierarchyUtils.isSuperClass(c, subClass, false))) {
          directlyOverridenMethodsMap.keySet().removeIf(c -> PhpClassHierarchyUtils.isSuperClass(subClass, c, false));
          directlyOverridenMethodsMap.put(subClass, (Method)classMember);
        }
      }
      return true;
    };

    // a method found in a base class replaces the ones recorded for its subclasses, so only the deepest ones remain
    PhpClassHierarchyUtils.processSuperMembers(method, processor);

    // The result is the map's values view; both callers copy it into their own collections.
    return directlyOverridenMethodsMap.values();
  }

  /**
   * A null element is false. The last case matches an element whose direct parent is an array
   * creation expression, i.e. a reference inside an array literal entry.
   */
  private static boolean isTerminalKeywordExpression(@Nullable PsiElement element) {
    return element instanceof PhpPrintExpression ||
           element instanceof PhpEchoStatement ||
           element instanceof PhpEval ||
           element instanceof PhpEmpty ||
           element instanceof PhpIsset ||
           element instanceof PhpExit ||
           (element instanceof PhpPsiElement && element.getParent() instanceof ArrayCreationExpression);
  }
}
