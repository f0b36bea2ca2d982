/*
 * Finds where a PHP value flows forward for dataflow slicing and reports each destination as a
 * SliceUsage passed to a Processor. processUsagesFlownFromThe first asks getAssignmentTarget
 * whether the element itself is handed somewhere: an assignment right side, a call argument, a
 * return value, a default value or a ternary branch. Otherwise it dispatches by element kind to
 * reference searches whose hits are classified one by one by processAssignmentTarget. Most
 * routines return false as soon as the processor returns false, which stops the walk. For
 * parameters and methods the search widens over the class hierarchy through
 * findDeepestSuperMethods and overriding methods, limited to the slice's analysis scope.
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
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; no state is kept between calls, and every search carries its scope and
 * options in the parent usage.
 */
public final class PhpSliceForwardUtil {

  /**
   * Returns the processor's answer or true. When the element is already passed on, for example
   * `$b` in `$a = $b` gives `$a`, only that single target is reported and no reference search
   * runs. Element kinds not listed below report nothing and return true.
   */
  public static boolean processUsagesFlownFromThe(@NotNull PsiElement element, @NotNull Processor<? super SliceUsage> processor, @NotNull PhpSliceUsage parent) {
    PsiElement target = getAssignmentTarget(element);
    if (target != null) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(target, parent);
      return processor.process(usage);
    }

    // Variables, parameters, functions and fields all go through processAssignedFrom, with the
    // element also serving as the position context.
    if (element instanceof Variable) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof Parameter) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof Function) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof Field) {
      return processAssignedFrom(element, element, parent, processor);
    }
    else if (element instanceof PhpTraitUseRule) {
      // Trait use rules currently report nothing and return true.
      return processTraitUseRule((PhpTraitUseRule) element, parent, processor);
    }
    else if (element instanceof PhpThrowExpression) {
      return processThrow(element, processor, parent);
    }
    return true;
  }

  /**
   * Reports the exception variable of every catch clause of the nearest enclosing try, whatever
   * type each clause catches. A throw outside any try reports nothing and returns true.
   */
  private static boolean processThrow(@NotNull PsiElement element, @NotNull Processor<? super SliceUsage> processor, @NotNull PhpSliceUsage parent) {
    Try tryElement = PhpPsiUtil.getParentByCondition(element, candidate -> candidate instanceof Try);
    if (tryElement == null) {
      return true;
    }
    for (Catch catchClause : tryElement.getCatchClauses()) {
      Variable exception = catchClause.getException();
      if (exception != null) {
        SliceUsage usage = PhpSliceUtil.createSliceUsage(exception, parent);
        if (!processor.process(usage)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * For a variable, references whose offset is before the context are skipped and a fresh border
   * tracks increments. A field gets neither, so all its references are classified and increments
   * never cut the search short. Parameters and functions take the wider paths below.
   */
  private static boolean processAssignedFrom(PsiElement from, PsiElement context, PhpSliceUsage parent, @NotNull Processor<? super SliceUsage> processor) {
    if (from instanceof Variable) {
      return searchReferencesAndProcessAssignmentTarget(from, context, new Ref<>(), parent, processor);
    }
    else if (from instanceof Field) {
      return searchReferencesAndProcessAssignmentTarget(from, null, null, parent, processor);
    }
    else if (from instanceof Parameter parameter) {
      Function function = PhpPsiUtil.getParentOfClass(parameter, false, Function.class);
      // A parameter with no enclosing function ends the walk with false.
      if (function == null) return false;

      Collection<Parameter> parametersToAnalyze = new HashSet<>();

      if (function instanceof Method method) {
        // we need to track parameter choke point via hierarchy to find all related usages
        // in order to achieve it we need to find correct parameter in overriding methods and analyze references to it within analysis scope
        int index = ArrayUtilRt.find(method.getParameters(), parameter);

        // Example: C::f overrides B::f, which overrides A::f, and the slice starts at B::f's
        // second parameter. With A in scope the set is {A::f, B::f}; the overriding pass then adds
        // C::f, and the second parameter of each in-scope method is searched.
        Collection<Method> superMethods = new HashSet<>(findDeepestSuperMethods(method, parent.getScope()));
        superMethods.add(method);

        Set<Method> implementors = new HashSet<>(superMethods);
        for (Method superMethod : superMethods) {
          ProgressManager.checkCanceled();

          boolean processed = PhpClassHierarchyUtils.processOverridingMethods(superMethod, (classMember, subClass, baseClass) -> {
            ProgressManager.checkCanceled();
            implementors.add((Method)classMember);
            return true;
          });

          // The callback above always returns true, so false here comes only from the hierarchy
          // walk itself and aborts the whole search.
          if (!processed) return false;
        }

        for (Method implementor : implementors) {
          ProgressManager.checkCanceled();

          // Methods outside the analysis scope are skipped even though they took part in building
          // the hierarchy.
          if (!parent.params.scope.contains(implementor)) continue;

          Parameter[] parameters = implementor.getParameters();
          // An implementor that declares fewer parameters than the index contributes nothing.
          if (index != -1 && index < parameters.length) {
            parametersToAnalyze.add(parameters[index]);
          }
        }
      }
      else {
        parametersToAnalyze.add(parameter);
      }

      for (Parameter psiParameter : parametersToAnalyze) {
        ProgressManager.checkCanceled();

        // Each parameter gets its own border, so an increment found under one parameter cannot
        // hide references to another. With no context, references located before the declaration
        // are kept too.
        if (!searchReferencesAndProcessAssignmentTarget(psiParameter, null, new Ref<>(), parent, processor)) {
          return false;
        }
      }
    }
    else if (from instanceof Function) {
      // Searches the references of the function and of its deepest in-scope super methods, so a
      // call site such as `$x = f()` yields `$x` through processAssignmentTarget.
      Collection<Function> functionsToProcess = new HashSet<>();
      functionsToProcess.add((Function)from);

      if (from instanceof Method method) {
        functionsToProcess.addAll(findDeepestSuperMethods(method, parent.getScope()));
        if (method.getNameCS().equals("__toString")) {
          // Runs before the reference search, and its processor results are ignored, so a stop
          // request from it does not end this method.
          handleToStringMagicMethod(method, processor, parent);
        }
      }

      // References reachable from several searched methods are classified once; the set is locked
      // because the search callback may run concurrently.
      Set<PsiReference> processed = new HashSet<>();

      // No border: increments at call sites never limit which later references are classified.
      Ref<PsiElement> lowerBorder = null;

      for (Function containingMethod : functionsToProcess) {
        if (!ReferencesSearch.search(containingMethod, parent.getScope().toSearchScope(), true).forEach(reference -> {
          ProgressManager.checkCanceled();

          synchronized (processed) {
            if (!processed.add(reference)) return true;
          }

          PsiElement element = reference.getElement();
          return processAssignmentTarget(element, parent, lowerBorder, processor);
        })) {
          return false;
        }
      }
    }

    return true;
  }

  private static void handleToStringMagicMethod(Method method, @NotNull Processor<? super SliceUsage> processor, PhpSliceUsage parent) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      ReferencesSearch.search(containingClass, parent.getScope().toSearchScope(), true).asIterable().forEach(reference -> {
        if (reference instanceof ClassReference) {

          PsiElement par = ((ClassReference)reference).getParent();
          if (par instanceof NewExpression) {
            PsiElement grandParent = par.getParent();
            if (grandParent instanceof AssignmentExpression) {
              PhpPsiElement variable = ((AssignmentExpression)grandParent).getVariable();
              if (variable != null) {
                searchReferencesAndProcessVariableToStringCasts(variable, processor, parent);
              }
            }
            else {
              tryHandleToStringCast(grandParent, processor, parent);
            }
          }
        }
        else if (reference instanceof PhpDocType) {
          PsiElement par = ((PhpDocType)reference).getParent();
          if (par instanceof PhpDocParamTag) {
            PhpIndex index = PhpIndex.getInstance(par.getProject());
            index.getVariablesByName(((PhpDocParamTag)par).getVarName()).stream().filter(parent.getScope()::contains)
              .forEach(variable -> {
                searchReferencesAndProcessVariableToStringCasts(variable, processor, parent);
              });
          }
        }
      });
    }
  }

  /**
   * Searches the references of the given variable and reports each one that is a Variable directly
   * wrapped in a string cast.
   */
  private static void searchReferencesAndProcessVariableToStringCasts(PhpPsiElement variable, @NotNull Processor<? super SliceUsage> processor, PhpSliceUsage parent) {
    ReferencesSearch.search(variable, parent.getScope().toSearchScope(), true).asIterable()
      .forEach(variableReference -> {
        if (variableReference instanceof Variable) {
          PsiElement variableParent = ((Variable)variableReference).getParent();

          tryHandleToStringCast(variableParent, processor, parent);
        }
      });
  }

  /**
   * Reports the element only if it is a unary expression whose operation is the string cast token;
   * the processor result is dropped.
   */
  private static void tryHandleToStringCast(PsiElement elementParent, @NotNull Processor<? super SliceUsage> processor, PhpSliceUsage parent) {
    if (elementParent instanceof UnaryExpression
        && PhpPsiUtil.isOfType(((UnaryExpression)elementParent).getOperation(), PhpTokenTypes.opSTRING_CAST)) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(elementParent, parent);
      processor.process(usage);
    }
  }

  /**
   * The search uses its default scope; scope filtering happens afterwards in
   * processAssignmentTarget. Example: with the context at offset 100, a reference at offset 80 is
   * skipped and one at 120 is classified.
   */
  private static boolean searchReferencesAndProcessAssignmentTarget(@NotNull PsiElement element,
                                                                    @Nullable PsiElement context,
                                                                    @Nullable Ref<PsiElement> lowerBorder,
                                                                    PhpSliceUsage parent,
                                                                    Processor<? super SliceUsage> processor) {
    return ReferencesSearch.search(element).forEach(reference -> {
      PsiElement element1 = reference.getElement();
      // references located before the context are skipped
      if (context != null && element1.getTextOffset() < context.getTextOffset()) {
        return true;
      }
      return processAssignmentTarget(element1, parent, lowerBorder, processor);
    });
  }

  /**
   * Classifies one reference, and the order of the checks matters: scope, then border, then
   * passing on, increments, and the end points. The first matching case decides the usage. Cases
   * built with createSliceUsage continue the slice from the reported element; leaf usages end it
   * there. A reference matching no case reports nothing and returns true.
   */
  private static boolean processAssignmentTarget(PsiElement element,
                                                 PhpSliceUsage parent,
                                                 @Nullable Ref<PsiElement> lowerBorder,
                                                 Processor<? super SliceUsage> processor) {
    if (!parent.params.scope.contains(element)) {
      return true;
    }

    // Example: once an increment at offset 40 is recorded, a reference at 55 is ignored and one at
    // 30 is still classified.
    if (lowerBorder != null && !lowerBorder.isNull() && element.getTextOffset() > lowerBorder.get().getTextOffset()) {
      // Does not support modifications between assignments (i.e. modification removes forward dependency)
      return true;
    }

    PsiElement target = getAssignmentTarget(element);
    if (target != null) {
      // The reference itself, not the target, is reported, so the slice continues from it and
      // reaches the target through processUsagesFlownFromThe.
      SliceUsage usage = PhpSliceUtil.createSliceUsage(element, parent);
      return processor.process(usage);
    }

    PsiElement psiParent = element.getParent();
    if (psiParent instanceof UnaryExpression &&
        PhpPsiUtil.isOfType(psiParent, PhpElementTypes.POSTFIX_EXPRESSION, PhpElementTypes.INFIX_WRITE_EXPRESSION) &&
        PhpPsiUtil.isOfType(((UnaryExpression)psiParent).getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT) &&
        element.equals(((UnaryExpression)psiParent).getValue_2())) {
      // The border only moves toward the earliest increment seen: a border at 60 becomes 40 when
      // an increment at 40 is found, but stays at 40 for one at 60.
      if (lowerBorder != null && (lowerBorder.isNull() || lowerBorder.get().getTextOffset() > psiParent.getTextOffset())) {
        lowerBorder.set(psiParent);
      }
      // Only the postfix form is reported; the infix write form just sets the border and falls
      // through to the checks below.
      if (PhpPsiUtil.isOfType((psiParent), PhpElementTypes.POSTFIX_EXPRESSION)) {
        SliceUsage usage = PhpSliceUtil.createSliceUsage(psiParent, parent);
        return processor.process(usage);
      }
    }

    // Print, echo, eval, empty, isset, exit and array literal items consume the value, so the
    // slice ends at the reference.
    if (isTerminalKeywordExpression(psiParent)) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // A reference that is the getValue_2 operand of a compound assignment ends the slice.
    if (psiParent instanceof SelfAssignmentExpression && element.equals(((SelfAssignmentExpression)psiParent).getValue_2())) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // For an operand of a binary expression such as `$a + 1`, the whole expression is reported as
    // the leaf, not the operand.
    if (psiParent instanceof BinaryExpression && (element.equals(((BinaryExpression)psiParent).getLeftOperand()) || element.equals(((BinaryExpression)psiParent).getRightOperand()))) {
      SliceUsage usage = new PhpSliceLeafUsage(psiParent, parent);
      return processor.process(usage);
    }

    // A reference used as the condition of if, elseif, foreach, while or do-while ends the slice
    // there.
    if (psiParent instanceof ControlStatement &&
        element.equals(((ControlStatement)psiParent).getCondition()) &&
        PhpPsiUtil.appliesAtLeastOne(psiParent, If.INSTANCEOF, ElseIf.INSTANCEOF,
                                     ForeachStatement.INSTANCEOF, While.INSTANCEOF, DoWhile.INSTANCEOF)) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    if (psiParent instanceof PhpSwitch && element.equals(((PhpSwitch)psiParent).getArgument())) {
      SliceUsage usage = new PhpSliceLeafUsage(element, parent);
      return processor.process(usage);
    }

    // A thrown value continues as a regular usage, so the next step reaches processThrow and the
    // catch variables.
    if (psiParent instanceof PhpThrowExpression) {
      SliceUsage usage = PhpSliceUtil.createSliceUsage(psiParent, parent);
      return processor.process(usage);
    }

    // Dereferences are reported only when the slice options ask for them, and the reported element
    // is the enclosing member reference.
    if (parent.params.showInstanceDereferences && isDereferenced(element)) {
      SliceUsage usage = new PhpSliceDereferenceUsage(psiParent, parent);
      return processor.process(usage);
    }

    return true;
  }

  /**
   * True only for a PhpReference that is the class reference part of a member reference, for
   * example `$o` in `$o->m()`.
   */
  private static boolean isDereferenced(PsiElement element) {
    if (!(element instanceof PhpReference)) return false;

    PsiElement parent = element.getParent();
    if (!(parent instanceof MemberReference)) return false;

    return element.equals(((MemberReference)parent).getClassReference());
  }

  @Nullable
  private static PsiElement getAssignmentTarget(PsiElement element) {
    // A cast wrapper is climbed first, so in `$a = (int)$b` the value `$b` still finds `$a`.
    element = complexify(element);

    PsiElement target = null;
    PsiElement parent = element.getParent();
    if (parent instanceof AssignmentExpression assignment && !(parent instanceof SelfAssignmentExpression)) {
      if (element.equals(assignment.getValue_2())) {
        PsiElement left = assignment.getVariable();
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
      if (grandParent instanceof FunctionReference methodCall) {
        resolvePotentialFunction = methodCall.resolve();
      }
      else if (grandParent instanceof NewExpression) {
        ClassReference classReference = ((NewExpression)grandParent).getClassReference();
        if (classReference != null) {
          PsiElement referenceResolve = classReference.resolve();
          // The class reference of a new expression may resolve to a method directly or to a
          // class, whose constructor is then used; anything else gives no target.
          resolvePotentialFunction = referenceResolve instanceof Method ? (Method)referenceResolve : referenceResolve instanceof PhpClass ? ((PhpClass)referenceResolve).getConstructor() : null;
        }
      }
      else if (grandParent instanceof PhpClass) {
        resolvePotentialFunction = ((PhpClass)grandParent).getConstructor();
      }

      if (resolvePotentialFunction instanceof Function method) {
        PsiElement[] expressions = ((ParameterList)parent).getParameters();
        // Arguments map to parameters by position: `f($a, $b)` maps `$b` at index 1 to f's second
        // parameter.
        int index = ArrayUtilRt.find(expressions, element);

        Parameter parameter = method.getParameter(index);
        // When getParameter gives null, the argument gets no target.
        if (parameter != null) {
          target = parameter;
        }
      }
    }
    else if (parent instanceof PhpReturn statement) {
      if (element.equals(statement.getArgument())) {
        target = PhpPsiUtil.getParentOfClass(statement, Function.class);
      }
    }
    else if (parent instanceof PhpPsiElement && PhpPsiUtil.isOfType(parent, PhpElementTypes.PARAMETER_DEFAULT_VALUE)) {
      target = PhpPsiUtil.getParentOfClass(parent, Parameter.class);
    }
    else if (element instanceof MethodReference && parent instanceof PhpTraitUseRule && element.equals(((PhpTraitUseRule)parent).getOriginalReference())) {
      target = parent;
    }
    else if (parent instanceof Field && element.equals(((Field)parent).getDefaultValue())) {
      target = parent;
    }
    else if (parent instanceof TernaryExpression &&
             (element.equals(((TernaryExpression)parent).getFalseVariant()) || element.equals(((TernaryExpression)parent).getTrueVariant()))) {
      // A ternary branch takes the target of the whole ternary, so in `$x = $c ? $a : $b` both
      // `$a` and `$b` map to `$x`, and nested ternaries recurse outward.
      target = getAssignmentTarget(parent);
    }
    return target;
  }

  private static boolean processTraitUseRule(PhpTraitUseRule element,
                                             PhpSliceUsage parent,
                                             Processor<? super SliceUsage> processor) {
    // Always returns true without reporting anything.
    return true;
  }

  @NotNull
  public static PsiElement complexify(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof UnaryExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.CAST_EXPRESSION) && element.equals(((UnaryExpression)parent).getValue_2())) {
      return complexify(parent);
    }
    return element;
  }

  /**
   * Example: C::f overrides B::f, which overrides A::f. Starting from C::f with A and B in scope,
   * B::f is stored, then A::f replaces it because A is a super class of B, giving {A::f}; with
   * only B in scope the result is {B::f}. The caller gets the map's live values view.
   */
  public static Collection<Method> findDeepestSuperMethods(@NotNull Method method,
                                                          AnalysisScope scope) {

    // Each in-scope step stores its member under subClass, the class it is found in, unless a super
    // class of it is there already, and drops the entries of its subclasses, so only the deepest
    // ones survive. Members outside the scope never enter the map.
    Map<PhpClass, Method> superMethods = new HashMap<>();
    PhpClassHierarchyUtils.HierarchyMethodProcessor processor = (classMember, subClass, baseClass) -> {
      ProgressManager.checkCanceled();
      if (scope.contains(classMember) &&
          superMethods.keySet().stream().noneMatch(c -> PhpClassHierarchyUtils.isSuperClass(c, subClass, false))) {
        superMethods.keySet().removeIf(c -> PhpClassHierarchyUtils.isSuperClass(subClass, c, false));
        superMethods.put(subClass, classMember);
      }
      return true;
    };

    // The callback always returns true, so every super method is visited and the
    // processSuperMethods result is not needed.
    PhpClassHierarchyUtils.processSuperMethods(method, processor);
    return superMethods.values();
  }

  /**
   * True for expressions that take a value without passing it on, and for any PHP element sitting
   * directly inside an array creation expression.
   */
  private static boolean isTerminalKeywordExpression(@Nullable PsiElement element) {
    return element instanceof PhpPrintExpression ||
           element instanceof PhpEchoStatement ||
           element instanceof PhpEval ||
           element instanceof PhpEmpty ||
           element instanceof PhpIsset ||
           element instanceof PhpExit ||
           element instanceof PhpPsiElement && element.getParent() instanceof ArrayCreationExpression;
  }
}
