package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.type.PhpIncompatibleReturnTypeInspection;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  @NotNull
  private static final PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");
  private final AnnotationHolder holder;

  /**
   * True as soon as any super method is declared in \UnitEnum or \BackedEnum; the walk stops at
   * the first match.
   */
  private static boolean isOverriddenFromEnumImplicitInterface(Method method) {
    Ref<Boolean> overriddenFromEnumInterface = new Ref<>(false);
    PhpClassHierarchyUtils.processSuperMethods(method, (member, subClass, baseClass) -> {
      PhpClass aClass = member.getContainingClass();
      if (null != aClass && ("\\UnitEnum".equals(aClass.getFQN()) || "\\BackedEnum".equals(aClass.getFQN()))) {
        overriddenFromEnumInterface.set(true);
        return false;
      }

      return true;
    });

    return overriddenFromEnumInterface.get();
  }

  /**
   * An empty backing type means a pure enum: its cases must not have values. Otherwise every case
   * needs a value whose type equals the backing type exactly.
   */
  private void checkBackedEnumConsistency(final PhpClass clazz) {
    PhpType type = clazz.getBackedEnumType();

    for (PhpEnumCase aCase : clazz.getEnumCases()) {
      PhpExpression expression = aCase.getExpression();
      PhpType expressionType = new PhpType().add(expression).global(clazz.getProject());

      if (type.isEmpty()) {
        if (expression != null) {
          PhpDeleteCaseInitExpressionQuickFix deleteCaseInitQuickFix = new PhpDeleteCaseInitExpressionQuickFix(aCase);

          // Offering to add a backing type only makes sense when the value is a plain string or
          // int.
          IntentionAction[] fixes = isExpressionTypeIsSuitableForBackedEnum(expressionType)
                                    ? new IntentionAction[] {deleteCaseInitQuickFix, new PhpAddEnumBackedTypeQuickFix(clazz, expressionType)}
                                    : new IntentionAction[] {deleteCaseInitQuickFix};

          createErrorAnnotation(holder, expression, PhpBundle.message("case.of.non.backed.enum.must.not.have.a.value"), fixes);
        }

        continue;
      }

      if (expression == null) {
        createErrorAnnotation(holder, aCase, PhpBundle.message("all.cases.of.backed.enum.must.have.a.value"),
                              new PhpDeleteEnumBackedTypeQuickFix(clazz));
      }
      else if (!expressionType.equals(type)) {
        // The update-declaration fix needs the declaration node, which is only read from
        // PhpClassImpl.
        PhpBackedEnumTypeImpl backedDeclaration =
          clazz instanceof PhpClassImpl ? ((PhpClassImpl)clazz).getTypeDeclaration() : null;

        IntentionAction[] fixes = backedDeclaration != null && isExpressionTypeIsSuitableForBackedEnum(expressionType)
                                  ? new IntentionAction[] {new PhpUpdateTypeDeclarationQuickFix(backedDeclaration, expressionType)}
                                  : IntentionAction.EMPTY_ARRAY;

        createErrorAnnotation(
          holder, expression,
          PhpBundle.message("enum.case.type.0.does.not.match.enum.backing.type.1", expressionType, type),
          fixes
        );
      }
    }
  }

  /**
   * The comparison is exact, so a union such as int|string does not qualify.
   */
  private static boolean isExpressionTypeIsSuitableForBackedEnum(PhpType expressionType) {
    return expressionType.equals(PhpType.STRING) || expressionType.equals(PhpType.INT);
  }

  /**
   * Missing fields never conflict. Otherwise access and finality must match. The default values
   * agree when there are no matchers, when the other field has no default, or when any matcher
   * accepts it.
   */
  private static boolean fieldsAreCompatible(@Nullable Field field, @Nullable Field another) {
    if (field != null && another != null) {
      if (!field.getModifier().getAccess().equals(another.getModifier().getAccess())) {
        return false;
      }
      if (field.getModifier().isFinal() != another.getModifier().isFinal()) {
        return false;
      }
      Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> matchers =
        PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(field);
      PsiElement defaultValue = another.getDefaultValue();
      return matchers.isEmpty() || defaultValue == null ||
             ContainerUtil.exists(matchers, matcher -> matcher.matches(defaultValue));
    }
    return true;
  }

  /**
   * Constants, doc-comment properties and real fields each keep their own name set, so a constant
   * and a field with the same name do not clash. This runs once per docProperties value. The
   * interface check runs only in the pass without doc properties, so it reports once.
   */
  private void markDuplicateFields(final PhpClass clazz, final boolean docProperties) {
    final Set<String> constantNames = new HashSet<>();
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> propNames = new HashSet<>();
      final Set<String> fieldNames = new HashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // Fake renamable elements are not real declarations and never count as duplicates.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
          return true;
        }

        Set<String> names = field.isConstant() ? constantNames :
                            PhpPsiUtil.getParentOfClass(field, true, PhpDocComment.class) != null ? propNames : fieldNames;
        String name = field.getName();
        // The order of this condition matters: the name is added to the set before the kind test,
        // so both passes record every name. Only the second occurrence of a name is reported, and
        // only in the pass whose kind (doc property or not) matches it.
        if (!StringUtil.isEmpty(name) && !names.add(name) && docProperties == (field instanceof PhpDocProperty)) {
          createErrorAnnotation(holder, field.getNameIdentifier(), PhpBundle.message(
            "0.with.same.name.already.defined.in.this.class", field.isConstant() ? PhpBundle.message("constant") : PhpBundle.message("field1")));
        }
        if (!docProperties && subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant()) {
          createErrorAnnotation(holder, field, PhpBundle.message("interfaces.may.not.include.member.variables"), getFix(field, clazz));
        }
        return true;
      }
    }, true, false);
  }

  private void checkDuplicatedCasesNames(final PhpClass clazz, final Map<String, PhpClass> constantNames) {
    Set<String> casesName = new HashSet<>();

    for (PhpEnumCase aCase : clazz.getEnumCases()) {
      PsiElement nameIdentifier = aCase.getNameIdentifier();
      if (nameIdentifier == null) {
        continue;
      }

      String caseName = aCase.getName();

      // A case shares its namespace with constants. A clash with a constant of this class is a
      // plain duplicate; a clash with one from elsewhere gets the inherited-constant message. Such
      // a case is not added to casesName.
      if (constantNames.containsKey(caseName)) {
        PhpClass containingClass = constantNames.get(caseName);
        String message;

        if (clazz == containingClass) {
          message = PhpBundle.message("0.with.same.name.already.defined.in.this.class", PhpBundle.message("constant"));
        }
        else {
          message = PhpBundle.message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1", caseName,
                                      containingClass.getName());
        }

        createErrorAnnotation(holder, nameIdentifier, message);
      }
      else if (!casesName.add(caseName)) {
        createErrorAnnotation(holder, nameIdentifier,
                              PhpBundle.message("0.with.same.name.already.defined.in.this.class", PhpBundle.message("enum.case")));
      }
    }
  }

  @NotNull
  private static IntentionAction getFix(Field field, PhpClass clazz) {
    // Replacing with a constant is offered only when the field has a default value and
    // findFieldByName finds no field of that name. Otherwise the fix is deletion.
    return field.getDefaultValue() != null && clazz.findFieldByName(field.getName(), true) == null
           ? new PhpReplaceWithConstantQuickFix(field)
           : new PhpDeleteFieldQuickFix(field);
  }

  /**
   * PHP method names are case-insensitive, which is why the maps and sets here are too. Methods
   * the class declares itself take precedence over trait methods and are left out. The first trait
   * to supply a name owns it; a later trait supplying it is reported. Aliases are checked after
   * the use declarations of the same list.
   */
  private static void checkTraitMethodsConflictsWithAppliedMethods(@NotNull PhpClass phpClass, AnnotationHolder holder) {
    PhpIndex index = PhpIndex.getInstance(phpClass.getProject());
    Set<String> traitMethodsExcludedFromConflicts = getTraitsExcludedFromConflicts(phpClass, index, new HashSet<>());
    Map<String/*method name*/, String /*trait name*/> usedMethodsFromTraits = CollectionFactory.createCaseInsensitiveStringMap();

    Collection<PhpUseList> useListElements = PhpPsiUtil.getChildren(phpClass, PhpUseList.INSTANCEOF);

    Collection<String> ownMethodNames = Arrays.stream(phpClass.getOwnMethods())
      .map(phpNamedElement -> phpNamedElement.getName())
      .collect(PhpStringUtil.toCaseInsensitiveSet());

    for (PhpUseList useList : useListElements) {
      for (PhpUse declaration : useList.getDeclarations()) {

        String traitFqn = getTargetReferenceFqn(declaration);
        if (traitFqn == null) {
          continue;
        }
        Collection<PhpClass> traitClasses = index.getTraitsByFQN(traitFqn);
        // distinct drops the same method when it is reached through several trait paths.
        traitClasses
          .stream()
          .flatMap(trait -> getMethods(trait, new HashSet<>(), new HashSet<>()))
          .filter(method -> canConflict(method) && !ownMethodNames.contains(method.getName()))
          .distinct()
          .forEach(
            method ->
            {
              checkTraitMethodDoestConflictWithExisting(holder,
                                                        usedMethodsFromTraits,
                                                        declaration,
                                                        traitMethodsExcludedFromConflicts,
                                                        method.getName(),
                                                        getConflictingTraitFqn(method, traitFqn));
            });
      }

      for (PhpTraitUseRule rule : PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class)) {
        String alias = rule.getAlias();
        // insteadof rules and aliases hidden by the class's own methods cannot collide.
        if (alias == null || rule.isInsteadOf() || ownMethodNames.contains(alias)) {
          continue;
        }

        Method original = rule.getOriginal();
        if (!canConflict(original)) {
          continue;
        }
        PhpClass containingClass = original.getContainingClass();
        if (containingClass == null) {
          continue;
        }

        checkTraitMethodDoestConflictWithExisting(holder,
                                                  usedMethodsFromTraits,
                                                  rule,
                                                  Collections.emptySet(),
                                                  alias,
                                                  containingClass.getFQN());
      }
    }
  }

  /**
   * Collects the conflict-resolution keys of this class and, recursively, of every trait it uses.
   * A class already in visited yields nothing, which stops cycles.
   */
  @NotNull
  private static Set<String> getTraitsExcludedFromConflicts(@NotNull PhpClass phpClass,
                                                            PhpIndex index,
                                                            Collection<? super PhpClass> visited) {
    if (!visited.add(phpClass)) {
      return Collections.emptySet();
    }

    final Set<String> res = CollectionFactory.createCaseInsensitiveStringSet();
    Set<String> exclusions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(phpClass.traitUseRules().toList()).keySet();
    //since php 7.3, exclusions are resolved to method FQNs through the index
    if (PhpLanguageLevel.current(phpClass.getProject()).isAtLeast(PhpLanguageLevel.PHP730)) {
      // The resolved method FQNs must use the same "Trait.method" form that the conflict check
      // builds.
      exclusions = exclusions
        .stream()
        .map(s -> PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(s)))
        .flatMap(s -> index.getBySignature(s).stream())
        .map(element -> element.getFQN())
        .collect(Collectors.toSet());
    }
    res.addAll(exclusions);

    for (PhpClass trait : phpClass.getTraits()) {
      res.addAll(getTraitsExcludedFromConflicts(trait, index, visited));
    }
    return res;
  }

  @NotNull
  private static String getConflictingTraitFqn(@NotNull Method traitMethod, @NotNull String originalTraitFqn) {
    if (PhpProjectConfigurationFacade.getInstance(traitMethod.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP730)) {
      PhpClass containingClass = traitMethod.getContainingClass();
      if (containingClass != null) {
        return containingClass.getFQN();
      }
    }
    return originalTraitFqn;
  }

  /**
   * Yields the trait's own methods whose names outer traits have not already supplied, then the
   * methods of the traits it uses. The shared visited set lets a trait reached by two paths
   * contribute only once. Methods named in this trait's own conflict resolutions are dropped.
   */
  private static Stream<Method> getMethods(@NotNull PhpClass trait, Set<? super PhpClass> visited,
                                           Collection<String> alreadyImplementedNames) {
    List<Method> methods = ContainerUtil.filter(trait.getOwnMethods(), e -> !alreadyImplementedNames.contains(e.getName()));
    StreamEx<Method> result = StreamEx.of(methods);

    Collection<String> alreadyImplementedNamesWithCurrent = unionMethodsNames(alreadyImplementedNames, methods);

    Set<String> conflictResolutions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(trait.traitUseRules().toList()).keySet();
    for (PhpClass usedTrait : trait.getTraits()) {
      if (visited.add(usedTrait)) {
        result = result.append(getMethods(usedTrait, visited, alreadyImplementedNamesWithCurrent));
      }
    }
    return result.filter(m -> !conflictResolutions.contains(m.getFQN()));
  }

  @NotNull
  @Unmodifiable
  private static Collection<String> unionMethodsNames(Collection<String> names, List<? extends Method> methods) {
    return ContainerUtil.union(names, ContainerUtil.map2Set(methods, method -> method.getName()));
  }

  /**
   * Abstract methods and methods declared only in doc comments never cause a collision.
   */
  private static boolean canConflict(@Nullable Method traitMethod) {
    return traitMethod != null && !(traitMethod instanceof PhpDocMethod) && !traitMethod.isAbstract();
  }

  @Nullable
  private static String getTargetReferenceFqn(@NotNull PhpUse declaration) {
    PhpReference reference = declaration.getTargetReference();
    return reference != null ? reference.getFQN() : null;
  }

  /**
   * Always records methodName -> traitFqn, even after reporting, so a later trait replaces the
   * earlier owner. A clash is skipped when both come from the same trait or when either
   * "Trait.method" key is excluded. Example: "\A" and "foo" give the key "\A.foo".
   */
  private static void checkTraitMethodDoestConflictWithExisting(AnnotationHolder holder,
                                                                Map<String, String> usedMethodsFromTraits,
                                                                PsiElement elementToRegisterError,
                                                                Collection<String> traitMethodsExcludedFromConflicts,
                                                                String methodName,
                                                                String traitFqn) {
    if (usedMethodsFromTraits.containsKey(methodName)) {
      String conflictTraitFqn = usedMethodsFromTraits.get(methodName);
      if (!PhpLangUtil.equalsClassNames(conflictTraitFqn, traitFqn) &&
          !traitMethodsExcludedFromConflicts.contains(conflictTraitFqn + "." + methodName) &&
          !traitMethodsExcludedFromConflicts.contains(traitFqn + "." + methodName)
      ) {
        createErrorAnnotation(holder, elementToRegisterError, PhpBundle.message("trait.method.0." +
                                                                                "will.not.be.applied.because.it." +
                                                                                "collides.with.1", methodName,
                                                                                PhpLangUtil.toShortName(conflictTraitFqn)));
      }
    }
    usedMethodsFromTraits.put(methodName, traitFqn);
  }

  private static void addAllSuperInterfaces(@NotNull final ClassReference reference, @NotNull final Set<? super String> interfaces) {
    PsiElement phpClass = reference.resolve();

    // Unresolved references add nothing. A class whose FQN is already in the set is not walked
    // again.
    if (phpClass instanceof PhpClass && !interfaces.contains(((PhpClass)phpClass).getFQN())) {
      PhpClassHierarchyUtils.processSuperInterfaces((PhpClass)phpClass, true, true,
                                                    superInterface -> interfaces.add(((PhpClass)superInterface).getFQN()));
    }
  }

  /**
   * Null or zero-length ranges are never annotated.
   */
  static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @NotNull @Nls String message) {
    if (node != null && node.getTextLength() != 0) {
      holder.newAnnotation(HighlightSeverity.ERROR, message).range(node).create();
    }
  }

  /**
   * A null or empty range reports nothing. Fixes are attached in the order given.
   */
  static void createErrorAnnotation(AnnotationHolder holder, @Nullable TextRange e, @NotNull @Nls String message, IntentionAction @NotNull ... fixes) {
    if (e == null || e.getLength() == 0) {
      return;
    }

    AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message).range(e);
    for (IntentionAction fix : fixes) {
      builder = builder.withFix(fix);
    }

    builder.create();
  }

  static void createErrorAnnotation(AnnotationHolder holder, @NotNull PsiElement e, @NotNull @Nls String message, IntentionAction @NotNull ... fixes) {
    createErrorAnnotation(holder, e.getTextRange(), message, fixes);
  }

  /**
   * A getIterator return in an IteratorAggregate subclass must be Traversable or Iterator. Null is
   * accepted, and an untyped argument is not checked. The nullability and void checks apply to any
   * enclosing function.
   */
  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    com.jetbrains.php.lang.psi.elements.Function method =
      PhpPsiUtil.getParentOfClass(returnStatement, com.jetbrains.php.lang.psi.elements.Function.class);
    if (method instanceof Method && "getIterator".equals(method.getName())) {
      PhpClass containingClass = ((Method)method).getContainingClass();
      final PhpIndex index = PhpIndex.getInstance(returnStatement.getProject());
      if (containingClass != null && PhpType.findSuper("\\IteratorAggregate", containingClass.getFQN(), index)) {
        PhpTypedElement returnArgument = ObjectUtils.tryCast(returnStatement.getArgument(), PhpTypedElement.class);
        if (returnArgument != null) {
          PhpType returnArgumentType = returnArgument.getType();
          if (!ITERATOR_TRAVERSABLE_TYPE.isConvertibleFromGlobal(returnStatement.getProject(), returnArgumentType)
              && !returnArgumentType.global(returnArgument.getProject()).equals(PhpType.NULL)
            ) {
            createErrorAnnotation(holder, returnArgument, PhpBundle.message("returned.by.iterator.aggregate.should.be.traversable"));
          }
        }
      }
    }

    if (method != null) {
      checkReturnStatementNullability(method, returnStatement, method.getTypeDeclaration());
      checkNoReturnArgumentForVoidFunction(method, returnStatement);
    }
  }

  /**
   * A void function must return no value. The delete fix always comes first; the change-type fix
   * is added only when one is available.
   */
  private void checkNoReturnArgumentForVoidFunction(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                                    @NotNull PhpReturn returnStatement) {
    PsiElement returnArgument = returnStatement.getArgument();
    if (returnArgument == null) {
      return;
    }
    if (!PhpIncompatibleReturnTypeInspection.isVoidDeclaredType(function)) {
      return;
    }
    final List<IntentionAction> fixes = new ArrayList<>();
    fixes.add(new PhpDeleteElementQuickFix(returnArgument, PhpBundle.message("quickfix.delete.return.argument")));
    ContainerUtil.addIfNotNull(fixes, getChangeReturnTypeFix(function, returnArgument));
    createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.void.function.must.not.return.value"),
                          fixes.toArray(IntentionAction.EMPTY_ARRAY));
  }
}
