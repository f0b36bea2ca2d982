/*
 * Annotates PHP code during highlighting: the visit callbacks for method calls, files, class
 * references and namespace references color name tokens and attach errors or warnings to the one
 * AnnotationHolder given at construction. A method call is colored by whether it is static and by
 * the resolved method's visibility, then checked for direct __clone calls, abstract calls through
 * self or parent, and visibility. The visibility check first finds the class scope the code runs
 * in: a class a closure is rebound to through Closure::bind or bindTo, else the containing class,
 * else a doc-typed $this. It then works out the strictest access that scope may use and compares
 * it with the member's modifier, and a matching magic method turns the error into a warning. File
 * visits run control-flow, duplicate-declaration and namespace-syntax checks.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Receives every annotation this visitor makes; it is the only instance state, so one visitor
   * writes into one holder.
   */
  private final AnnotationHolder holder;

  public PhpAnnotatorVisitor(@NotNull AnnotationHolder holder) {
    this.holder = holder;
  }

  private static boolean isFieldAccessLocal(FieldReference reference) {
    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }

    if (classReference instanceof Variable && "this".contentEquals(((Variable)classReference).getNameCS())) {
      return true;
    }

    final PhpClass containingClass = PhpPsiUtil.getParentByCondition(reference, true, PhpClass.INSTANCEOF);
    return containingClass != null && PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(classReference.getType().toString()), containingClass.getFQN());
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);
    checkCorrectNullsafeDereferencing(reference);

    // Resolved once and reused for coloring, the abstract-call check and the access check.
    final PsiElement resolvedElement = reference.resolve();
    // A call that resolves to a doc comment element is a method declared only in documentation, so
    // it gets the magic-member color instead of a call color.
    if (resolvedElement instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    else {
      // An unresolved target makes tryCast yield null, which falls back to the public instance
      // color.
      highlightInfo(reference.getNameNode(),
                    reference.isStatic() ? PhpHighlightingData.STATIC_METHOD_CALL : getInstanceMethodHighlightingData(ObjectUtils.tryCast(
                      resolvedElement, Method.class)));
    }

    final PhpExpression classReference = reference.getClassReference();

    // Direct __clone calls are errors, except parent::__clone() and references whose class part
    // sits in a use; e.g. $a->__clone() is flagged and parent::__clone() is not.
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS()) && classReference != null && !(classReference.getParent() instanceof PhpUse) &&
        !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
      final ASTNode nameNode = reference.getNameNode();
      // Without a name node there is nothing to anchor the error to.
      if (nameNode == null) {
        return;
      }

      createErrorAnnotation(holder, nameNode, PhpBundle.message("an.object.s.clone.method.cannot.be.called.directly"));
      // Returning here skips the abstract-call and access checks for this reference.
      return;
    }

    // A call like self::foo() or parent::foo() that resolves to an abstract method is an error
    // naming the declaring class and method; it is silently skipped when the method has no
    // containing class.
    if (isSelfOrParentReference(classReference) && resolvedElement instanceof Method && ((Method)resolvedElement).isAbstract()) {
      final PhpClass resolvedMethodContainingClass = ((Method)resolvedElement).getContainingClass();
      if (resolvedMethodContainingClass != null) {
        createErrorAnnotation(holder, reference,PhpBundle.message("cannot.call.abstract.method.0.1", resolvedMethodContainingClass.getName(),
                                                                         ((Method)resolvedElement).getName()));
      }
    }

    checkAccessModifiers(reference, resolvedElement);
    checkCallParamList(reference);
  }

  private void checkCorrectNullsafeDereferencing(MemberReference reference) {
    // Looks at the first non-whitespace token after the object part; if it is the ?? token, e.g.
    // $a??->foo(), it is flagged with a quick fix.
    final PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference.getClassReference(), true);
    if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opCOALESCE)) {
      createErrorAnnotation(holder, sibling, PhpBundle.message("incorrect.null.safe.operator"), PhpReplaceWithQuestionQuickFix.INSTANCE);
    }
  }

  private static boolean isSelfOrParentReference(@Nullable PhpExpression classReference) {
    // False for null and for any non-ClassReference object part such as a variable.
    return classReference instanceof ClassReference &&
           (PhpLangUtil.isSelfReference((ClassReference)classReference) || PhpLangUtil.isParentReference(classReference));
  }

  private static TextAttributesKey getInstanceMethodHighlightingData(@Nullable Method method) {
    // An unresolved method counts as public, so it gets the plain instance color; public falls
    // into the default branch.
    final PhpModifier.Access access = method != null ? method.getAccess() : PhpModifier.Access.PUBLIC;
    switch (access) {
      case PROTECTED:
        return PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL;
      case PRIVATE:
        return PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL;
      default:
        return PhpHighlightingData.INSTANCE_METHOD_CALL;
    }
  }

  private void checkAccessModifiers(final MemberReference reference) {
    checkAccessModifiers(reference, reference.resolve());
  }

  private void checkAccessModifiers(final MemberReference reference, PsiElement resolvedElement) {
    // Skips references with no name or an empty one, since the annotation is placed on the name.
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode == null || nameNode.getTextLength() == 0) {
      return;
    }

    final PhpExpression classReference = reference.getClassReference();
    // An unqualified reference has no object part and is not checked.
    if (classReference == null) {
      return;
    }

    // Targets that are not class members, including an unresolved null, carry no visibility to
    // check.
    if (!(resolvedElement instanceof PhpClassMember)) {
      return;
    }

    final PhpClass declaringClass = ((PhpClassMember)resolvedElement).getContainingClass();
    final Access access = ((PhpElementWithModifier)resolvedElement).getModifier().getAccess();
    // The class the calling code runs in; it can be null, which makes the context public-only.
    PhpClass current = resolveCurrentScope(reference, access);
    // The strictest visibility reachable from here: PUBLIC means only public members, PRIVATE
    // means every member.
    final PhpModifier.Access accessibleInContextAccess = getStrictestAccessibleInContextReferenceAccess(reference, declaringClass, current);

    // Reports when the context's access is weaker than the member's; e.g. a private method called
    // from an unrelated class gives context PUBLIC against PRIVATE, so it is reported.
    if (accessibleInContextAccess.isWeakerThan(access)) {
      // Picks the magic method that would handle the access: __callStatic for static calls, __call
      // for instance calls, __set for field writes, __get for field reads, and null for other
      // reference kinds.
      final String magicName = reference instanceof MethodReference
                               ? (reference.isStatic() ? "__callStatic" : "__call")
                               : reference instanceof FieldReference
                                 ? (((FieldReference)reference).isWriteAccess() ? "__set" : "__get")
                                 : null;
      // A matching magic method on the declaring class's type means the access may still work at
      // runtime, so it becomes a warning.
      boolean hasMagic = declaringClass != null && PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(),
                                                                                     PhpIndex.getInstance(resolvedElement.getProject()),
                                                                                     magicName);
      // Also checks the current class when the access goes through $this or through the current
      // class's own name.
      if (!hasMagic && current != null) {
        final String classReferenceName = classReference.getName();
        if (PhpLangUtil.isThisReference(classReferenceName) ||
            PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
          // Look for the magic method in the current class, unless the access happens inside that magic method
          final Method currentMethod = PsiTreeUtil.getParentOfType(reference, Method.class);
          hasMagic = (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) &&
                     PhpCodeInsightUtil.hasMagicMethod(current.getType(), PhpIndex.getInstance(resolvedElement.getProject()), magicName);
        }
      }

      // The warning carries no fix; the error offers PhpAdjustMemberAccessFix with the access this
      // context can reach.
      if (hasMagic) {
        holder.newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("member.has.0.access.but.class.has.magic.method.1", access, magicName)).range(nameNode).create();
      }
      else {
        holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("member.has.0.access", access))
          .range(nameNode)
          .withFix(new PhpAdjustMemberAccessFix(reference, accessibleInContextAccess))
          .create();
      }
    }
  }

  @Nullable
  public static PhpClass resolveCurrentScope(MemberReference reference, Access access) {
    // Inside a closure, a class the closure is rebound to takes precedence; when several are found
    // the first one is used.
    final Function parentFunction = (Function)PhpPsiUtil.getParentByCondition(reference, Function.INSTANCEOF);
    if (parentFunction != null && parentFunction.isClosure()) {
      // The bound classes found from bind or bindTo calls are passed with the reference through
      // PhpReferenceImpl.extendedResolve2.
      Collection<PhpClass> closureBoundClasses = PhpReferenceImpl.extendedResolve2(reference, resolveClosureBoundClasses(parentFunction));
      if (!closureBoundClasses.isEmpty()) {
        return ContainerUtil.getFirstItem(closureBoundClasses);
      }
    }
    // Outside any class, only non-public members look further at a doc-declared type of $this,
    // since public members are reachable from every scope.
    PhpClass current = PhpClassImpl.getContainingClass(reference);
    if (current == null && access != Access.PUBLIC) {
      current = resolveThis(reference);
    }
    
    return current;
  }

  private static Collection<PhpClass> resolveClosureBoundClasses(Function function) {
    // Handles two shapes: a closure passed straight as a call argument, where the enclosing call
    // is inspected, and a closure assigned to a variable, e.g. $f = function () {...}, where later
    // uses of the variable are searched; anything else yields an empty set.
    final PsiElement expression = function.getParent();
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      final PsiElement parent = expression.getParent();

      if (parent instanceof ParameterList) {
        // Climbs to the nearest enclosing method reference; a null result is handled by the callee
        // as an empty result.
        return resolveClosureBoundClassesFromBindCallArgument((MethodReference)PhpPsiUtil.getParentByCondition(
          parent, MethodReference.class::isInstance
        ));
      }
      else if (parent instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
        // Only when the closure is the assigned value and the target is a plain variable; $a[0] =
        // function () {...} is not followed.
        if (((AssignmentExpression)parent).getValue() == expression && variable instanceof Variable) {
          return resolveClosureBoundClassesFromVariableUsage(variable);
        }
      }
    }

    return Collections.emptySet();
  }

  @NotNull
  private static Collection<PhpClass> resolveClosureBoundClassesFromVariableUsage(PhpPsiElement variable) {
    // The control-flow access instruction for the assignment target; without one there is nothing
    // to follow.
    final PhpAccessVariableInstruction instruction = (PhpAccessVariableInstruction)PhpControlFlowUtil.getAccessInstruction(variable,
                                                                                                                           PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return Collections.emptySet();
    }

    final CharSequence variableName = instruction.getVariableName();
    final Collection<PhpClass> res = new HashSet<>();
    // Walks forward through successor instructions, collecting bound classes from later reads of
    // the same variable.
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          // Accesses to other variables are passed over and the walk goes on.
          return true;
        }

        if (instruction.getAccess().isWrite()) {
          // A new write to the variable stops this path, since later uses see a different value.
          return false;
        }

        PsiElement parent = instruction.getAnchor().getParent();
        // The variable used as a call argument, e.g. Closure::bind($f, $obj, Foo::class), reads
        // the scope from that call.
        if (parent instanceof ParameterList) {
          res.addAll(resolveClosureBoundClassesFromBindCallArgument((MethodReference) PhpPsiUtil.getParentByCondition(
            parent, MethodReference.class::isInstance
          )));
        }
        else if (parent instanceof MethodReference && ((MethodReference)parent).getClassReference() == instruction.getAnchor()) {
          res.addAll(resolveClosureBoundClassesFromBindCallArgument((MethodReference)parent));
        }

        return super.processAccessVariableInstruction(instruction);
      }
    });
    return res;
  }

  private static Collection<PhpClass> resolveClosureBoundClassesFromBindCallArgument(@Nullable MethodReference methodReference) {
    if (methodReference == null) {
      return Collections.emptyList();
    }

    final PhpIndex index = PhpIndex.getInstance(methodReference.getProject());
    // Each scope class name maps to every class the index holds under that FQN; the set drops
    // duplicates.
    return getReboundScopeFqn(methodReference).stream()
      .flatMap(s -> index.getAnyByFQN(s).stream())
      .collect(Collectors.toSet());
  }

  @Nullable
  private static PsiElement getReboundArgument(MethodReference methodReference) {
    // Closure::bind($closure, $newThis, $scope) takes the scope as its third argument (index 2),
    // while $closure->bindTo($newThis, $scope) takes it as its second (index 1); other calls give
    // null.
    if (isClosureBindToCall(methodReference, "bind")) {
      return methodReference.getParameter(2);
    }
    else if (isClosureBindToCall(methodReference, "bindTo")) {
      return methodReference.getParameter(1);
    }
    return null;
  }

  private static boolean isClosureBindToCall(MethodReference methodReference, String methodName) {
    if (methodReference != null && PhpLangUtil.equalsMethodNames(methodReference.getName(), methodName)) {
      Set<Method> resolvedMethods =
        StreamEx.of(methodReference.multiResolve(false)).map(ResolveResult::getElement).select(Method.class).collect(Collectors.toSet());

      // Every resolved target must be that method of \Closure, and an unresolved call gives an
      // empty set and does not count, so a same-named method on another class is ignored.
      return !resolvedMethods.isEmpty() && ContainerUtil.all(resolvedMethods, m -> isClosureMethod(methodName, m));
    }
    return false;
  }

  private static boolean isClosureMethod(String methodName, Method method) {
    final PhpClass containingClass = method.getContainingClass();
    return containingClass != null && PhpLangUtil.equalsClassNames(containingClass.getFQN(), "\\Closure") &&
           PhpLangUtil.equalsMethodNames(method.getName(), methodName);
  }

  private static Collection<String> getReboundScopeFqn(@Nullable MethodReference methodReference) {
    PsiElement parameter = getReboundArgument(methodReference);
    if (parameter == null) {
      return Collections.emptyList();
    }

    // Prefers a single class name inferred by data-flow analysis, e.g. from Foo::class.
    String inferredStaticClassName = PhpTypeConditionDFAnalyzer.inferClassName(parameter);
    if (inferredStaticClassName != null) {
      return Collections.singleton(inferredStaticClassName);
    }

    if (parameter instanceof PhpTypedElement) {
      // Otherwise uses the argument's type made global with primitive parts removed, so a type of
      // Foo|string leaves only the Foo entry.
      return ((PhpTypedElement)parameter).getType().global(parameter.getProject()).filterPrimitives().getTypes();
    }

    return Collections.emptyList();
  }

  public static @NotNull Access getStrictestAccessibleInContextReferenceAccess(@NotNull MemberReference reference,
                                                                               @Nullable PhpClass declaringClass,
                                                                               @Nullable PhpClass current) {
    // No scope means only public members are reachable.
    if (current == null) {
      return Access.PUBLIC;
    }
    // Inside the declaring class, or when the declaring class is unknown, every member is
    // reachable.
    if (declaringClass == null || current == declaringClass) {
      return Access.PRIVATE;
    }
    // When either side is a trait, the result is PRIVATE if both are traits or isMyTrait links
    // them in the direction checked, and PROTECTED otherwise.
    if (current.isTrait() || declaringClass.isTrait()) {
      if (!current.isTrait() && !PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null) ||
          !declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null)) {
        return Access.PROTECTED;
      }
      return Access.PRIVATE;
    }

    // For plain classes, related ones reach protected members; e.g. a Child extending Base,
    // reaching a member of Base, gets PROTECTED, so a private Base member is reported and a
    // protected one is not.
    return protectedAccessAccessibleInContext(reference, declaringClass, current)
           ? Access.PROTECTED
           : Access.PUBLIC;
  }

  private static boolean protectedAccessAccessibleInContext(@NotNull MemberReference reference,
                                                            @NotNull PhpClass declaringClass,
                                                            @NotNull PhpClass current) {
    // The hierarchy is tested in both directions, ancestors included.
    if (PhpClassHierarchyUtils.isSuperClass(declaringClass, current, true)) {
      return true;
    }

    if (PhpClassHierarchyUtils.isSuperClass(current, declaringClass, true)) {
      return true;
    }

    // Classes with a shared superclass that declares the reference's method also count as related.
    final boolean commonSuper = hasCommonSuper(reference, declaringClass, current);
    if (commonSuper) {
      return true;
    }

    // A trait reaches protected members of a class when any class using the trait descends from
    // it.
    if (current.isTrait() && !declaringClass.isTrait()) {
      final PhpIndex phpIndex = PhpIndex.getInstance(reference.getProject());
      final Collection<PhpClass> usages = phpIndex.getTraitUsages(current);
      return usages.stream().anyMatch(usage -> PhpClassHierarchyUtils.isSuperClass(declaringClass, usage, true));
    }

    return false;
  }

  private static boolean hasCommonSuper (@NotNull MemberReference reference,
                                         @NotNull PhpClass declaringClass,
                                         @NotNull PhpClass current) {
    // One-element array so the walk's lambda can set the flag.
    final boolean[] commonSuper = {false};
    PhpClassHierarchyUtils.processSuperClasses(current, true, true,
                                               aClass -> checkCommonSuperCandidate(declaringClass, reference, commonSuper, aClass));
    return commonSuper[0];
  }

  /**
   * One step of the walk over the current class's superclasses: a superclass that descends from the declaring class
   * and declares a method of the reference's name is the common super; the helper object root is skipped. False
   * stops the walk.
   */
  private static boolean checkCommonSuperCandidate(PhpClass declaringClass, MemberReference reference, boolean[] commonSuper,
                                                   PhpClass aClass) {
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) return true;
    if (PhpClassHierarchyUtils.isSuperClass(aClass, declaringClass, true) && aClass.findOwnMethodByName(reference.getName()) != null) {
      commonSuper[0] = true;
    }
    return !commonSuper[0];
  }

  @Nullable
  public static PhpClass resolveThis(@NotNull PsiElement position) {
    // Takes the first $this declaration visible at the position; only a doc variable such as @var
    // Foo $this yields a class, resolved from its type.
    PhpNamedElement aThis = ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(position, false, "this"));
    if (aThis instanceof PhpDocVariable) {
      final PhpDocType typeRef = PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
      if (typeRef != null) {
        return (PhpClass) typeRef.resolve();
      }
    }
    return null;
  }

  @Override
  public void visitPhpFile(PhpFile file) {
    super.visitPhpFile(file);

    // File-level checks run once per file: control flow, duplicate declarations through a separate
    // visitor over the whole file, then namespace syntax of the top-level group statement.
    checkControlFlow(file);
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    final GroupStatement groupStatement = PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
  }

  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      // The first namespace sets the expected style; e.g. namespace A; followed by namespace B { }
      // flags B on its first child.
      Boolean isBraced = null;
      for (PsiElement it : groupStatement.getChildren()) {
        if (it instanceof PhpNamespace) {
          final PhpNamespace namespace = (PhpNamespace)it;
          String text = PhpBundle.message("multiple.namespaces.in.a.file.should.use.same.preferably.braced.syntax");
          if (isBraced == null) {
            isBraced = namespace.isBraced();
          }
          if (isBraced != namespace.isBraced()) {
            createErrorAnnotation(holder, namespace.getFirstChild(), text);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);

    final String referenceText = classReference.getText();
    // The keywords self, parent and static, matched case-insensitively, are colored as keywords
    // over the whole node.
    if ("self".equalsIgnoreCase(referenceText) || "parent".equalsIgnoreCase(referenceText) || "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
    else if (PhpTargetElementEvaluator.getElementByReference(classReference) != null) {
      highlightInfo(classReference.getNameNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
    else {
      final PsiElement parent = classReference.getParent();
      final IElementType parentType = PsiUtilCore.getElementType(parent);
      // Otherwise the name is colored as a class only when it qualifies a method, field or
      // class-constant access.
      if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE
          || parentType == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
      }
    }

    // Independent of coloring: static inside a parameter default, class constant or field
    // declaration, e.g. function f($x = static::A), is an error.
    if ("static".equalsIgnoreCase(referenceText)) {
      final PsiElement element = PhpPsiUtil.getParentByCondition(classReference, p ->
        PhpPsiUtil.isOfType(p, PhpElementTypes.PARAMETER_DEFAULT_VALUE) ||
        PhpPsiUtil.isOfType(p, PhpElementTypes.CLASS_CONSTANTS) ||
        PhpPsiUtil.isOfType(p, PhpElementTypes.CLASS_FIELDS));
      if (element != null) {
        createErrorAnnotation(holder, classReference.getNode(), PhpBundle.message("static.is.not.allowed.in.compile.time.constants"));
      }
    }
  }

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
    super.visitPhpNamespaceReference(reference);

    // Only the first reference of the namespace reference is checked, and only its first child is
    // colored.
    final PsiReference firstReference = ArrayUtil.getFirstElement(reference.getReferences());
    if (firstReference != null && PhpTargetElementEvaluator.getElementByReference(firstReference) != null) {
      highlightInfo(reference.getFirstChild().getNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
  }
}
