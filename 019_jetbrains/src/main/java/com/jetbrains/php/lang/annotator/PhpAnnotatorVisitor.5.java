/*
 * Reports PHP errors and warnings for returns, functions and methods while the PSI tree is
 * visited, writing every finding to the AnnotationHolder given at construction, which is the only
 * instance state. The three visit methods run the checks: control-flow size and duplicate goto
 * labels, generator and iterator return types, returning values from void functions, returning
 * null from non-nullable functions, and misplaced bodies, names or return types. Static helpers
 * gather trait methods, conflict-resolution exclusions and super interfaces, and record each trait
 * method name in a map so a second trait supplying that name is reported. Error annotations are
 * created through overloads that drop empty ranges.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.type.PhpIncompatibleReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  @NotNull
  private static final PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");
  /**
   * Every annotation from this visitor goes here; the holder is fixed per instance.
   */
  private final AnnotationHolder holder;

  public PhpAnnotatorVisitor(@NotNull AnnotationHolder holder) {
    this.holder = holder;
  }

  @NotNull
  private static Set<String> getTraitsExcludedFromConflicts(@NotNull PhpClass phpClass, PhpIndex index, Collection<PhpClass> visited) {
    if (phpClass == null) $$$reportNull$$$0(27);

    // The visited collection stops cycles in trait use; a trait seen before adds nothing, so each
    // trait adds its exclusions once per walk.
    if (!visited.add(phpClass)) {
      Set<String> emptySet = Collections.emptySet();
      if (emptySet == null) $$$reportNull$$$0(28);

      return emptySet;
    }
    else {
      // Case-insensitive because PHP class and method names are case-insensitive, so "\A.Foo" and
      // "\a.foo" count as the same exclusion.
      THashSet<String> res = new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE);
      Set<String> exclusions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(phpClass.traitUseRules().toList()).keySet();
      // From PHP 7.3 on, each excluded name is looked up in the index as a method signature and
      // replaced by the FQNs of the matching methods. Below 7.3 the raw keys of the
      // conflict-resolution map are kept.
      if (PhpLanguageLevel.current(phpClass.getProject()).isAtLeast(PhpLanguageLevel.PHP730)) {
        exclusions = exclusions.stream()
          .map(name -> PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(name)))
          .flatMap(signature -> index.getBySignature(signature).stream())
          .map(PhpNamedElement::getFQN)
          .collect(Collectors.toSet());
      }
      res.addAll(exclusions);

      // Exclusions declared in nested traits also apply to the outer class, so the walk recurses
      // into every used trait with the same visited set.
      for (PhpClass trait : phpClass.getTraits()) {
        res.addAll(getTraitsExcludedFromConflicts(trait, index, visited));
      }

      if (res == null) $$$reportNull$$$0(29);

      return res;
    }
  }

  @NotNull
  private static String getConflictingTraitFqn(@NotNull Method traitMethod, @NotNull String originalTraitFqn) {
    if (traitMethod == null) $$$reportNull$$$0(30);
    if (originalTraitFqn == null) $$$reportNull$$$0(31);
    // From PHP 7.3 on, a conflict is attributed to the class that actually declares the method,
    // which may be a nested trait. At lower levels, or when the method has no containing class,
    // the caller's trait FQN is kept.
    if (PhpProjectConfigurationFacade.getInstance(traitMethod.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP730)) {
      PhpClass containingClass = traitMethod.getContainingClass();
      if (containingClass != null) {
        String fqn = containingClass.getFQN();

        if (fqn == null) $$$reportNull$$$0(32);

        return fqn;
      }
    }

    if (originalTraitFqn == null) $$$reportNull$$$0(33);

    return originalTraitFqn;
  }


  private static Stream<Method> getMethods(@NotNull PhpClass trait, Set<PhpClass> visited, Collection<String> alreadyImplementedNames) {
    if (trait == null) $$$reportNull$$$0(34);
    // Own methods whose names an outer trait already supplied are dropped. Example: trait T
    // declares foo and uses U, which declares foo and bar; only bar comes from U.
    List<Method> methods = ContainerUtil.filter(trait.getOwnMethods(), (e) -> {
      return !alreadyImplementedNames.contains(e.getName());
    });
    StreamEx<Method> result = StreamEx.of(methods);
    // The names passed on to nested traits include this trait's own methods, so deeper traits
    // cannot supply them again.
    Collection<String> alreadyImplementedNamesWithCurrent = unionMethodsNames(alreadyImplementedNames, methods);
    Set<String> conflictResolutions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(trait.traitUseRules().toList()).keySet();

    for (PhpClass usedTrait : trait.getTraits()) {
      // visited.add is false for a trait already walked, so a trait reached twice contributes its
      // methods only once.
      if (visited.add(usedTrait)) {
        result = result.append(getMethods(usedTrait, visited, alreadyImplementedNamesWithCurrent));
      }
    }

    // Methods named in this trait's own conflict-resolution rules are removed by FQN, including
    // methods from nested traits appended above.
    return result.filter((m) -> {
      return !conflictResolutions.contains(m.getFQN());
    });
  }

  @NotNull
  private static Collection<String> unionMethodsNames(Collection<String> names, List<Method> methods) {
    // Builds a new collection, so the caller's names stay unchanged for sibling traits.
    Collection<String> unionSet = ContainerUtil.union(names, ContainerUtil.map2Set(methods, method -> method.getName()));
    if (unionSet == null) $$$reportNull$$$0(35);

    return unionSet;
  }

  private final static PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  /**
   * Declared types that a generator also satisfies, so a non-null return check cannot rule a
   * generator out.
   */
  private final static PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");

  private static boolean canConflict(@Nullable Method traitMethod) {
    // Only concrete methods with real code can collide; doc-comment methods and abstract methods
    // are never treated as conflicting.
    return traitMethod != null && !(traitMethod instanceof PhpDocMethod) && !traitMethod.isAbstract();
  }

  @Nullable
  private static String getTargetReferenceFqn(@NotNull PhpUse declaration) {
    if (declaration == null) $$$reportNull$$$0(36);

    PhpReference reference = declaration.getTargetReference();
    // Null when the use declaration has no target reference.
    return reference != null ? reference.getFQN() : null;
  }

  private static void checkTraitMethodDoestConflictWithExisting(AnnotationHolder holder,
                                                                Map<String, String> usedMethodsFromTraits,
                                                                PsiElement elementToRegisterError,
                                                                Collection<String> traitMethodsExcludedFromConflicts,
                                                                String methodName, String traitFqn) {
    // Conflict only when a different trait recorded the same name first and neither
    // "traitFqn.methodName" key is excluded. Example: traits A and B both define foo and A is seen
    // first; B's foo is reported, naming A, unless "\A.foo" or "\B.foo" is excluded.
    if (usedMethodsFromTraits.containsKey(methodName)) {
      String conflictTraitFqn = usedMethodsFromTraits.get(methodName);
      if (!PhpLangUtil.equalsClassNames(conflictTraitFqn, traitFqn)
          && !traitMethodsExcludedFromConflicts.contains(conflictTraitFqn + "." + methodName)
          && !traitMethodsExcludedFromConflicts.contains(traitFqn + "." + methodName)) {
        createErrorAnnotation(holder, elementToRegisterError,
                              PhpBundle.message("trait.method.0.will.not.be.applied.because.it.collides.with.1", methodName,
                                                PhpLangUtil.toShortName(conflictTraitFqn)));
      }
    }

    // Always overwrites, so later checks compare against the most recent trait that supplied the
    // name.
    usedMethodsFromTraits.put(methodName, traitFqn);
  }

  private static void addAllSuperInterfaces(@NotNull ClassReference reference, @NotNull final Set<String> interfaces) {
    if (reference == null) $$$reportNull$$$0(37);
    if (interfaces == null) $$$reportNull$$$0(38);

    PsiElement phpClass = reference.resolve();
    // Skips a class already in the set so its hierarchy is not walked again.
    if (phpClass instanceof PhpClass && !interfaces.contains(((PhpClass)phpClass).getFQN())) {
      PhpClassHierarchyUtils.processSuperInterfaces((PhpClass)phpClass, true, true, (superInterface) -> {
        // Returns the result of add, which is false for an FQN already collected.
        return interfaces.add(superInterface.getFQN());
      });
    }
  }

  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @Nls @NotNull String message) {
    if (message == null) $$$reportNull$$$0(39);

    // A missing node or an empty range yields no annotation instead of a zero-width error.
    if (node != null && node.getTextLength() != 0) {
      holder.newAnnotation(HighlightSeverity.ERROR, message).range(node).create();
    }
  }

  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable TextRange e, @Nls @NotNull String message,
                                            IntentionAction @NotNull ... fixes) {
    if (message == null) $$$reportNull$$$0(40);
    if (fixes == null) $$$reportNull$$$0(41);

    if (e != null && e.getLength() != 0) {
      AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message).range(e);

      // Each quick fix is attached to the same builder before the single create call.
      for (IntentionAction fix : fixes) {
        builder = builder.withFix(fix);
      }

      builder.create();
    }
  }

  private static void createErrorAnnotation(AnnotationHolder holder, @NotNull PsiElement e, @Nls @NotNull String message,
                                            IntentionAction @NotNull ... fixes) {
    if (e == null) $$$reportNull$$$0(42);
    if (message == null) $$$reportNull$$$0(43);
    if (fixes == null) $$$reportNull$$$0(44);

    // Delegates through the element's text range, so an element with empty text is skipped by the
    // same length check.
    createErrorAnnotation(holder, e.getTextRange(), message, fixes);
  }

  public void checkControlFlow(PhpScopeHolder scope) {
    PhpInstruction[] instructions = scope.getControlFlow().getInstructions();
    // An EMPTY instruction array marks a scope whose control flow was too large to build. The
    // warning is placed on the first child, or inside the body group when that child is one, so it
    // does not span the whole body.
    if (instructions == PhpControlFlowImpl.EMPTY) {
      PsiElement mark = scope.getFirstChild();
      if (mark instanceof GroupStatement) mark = mark.getFirstChild();
      holder.newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.message.control.flow.too.big.to.analyze"))
        .range(mark).create();
    }
    else {
      Set<String> labels = new THashSet<>();
      for (PhpInstruction instruction : instructions) {
        if (instruction instanceof PhpGotoLabelDefinitionInstruction) {
          PhpGotoLabel label = (((PhpGotoLabelDefinitionInstruction)instruction).getLabel());
          String labelName = label.getName();
          // The first definition of a name is kept and every later one is flagged. Example: labels
          // a, b, a report only the third.
          if (labels.contains(labelName)) {
            createErrorAnnotation(holder, label, PhpBundle.message("label.with.same.name.already.defined.in.current.scope"));
          }
          else
            labels.add(labelName);
        }
      }
    }
  }


  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    // The nearest enclosing function owns the return, so a return inside a closure is checked
    // against the closure.
    Function method = (Function)PhpPsiUtil.getParentByCondition(returnStatement, Function.INSTANCEOF);
    if (method instanceof Method && "getIterator".equals(method.getName())) {
      PhpClass containingClass = ((Method)method).getContainingClass();
      PhpIndex index = PhpIndex.getInstance(returnStatement.getProject());
      // The check applies only to getIterator (exact case) in a class that has \IteratorAggregate
      // among its supertypes.
      if (containingClass != null && PhpType.findSuper("\\IteratorAggregate", containingClass.getFQN(), index)) {
        PhpTypedElement returnArgument = ObjectUtils.tryCast(returnStatement.getArgument(), PhpTypedElement.class);
        if (returnArgument != null) {
          PhpType returnArgumentType = returnArgument.getType();
          // A return type is accepted if it converts to Traversable or Iterator, or if it is
          // exactly null after global resolution. Unresolvable types therefore depend on
          // isConvertibleFromGlobal.
          if (!ITERATOR_TRAVERSABLE_TYPE.isConvertibleFromGlobal(returnStatement.getProject(), returnArgumentType) &&
              !returnArgumentType.global(returnArgument.getProject()).equals(PhpType.NULL)) {
            createErrorAnnotation(holder, returnArgument, PhpBundle.message("returned.by.iterator.aggregate.should.be.traversable"));
          }
        }
      }
    }

    if (method != null) {
      // Both checks run for every function kind, including closures and methods.
      checkReturnStatementNullability(method, returnStatement, (PhpReturnType)method.getTypeDeclaration());
      checkNoReturnArgumentForVoidFunction(method, returnStatement);
    }
  }

  private void checkNoReturnArgumentForVoidFunction(@NotNull Function function, @NotNull PhpReturn returnStatement) {
    if (function == null) $$$reportNull$$$0(45);
    if (returnStatement == null) $$$reportNull$$$0(46);

    PsiElement returnArgument = returnStatement.getArgument();
    // A bare return; is always fine, even in a void function.
    if (returnArgument == null) {
      return;
    }
    if (!PhpIncompatibleReturnTypeInspection.isVoidDeclaredType(function)) {
      return;
    }

    // The argument is cast to PhpTypedElement, then its type is resolved globally and unknown
    // parts are removed before choosing fixes.
    PhpType returnArgumentType = ((PhpTypedElement)returnArgument).getType().global(function.getProject()).filterUnknown();

    List<IntentionAction> fixes = new ArrayList<>();
    // Deleting the returned expression is always offered.
    fixes.add(new PhpDeleteElementQuickFix(returnArgument, PhpBundle.message("quickfix.delete.return.argument")));
    PhpType typeWithoutNull = returnArgumentType.filterNull();

    // Changing the return type is offered only if the value's type is not void and, without null,
    // is a single type, or several types when union types are supported. Example: int|null filters
    // to int, size 1, so the fix is offered.
    if (!PhpType.VOID.equals(returnArgumentType) &&
        (typeWithoutNull.size() == 1 ||
         typeWithoutNull.size() > 1 && PhpLanguageFeature.UNION_TYPES.isSupported(function.getProject())
        )
    ) {
      fixes.add(new PhpChangeReturnTypeAnnotatorFix(returnArgument, function, returnArgumentType));
    }

    createErrorAnnotation(holder,
                          returnArgument,
                          PhpBundle.message("php.annotator.void.function.must.not.return.value"),
                          fixes.toArray(IntentionAction.EMPTY_ARRAY));
  }

  private void checkReturnStatementNullability(@NotNull Function function,
                                               @NotNull PhpReturn returnStatement,
                                               @Nullable PhpReturnType returnTypeElement) {
    if (function == null) $$$reportNull$$$0(47);
    if (returnStatement == null) $$$reportNull$$$0(48);

    if (returnTypeElement == null) {
      return;
    }
    PhpType returnType = returnTypeElement.getType().global(function.getProject());
    // Null is legal when the declared type includes void, is nullable or is mixed, so nothing is
    // checked.
    if (PhpType.intersects(returnType, PhpType.VOID) || returnType.isNullable() || returnType.equals(PhpType.MIXED)) {
      return;
    }
    if (PhpType.intersects(returnType, GENERATOR_TYPE)) {
      return;
    }
    if (PhpType.intersects(returnType, PROBABLY_GENERATOR_TYPE)) {
      // it can be a generator
      return;
    }
    final boolean nullablesSupported = PhpLanguageFeature.NULLABLES.isSupported(function.getProject());
    final boolean hasNonNullableSuperMethods = hasNonNullableSuperMethods(function);
    // Each expression that can become the returned value is tested on its own, so a null in one
    // branch is reported at that branch.
    for (PsiElement returnArgument : PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(returnStatement.getArgument())) {
      final boolean isNull = PhpLangUtil.isNull(returnArgument);
      // The make-nullable quick fix appears only if nullable types are supported and no super
      // method requires a non-nullable type. Otherwise the same error is shown with no fix.
      if (isNull && nullablesSupported && !hasNonNullableSuperMethods) {
        createErrorAnnotation(holder, returnArgument,
                              PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"),
                              new PhpMakeReturnTypeNullableFix(returnArgument));
      }
      else if (isNull) {
        createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"));
      }
    }
  }

  private static boolean hasNonNullableSuperMethods(@NotNull Function function) {
    if (function == null) $$$reportNull$$$0(49);

    // Plain functions and closures have no super methods.
    Method method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) {
      return false;
    }
    // The processor returns false at the first typed, non-nullable super method from a non-trait
    // base, ending the walk; the negation turns that into true. Example: a parent declaring ":
    // int" makes this true.
    return !PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
      // Trait methods are not considered
      if (baseClass.isTrait()) return true;
      return superMethod.getDeclaredType().isEmpty() || superMethod.getDeclaredType().isNullable();
    });
  }


  @Override
  public void visitPhpFunction(final Function function) {
    super.visitPhpFunction(function);

    // Only functions that contain a yield get the generator return-type check.
    if (hasYield(function)) {
      checkCorrectReturnGeneratorType(function);
    }

    checkControlFlow(function);

    ASTNode nameNode = function.getNameNode();

    if (!function.isClosure()) {
      // A static keyword on a named function is reported; only closures may use it.
      PsiElement staticKeyword = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.kwSTATIC);
      if (staticKeyword != null) {
        createErrorAnnotation(holder, staticKeyword, PhpBundle.message("anonymous.function.expected"));
      }
      highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

      PsiElement parent = function.getParent();
      // A closure node carrying a name is reported at that name.
      if (parent instanceof PhpExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE) && nameNode != null) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("anonymous.function.expected"));
      }
    }

    // Runs for closures as well as named functions.
    checkParametersRedefinition(function);

    // The type declaration is cast to PhpReturnType; when present, each class named in it is
    // checked.
    PhpReturnType returnTypeElement = (PhpReturnType)function.getTypeDeclaration();
    if (returnTypeElement != null) {
      for (ClassReference classReference : returnTypeElement.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }
  }

  private boolean hasYield(Function function) {
    // Ref is used because the anonymous processor can only change a holder, not a local.
    Ref<Boolean> hasYield = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        hasYield.set(Boolean.TRUE);
        // Returning false stops processing at the first yield, since one is enough.
        return false;
      }
    });
    return hasYield.get();
  }

  @Override
  public void visitPhpMethod(Method method) {
    super.visitPhpMethod(method);

    checkControlFlow(method);

    // Doc-comment methods have no real body, so the yield scan is skipped for them.
    if (!(method instanceof PhpDocMethod) && hasYield(method)) {
      checkCorrectReturnGeneratorType(method);
    }

    boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    boolean isAbstract = method.isAbstract();
    ASTNode nameNode = method.getNameNode();

    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

    // Reports when exactly one of abstract and having a body holds: a concrete method without a
    // body, or an abstract method with one.
    if (!isAbstract && !hasBody || isAbstract && hasBody) {
      if (nameNode != null) {
        PhpClass clazz = method.getContainingClass();
        // An interface method with a body gets its own message instead of the generic one.
        if (clazz != null && clazz.isInterface() && hasBody) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("interface.method.can.t.have.body"));
        }
        else {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("method.should.either.have.body.or.be.abstract"));
        }
      }
    }

    PsiElement last = method.getLastChild();
    // Only non-abstract methods are checked, because an abstract declaration legitimately ends
    // with a semicolon.
    if (!method.isAbstract() && last instanceof LeafPsiElement && ";".equals(last.getText())) {
      createErrorAnnotation(holder, last, PhpBundle.message("method.should.not.be.finished.with"));
    }

    PhpReturnType returnType = (PhpReturnType)method.getTypeDeclaration();
    if (nameNode != null && returnType != null) {
      CharSequence name = method.getNameCS();
      // Return types are never allowed on __construct or __destruct, and on __clone only from PHP
      // 8.0 on. Names are compared as method names.
      if (PhpLangUtil.equalsMethodNames("__construct", name) ||
          PhpLangUtil.equalsMethodNames("__destruct", name) ||
          (PhpLangUtil.equalsMethodNames("__clone", name) &&
           !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800))) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("return.type.declaration.is.not.allowed"));
      }
    }

    if (returnType != null) {
      for (ClassReference classReference : returnType.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }

    if (nameNode != null && PhpLangUtil.equalsMethodNames("__clone", method.getNameCS())) {
      // __clone may declare no parameters, so any parameter is reported on the whole parameter
      // list.
      if (method.getParameters().length != 0) {
        ParameterList parameters = (ParameterList)PhpPsiUtil.getChildByCondition(method, ParameterList.INSTANCEOF);
        // A method with parameters is expected to have a ParameterList child here.
        assert parameters != null;
        PhpClass containingClass = method.getContainingClass();
        // With no containing class the message gets an empty class name.
        String className = containingClass != null ? containingClass.getName() : "";
        createErrorAnnotation(holder, parameters, PhpBundle.message("method.0.clone.cannot.accept.any.arguments", className));
      }
    }

    checkParametersRedefinition(method);
  }

  // Reports a null met by the @NotNull checks above (they call it by index).
  private static void $$$reportNull$$$0(int index) {
    // The index in the message identifies which check received the null.
    throw new IllegalArgumentException("Argument " + index + " for @NotNull parameter must not be null");
  }
}
