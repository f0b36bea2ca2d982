package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpMockeryInvalidMockingMethodInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.extractMethod.PhpParametersFolder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  private static boolean isFieldAccessLocal(FieldReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }

    // Access through $this is always local.
    if (classReference instanceof Variable && ("this".contentEquals(((Variable)classReference).getNameCS()))) {
      return true;
    }

    PhpClass containingClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    if (containingClass == null) {
      return false;
    }

    PhpType type = classReference.getType();
    String containingClassFQN = containingClass.getFQN();
    // An ambiguous type is never local. Otherwise every type must name the containing class or its
    // self-signature.
    return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(),
                                                    typeName -> isReferencedToCurrentClass(typeName, containingClassFQN));
  }

  private static boolean isReferencedToCurrentClass(String type, @NotNull @NlsSafe String classFQN) {
    return PhpLangUtil.equalsClassNames(type, classFQN) ||
           PhpLangUtil.equalsClassNames(type, PhpTypeSignatureKey.SELF_CLASS.sign(classFQN));
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);
    PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);

    PhpExpression classReference = reference.getClassReference();
    // A direct __clone call is an error, except parent::__clone() and names inside a trait use
    // rule. The return skips every later check for this reference.
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS()) &&
        classReference != null &&
        !(reference.getParent() instanceof PhpTraitUseRule) &&
        !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
      ASTNode nameNode = reference.getNameNode();
      if (nameNode == null) return;
      createErrorAnnotation(holder, nameNode, PhpBundle.message("an.object.s.clone.method.cannot.be.called.directly"));
      return;
    }

    reportAbstractMethodCalls(reference, classReference, resolvedElement);
    checkAccessModifiers(reference);
    checkCallParamList(reference);
  }

  private void reportAbstractMethodCalls(PhpReference reference, PhpExpression classReference, PsiElement resolvedElement) {
    if (!(classReference instanceof ClassReference) || reference.getParent() instanceof PhpTraitUseRule) {
      return;
    }
    // The search for the enclosing method stops at a namespace, so code outside any method leaves
    // containingMethod null.
    Method containingMethod = (Method)PhpPsiUtil.getParentByCondition(reference, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    Collection<PsiElement> results = ContainerUtil.map(reference.multiResolve(false), ResolveResult::getElement);
    // An error is raised only when every resolved target can be called as an abstract method. An
    // empty resolve never reports.
    if (!results.isEmpty() &&
        ContainerUtil.and(results, r -> isAvailableForCallAbstractMethodInsideHierarchy((ClassReference)classReference, r,
                                                                                         containingMethod))) {
      // The message names the element from resolve(), so nothing is reported when that element is
      // not a method with a class.
      PhpClass resolvedMethodContainingClass = resolvedElement instanceof Method ? ((Method)resolvedElement).getContainingClass() : null;
      if (resolvedMethodContainingClass != null) {
        createErrorAnnotation(holder, reference, PhpBundle.message("cannot.call.abstract.method.0.1",
                                                                   resolvedMethodContainingClass.getName(),
                                                                   ((Method)resolvedElement).getName()));
      }
    }
  }

  private void highlightMethodReference(@NotNull PhpReference reference, @Nullable PsiElement resolvedElement) {
    if (resolvedElement instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    else {
      PhpBaseMemberReference baseMemberReference = ObjectUtils.tryCast(reference, PhpBaseMemberReference.class);
      boolean isStatic = baseMemberReference != null && baseMemberReference.isStatic();
      highlightInfo(reference.getNameNode(), isStatic
                                             ? PhpHighlightingData.STATIC_METHOD_CALL
                                             : getInstanceMethodHighlightingData(ObjectUtils.tryCast(resolvedElement, Method.class)));
    }
  }

  private void checkAccessModifiers(PhpReference reference) {
    if (reference instanceof PhpBaseMemberReference) {
      checkAccessModifiers((PhpBaseMemberReference)reference);
    }
  }

  private void checkAccessModifiers(@NotNull PhpBaseMemberReference reference) {
    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) return;
    // An empty name belongs to an incomplete reference and is not checked.
    if (nameNode.getTextLength() == 0) return;

    if (reference.getClassReference() == null) return;

    Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);

    // The descriptor with the highest access level among all resolved members is the one reported.
    // When nothing resolves, the result is null and no annotation is made.
    PhpResolvedElementAccessDescriptor resolvedAccess =
      resolvedMembers
        .stream()
        .map(e -> resolveAccess(reference, e))
        .max(Comparator.comparingInt(e -> e.myResolvedElementAccess.getLevel()))
        .orElse(null);

    if (resolvedAccess == null) return;

    if (resolvedAccess.myResolvedElementAccess.isPublic()) {
      return; // ok
    }
    // When a matching magic method exists, the access is reported as a weak warning instead of an
    // error.
    if (resolvedAccess.myResolvedClassMagicMethodName != null) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message("member.has.0.access.but.class.has.magic.method.1",
                                                                    resolvedAccess.myResolvedElementAccess,
                                                                    resolvedAccess.myResolvedClassMagicMethodName))
        .range(nameNode)
        .create();
    }
    else {
      // A Mockery mock set up locally to allow protected calls may call protected methods, so no
      // error is made.
      if (isMockeryReferenceWithAllowProtectedCall(reference, resolvedMembers, resolvedAccess)) return;
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("member.has.0.access", resolvedAccess.myResolvedElementAccess))
        .range(nameNode)
        .withFix(new PhpAdjustMemberAccessFix(reference, resolvedAccess.myAccessibleInContextAccess))
        .create();
    }
  }

  private static boolean isMockeryReferenceWithAllowProtectedCall(@NotNull PhpBaseMemberReference reference,
                                                                  Collection<? extends PhpClassMember> resolvedMembers,
                                                                  PhpResolvedElementAccessDescriptor resolvedAccess) {
    if (reference instanceof MethodReference &&
        resolvedAccess.myResolvedElementAccess.isProtected() &&
        ContainerUtil.exists(resolvedMembers, member -> member.getName().equals("allows"))) {
      Ref<Boolean> needCheckAllowProtected = new Ref<>(false);
      return PhpMockeryInvalidMockingMethodInspection.isInitialisedLocallyWithAllowingProtectedCall(reference, needCheckAllowProtected, false);
    }
    return false;
  }

  private static boolean foundInNativeInferredType(PhpBaseMemberReference reference, PsiElement resolvedElement) {
    return reference.resolveGlobal(NAIVE_THIS_TYPE_PROVIDER).contains(resolvedElement);
  }

  private static boolean hasMagic(PhpBaseMemberReference reference, PsiElement resolvedElement, PhpExpression classReference,
                                  PhpClass current, String magicName) {
    String classReferenceName = classReference.getName();

    // Only $this or the scope class's own name can rely on that class's magic method.
    if (!PhpLangUtil.isThisReference(classReferenceName) && !PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
      return false;
    }
    Method currentMethod = PhpPsiUtil.getParentOfClass(reference, Method.class);
    // A reference inside the magic method of the same name is not treated as covered by it.
    if (currentMethod != null && PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) {
      return false;
    }
    return PhpCodeInsightUtil.hasMagicMethod(current.getType(), PhpIndex.getInstance(resolvedElement.getProject()), magicName);
  }

  @NotNull
  private static PhpResolvedElementAccessDescriptor resolveAccess(@NotNull PhpBaseMemberReference reference,
                                                                  PhpClassMember resolvedMember) {
    PhpExpression classReference = reference.getClassReference();

    if (classReference == null) {
      return PhpResolvedElementAccessDescriptor.PUBLIC;
    }

    PhpClass declaringClass = resolvedMember.getContainingClass();
    PhpModifier.Access access = resolvedMember.getModifier().getAccess();
    Collection<PhpClass> current = resolveCurrentScope(reference, access);

    PhpModifier.Access accessibleInContextAccess = getStrictestAccessibleInContextReferenceAccess(reference, declaringClass, current);
    // A descriptor that can fail the check is only built when the strictest access usable here is
    // weaker than the member's declared access. Every other case is reported as public.
    if (accessibleInContextAccess.isWeakerThan(access)) {
      // The magic method matches the kind of access: __callStatic or __call for method calls,
      // __set for field writes and __get for field reads. Any other reference gets null.
      String magicName = reference instanceof MethodReference || reference instanceof PhpCallableMethod ?
                         (reference.isStatic() ? "__callStatic" : "__call") :
                         reference instanceof FieldReference ? (((FieldReference)reference).isWriteAccess() ?
                                                                "__set" : "__get") : null;
      boolean hasMagic = declaringClass != null && PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(),
                                                                                     PhpIndex.getInstance(resolvedMember.getProject()),
                                                                                     magicName);
      // The declaring class is checked for the magic method first. Classes in the current scope
      // count only when the declaring class has none.
      if (!hasMagic && !current.isEmpty()) {
        hasMagic = ContainerUtil.exists(current, c -> hasMagic(reference, resolvedMember, classReference, c, magicName));
      }

      // Through $this, a member that the naive type of $this does not reach is skipped entirely
      // rather than reported.
      if (PhpLangUtil.isThisReference(classReference) && !foundInNativeInferredType(reference, resolvedMember)) {
        // do not check further
        return PhpResolvedElementAccessDescriptor.PUBLIC;
      }
      return new PhpResolvedElementAccessDescriptor(access, accessibleInContextAccess, hasMagic ? magicName : null);
    }

    return PhpResolvedElementAccessDescriptor.PUBLIC; // ok
  }

  private static boolean isAvailableForCallAbstractMethodInsideHierarchy(ClassReference classReference,
                                                                         PsiElement r,
                                                                         Method containingMethod) {
    if (r instanceof Method && ((Method)r).isAbstract()) {
      PhpClass containingClass = ((Method)r).getContainingClass();
      if (null != containingClass) {
        // An abstract method declared in a trait is never reported.
        if (containingClass.isTrait()) {
          return false;
        }
        // In a non-static method of an abstract class whose ancestor declares the abstract method,
        // a call through a special class name is allowed.
        if (PhpLangUtil.isClassNameSpecial(classReference.getName()) && containingMethod != null && !containingMethod.isStatic()) {
          PhpClass referenceContainingClass = containingMethod.getContainingClass();
          if (PhpClassHierarchyUtils.isSuperClass(containingClass, referenceContainingClass, false, false)) {
            // we're in child abstract method can access ------> parent abstract method
            if (referenceContainingClass.isAbstract()) {
              return false;
            }
          }
        }
      }
      // The method must also be reached through the referenced class's own hierarchy. Mixins are
      // not followed.
      return isInsideClassHierarchyWithoutMixins(classReference, (Method)r);
    }

    return false;
  }

  private static boolean isInsideClassHierarchyWithoutMixins(ClassReference classReference, Method method) {
    // A Ref is used because the lambda cannot assign a local. The outer loop stops at the first
    // class that reaches the method.
    Ref<Boolean> res = new Ref<>(false);

    for (PhpClass phpClass : classReference.multiResolveStrict(PhpClass.class)) {
      if (res.get()) {
        break;
      }
      PhpClassHierarchyUtils.processMethods(
        phpClass, phpClass, (member, subClass, baseClass) -> {
          if (member == method) {
            res.set(true);
            // Returning false stops the walk once the method is found.
            return false;
          }
          else {
            return true;
          }
        }, false, false
      );
    }

    return res.get();
  }

  private static TextAttributesKey getInstanceMethodHighlightingData(@Nullable Method method) {
    // An unresolved method is highlighted as a plain public instance call.
    PhpModifier.Access access = method != null ? method.getAccess() : PhpModifier.Access.PUBLIC;
    return switch (access) {
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL;
      case PUBLIC -> PhpHighlightingData.INSTANCE_METHOD_CALL;
    };
  }

  @NotNull
  public static Collection<PhpClass> resolveCurrentScope(PhpReference reference, PhpModifier.Access access) {
    com.jetbrains.php.lang.psi.elements.Function parentFunction =
      PhpPsiUtil.getParentOfClass(reference, com.jetbrains.php.lang.psi.elements.Function.class);
    // Inside a closure, the classes it is bound to replace the lexical class as the access scope.
    // The lexical class is used only when none of them resolve.
    if (parentFunction != null && parentFunction.isClosure()) {
      PhpIndex index = PhpIndex.getInstance(reference.getProject());
      Set<PhpClass> classes = getClosureBoundType(parentFunction, true)
        .global(reference.getProject())
        .filterPrimitives()
        .getTypes()
        .stream()
        .flatMap(s -> index.getAnyByFQN(s).stream())
        .collect(Collectors.toSet());
      List<PhpClass> closureBoundClasses = (List<PhpClass>)PhpReferenceImpl.extendedResolve2(reference, classes);
      if (!closureBoundClasses.isEmpty()) {
        return closureBoundClasses;
      }
    }
    PhpClass current = PhpClassImpl.getContainingClass(reference);
    // A public member needs no scope, so resolveThis is only tried when the access is stricter
    // than public.
    if (current == null && access != PhpModifier.Access.PUBLIC) {
      current = resolveThis(reference);
    }
    // With no class found the scope is empty, and the magic-method check over the scope then has
    // nothing to test.
    return current != null ? Collections.singleton(current) : Collections.emptyList();
  }

  @NotNull
  public static PhpType getClosureBoundType(com.jetbrains.php.lang.psi.elements.Function function, boolean searchForScope) {
    PsiElement expression = function.getParent();
    // Only a function that sits in a closure expression can be rebound. Any other function gets an
    // empty type.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      PsiElement parent = PhpParametersFolder.getParentSkipParentheses(expression);
      // An inline rebind, such as calling bindTo directly on the closure literal, takes precedence
      // over the variable the closure is assigned to.
      PhpType inlineClosureReboundScope = getClosureReboundScope(expression, expression, searchForScope);
      if (!inlineClosureReboundScope.isEmpty()) {
        return inlineClosureReboundScope;
      }
      if (parent instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
        // The closure must be the assigned value and the target a plain Variable. A closure stored
        // in a field or array element yields no bound type.
        if (((AssignmentExpression)parent).getValue() == expression && variable instanceof Variable) {
          return getClosureBoundClassesFromVariableUsage((Variable)variable, searchForScope);
        }
      }
    }
    return PhpType.EMPTY;
  }

  @NotNull
  private static PhpType getClosureBoundClassesFromVariableUsage(Variable variable, boolean searchForScope) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return PhpType.EMPTY;
    }
    CharSequence variableName = instruction.getVariableName();
    PhpType res = new PhpType();
    // collect rebinding scopes from the reads of the variable until it is reassigned
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          return true;
        }
        // A write to the same variable means it may now hold another closure, so the walk stops
        // there. Accesses to other variables continue it.
        if (instruction.getAccess().isWrite()) {
          return false;
        }
        // Each read that rebinds the closure adds its type to the result, so several bindTo calls
        // on different branches give a union type.
        res.add(getClosureReboundScope(instruction.getAnchor(), variable, searchForScope));
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return res;
  }

  private static PhpType getClosureReboundScope(PsiElement anchor, PsiElement variable, boolean searchForScope) {
    PsiElement parent = PhpParametersFolder.getParentSkipParentheses(anchor);
    // The anchor is an argument, as in Closure::bind($closure, ...), so the call is the method
    // reference that encloses the parameter list.
    if (parent instanceof ParameterList) {
      return getReboundScopeType(PhpPsiUtil.getParentOfClass(parent, MethodReference.class), variable, searchForScope);
    }
    // The anchor is the receiver, as in $closure->bindTo(...). A closure that only appears as an
    // argument to that call does not match here.
    if (parent instanceof MethodReference &&
        PhpPsiUtil.unparenthesize(((MethodReference)parent).getClassReference()) == anchor) {
      return getReboundScopeType((MethodReference)parent, variable, searchForScope);
    }
    return PhpType.EMPTY;
  }

  @Nullable
  private static PsiElement getReboundArgument(MethodReference methodReference,
                                               @Nullable PsiElement originalClassReference,
                                               boolean searchForScope) {
    if (PhpLangUtil.equalsMethodNames("bind", methodReference.getName()) ||
        PhpLangUtil.equalsMethodNames("bindTo", methodReference.getName())) {
      PhpExpression classReference = methodReference.getClassReference();
      // Closure::bind($closure, $newThis, $newScope)
      if (classReference instanceof ClassReference &&
          methodReference.isStatic() &&
          PhpLangUtil.equalsClassNames("\\Closure", ((ClassReference)classReference).getFQN())) {
        // Closure::bind($closure, $newThis, $newScope) puts the new scope at index 2 and the new
        // $this at index 1, so searchForScope picks which of the two is read.
        return methodReference.getParameter(searchForScope ? 2 : 1);
      }
      // $closure->bindTo($newThis, $newScope)
      if (originalClassReference != null &&
          PhpPsiUtil.areElementsEquivalent(PhpPsiUtil.unparenthesize(originalClassReference),
                                           PhpPsiUtil.unparenthesize(classReference))) {
        // For $closure->bindTo($newThis, $newScope) the closure is the receiver, so every argument
        // sits one index lower than in the static form: scope at 1, $this at 0.
        return methodReference.getParameter(searchForScope ? 1 : 0);
      }
    }
    return null;
  }

  @NotNull
  private static PhpType getReboundScopeType(@Nullable MethodReference methodReference,
                                             @Nullable PsiElement originalClassReference,
                                             boolean searchForScope) {
    PsiElement parameter = methodReference != null
                           ? getReboundArgument(methodReference, originalClassReference, searchForScope)
                           : null;
    if (parameter == null) {
      return PhpType.EMPTY;
    }
    // A class name inferred by the condition analyzer wins over the argument's own declared or
    // inferred type.
    String inferredStaticClassName = PhpTypeConditionDFAnalyzer.inferClassName(parameter);
    if (inferredStaticClassName != null) {
      return new PhpType().add(inferredStaticClassName);
    }
    if (parameter instanceof PhpTypedElement) {
      return ((PhpTypedElement)parameter).getType();
    }
    return PhpType.EMPTY;
  }
}
