package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpAccessingStaticMembersOnTraitInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import one.util.streamex.MoreCollectors;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports PHP-specific errors into the holder supplied to this visitor; every check annotates
 * rather than throwing, so one bad call does not stop the rest from being checked.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  /**
   * Flags a "..." that is not followed by an expression. When an error element already follows it,
   * the parser has reported the problem, so nothing is added here.
   */
  static void reportIncompleteSpreadOperators(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (!(next instanceof PhpExpression) && !(next instanceof PsiErrorElement)) {
          createErrorAnnotation(holder, child, PhpBundle.message("expected.expression.after.spread.operator"));
        }
      }
    }
  }

  /**
   * Returns early when no argument is named. The positional-after-named check runs before
   * resolution, so it still fires on unresolved calls. Unknown names are reported only when
   * something resolved and no candidate or override takes a variadic, because a variadic accepts
   * any name.
   */
  private void checkNamedArguments(ParameterList list, ParameterListOwner owner) {
    List<PsiElement> parameters = Arrays.asList(list.getParameters());
    int firstNamedIdentifier = ContainerUtil.indexOf(parameters, p -> ParameterListImpl.getNameIdentifier(p) != null);
    if (firstNamedIdentifier < 0) {
      return;
    }
    checkPositionalArgumentsAfterNamed(parameters, firstNamedIdentifier);

    Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions = resolveFunctions(owner);
    checkDuplicateNamesNamedArguments(parameters, resolvedFunctions);

    Collection<Parameter> functionParameters = resolvedFunctions.stream().flatMap(f -> Arrays.stream(f.getParameters()))
      .collect(Collectors.toSet());
    // Parameters of methods overriding the resolved ones, minus the ones already collected. A name
    // accepted only by an override is therefore not reported as unknown. Doc methods and plain
    // functions contribute only their own parameters, which the filter removes.
    Collection<Parameter> overriddenMethodParameters =
      resolvedFunctions.stream()
        .flatMap(f -> f instanceof Method && !(f instanceof PhpDocMethod)
                      ? overridingMethods((Method)f)
                      : Stream.of(f))
        .flatMap(f -> Arrays.stream(f.getParameters()))
        .filter(p -> !functionParameters.contains(p))
        .collect(Collectors.toSet());

    if (!resolvedFunctions.isEmpty() &&
        !functionParameters.stream().anyMatch(Parameter::isVariadic) &&
        !overriddenMethodParameters.stream().anyMatch(Parameter::isVariadic)) {
      checkUnresolvedNamedArguments(parameters, functionParameters, overriddenMethodParameters);
    }
  }

  private static Stream<Method> overridingMethods(Method method) {
    Collection<Method> methods = new ArrayList<>();

    PhpClassHierarchyUtils.processOverridingMethods(method, new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<Method>() {
      @Override
      public boolean process(Method member, PhpClass subClass, PhpClass baseClass) {
        // Trait members are skipped. Returning true keeps the hierarchy walk going.
        if (!subClass.isTrait()) {
          methods.add(member);
        }

        return true;
      }
    });

    return methods.stream();
  }

  /**
   * Empty when the owner has nothing to resolve. Non-function targets are dropped, and the set
   * removes duplicate candidates.
   */
  public static Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions(@Nullable ParameterListOwner owner) {
    PhpReference referenceToResolve = getReferenceToResolve(owner);
    if (referenceToResolve == null) return Collections.emptyList();

    return StreamEx.of(referenceToResolve.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(com.jetbrains.php.lang.psi.elements.Function.class)
      .collect(Collectors.toSet());
  }

  @Nullable
  public static PhpReference getReferenceToResolve(@Nullable ParameterListOwner owner) {
    // Attributes and new expressions resolve through their class reference. Any other owner is
    // used only when it is itself a reference, otherwise null.
    if (owner instanceof PhpAttribute) {
      return ((PhpAttribute)owner).getClassReference();
    }

    if (owner instanceof NewExpression) {
      return ((NewExpression)owner).getClassReference();
    }

    return ObjectUtils.tryCast(owner, PhpReference.class);
  }

  private void checkUnresolvedNamedArguments(Collection<? extends PsiElement> arguments,
                                             Collection<? extends Parameter> resolvedFunctionParameters,
                                             Collection<? extends Parameter> overrridenMethodparameters) {
    Collection<String> parametersNames = getParametersNames(resolvedFunctionParameters);
    Collection<String> overriddenParametersNames = getParametersNames(overrridenMethodparameters);

    for (PsiElement argument : arguments) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
      if (nameIdentifier == null) continue;

      String name = nameIdentifier.getText();
      if (!parametersNames.contains(name) && !overriddenParametersNames.contains(name)) {
        createErrorOnNamedArgument(nameIdentifier, PhpBundle.message("unknown.named.parameter", name));
      }
    }
  }

  @NotNull
  private static Collection<String> getParametersNames(Collection<? extends Parameter> resolvedFunctionParameters) {
    // Matching ignores case, so "Foo:" is accepted for a parameter named foo.
    return resolvedFunctionParameters.stream()
      .map(Parameter::getName)
      .collect(Collectors.toCollection(CollectionFactory::createCaseInsensitiveStringSet));
  }

  /**
   * Records the parameter each argument lands on and reports a later named argument that lands on
   * one already filled. Example: for f($a, $b), the call f(1, a: 2) maps 1 to "a" and then "a"
   * again, so "a:" is marked. Positional arguments are never marked because they have no name
   * identifier.
   */
  private void checkDuplicateNamesNamedArguments(List<PsiElement> arguments,
                                                 Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions) {
    Set<String> alreadyMappedParameterNames = new HashSet<>();

    for (int i = 0; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));

      String nameOfMappedParam = getNameOfMappedParam(resolvedFunctions, arguments, nameIdentifier, i);
      if (nameOfMappedParam != null &&
          !alreadyMappedParameterNames.add(nameOfMappedParam) &&
          nameIdentifier != null) {
        String message = PhpBundle.message("named.parameter.overwrites.previous.argument");
        createErrorOnNamedArgument(nameIdentifier, message);
      }
    }
  }

  @Nullable
  private static String getNameOfMappedParam(Collection<? extends com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions,
                                             List<PsiElement> arguments,
                                             PsiElement nameIdentifier,
                                             int i) {
    Set<Parameter> mappedParameters = resolvedFunctions.stream()
      .map(f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    // When nothing resolved, or any candidate maps this argument to a variadic, the argument's own
    // name is used, which is null for a positional one.
    if (resolvedFunctions.isEmpty() || mappedParameters.stream().anyMatch(Parameter::isVariadic)) {
      return nameIdentifier != null ? nameIdentifier.getText() : null;
    }

    // Gives a name only when all candidates agree on one. Disagreeing candidates yield null, so no
    // duplicate is reported.
    return ContainerUtil.getOnlyItem(ContainerUtil.map2Set(mappedParameters, Parameter::getName));
  }

  @Nullable
  public static String getNameOfMappedParam(List<? extends PsiElement> arguments,
                                            List<? extends Parameter> functionParameters,
                                            int i) {
    return getNameOfMappedParam(functionParameters, ParameterListImpl.getNameIdentifier(arguments.get(i)), i);
  }

  @Nullable
  private static String getNameOfMappedParam(List<? extends Parameter> functionParameters,
                                             PsiElement nameIdentifier,
                                             int i) {
    // A named argument keeps its own name. A positional one takes the name of the parameter at the
    // same index, and null past the end. Example: with three parameters, a positional argument at
    // index 5 gives null.
    return nameIdentifier != null ? nameIdentifier.getText() : i < functionParameters.size() ? functionParameters.get(i).getName() : null;
  }

  private void createErrorOnNamedArgument(PsiElement nameIdentifier, @Nls String message) {
    // The error covers the name and its colon, coloured as a named argument layered with error
    // attributes.
    TextRange range = getRangeWithColon(nameIdentifier);
    holder.newAnnotation(HighlightSeverity.ERROR, message)
      .range(range)
      .enforcedTextAttributes(getInvalidNamedArgumentTextAttributes())
      .create();
  }

  @NotNull
  public static TextRange getRangeWithColon(PsiElement nameIdentifier) {
    // Whatever non-whitespace sibling follows the name is taken as the colon. Example: name at
    // 10..14 and colon at 14..15 give 10..15.
    PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
    if (colon == null) {
      return nameIdentifier.getTextRange();
    }
    return TextRange.create(nameIdentifier.getTextRange().getStartOffset(), colon.getTextRange().getEndOffset());
  }

  private static TextAttributes getInvalidNamedArgumentTextAttributes() {
    EditorColorsScheme theme = EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
    TextAttributes namedArgument = theme.getAttributes(PhpHighlightingData.NAMED_ARGUMENT);
    TextAttributes error = theme.getAttributes(CodeInsightColors.ERRORS_ATTRIBUTES);
    return TextAttributes.merge(namedArgument, error);
  }

  private void checkPositionalArgumentsAfterNamed(List<? extends PsiElement> parameters, int firstNamedIdentifier) {
    // Each positional argument after the first named one gets its own error.
    for (int i = firstNamedIdentifier + 1; i < parameters.size(); i++) {
      if (ParameterListImpl.getNameIdentifier(parameters.get(i)) == null) {
        createErrorAnnotation(holder,
                              parameters.get(i),
                              PhpBundle.message("cannot.use.positional.argument.after.named.argument"));
      }
    }
  }

  private void checkCallParamList(FunctionReference reference) {
    List<PsiElement> callParams = Arrays.asList(reference.getParameters());

    // Starts at MAX_VALUE so nothing is flagged before the first unpacking. Example: f(...$a, $b)
    // flags $b, while f(...$a, ...$b) flags nothing, because an unpacking resets the index to
    // itself.
    int lastUnpacked = Integer.MAX_VALUE;

    for (int i = 0; i < callParams.size(); i++) {
      PsiElement callArgument = callParams.get(i);
      if (PhpPsiUtil.isArgumentUnpacking(callArgument)) {
        lastUnpacked = i;
      }
      if (lastUnpacked < i) {
        @Nls String message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking");
        if (ParameterListImpl.getNameIdentifier(callArgument) != null) {
          // From PHP 8.1 a named argument after unpacking is allowed. Earlier levels get the
          // 8.1-specific message.
          if (PhpLanguageLevel.current(callArgument.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
            continue;
          }
          message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking.named.argument.81");
        }
        createErrorAnnotation(holder, callArgument, message);
      }
    }

    Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions = resolveFunctions(reference);
    PsiFile containingFile = reference.getContainingFile();
    // Requires a PhpFile because strict_types is read from the call site. Reported only when every
    // candidate fails, so one compatible candidate suppresses the error.
    if (containingFile instanceof PhpFile &&
        !resolveFunctions.isEmpty() &&
        ContainerUtil.all(resolveFunctions,
                          f -> hasOptionalArgumentWithIncompatibleDefaultType((PhpFile)containingFile, f, callParams))) {
      createErrorAnnotation(holder, reference, PhpBundle.message("function.has.parameter.with.incompatible.default.value.type"));
    }
  }

  private static boolean hasOptionalArgumentWithIncompatibleDefaultType(PhpFile containingFile,
                                                                        com.jetbrains.php.lang.psi.elements.Function f,
                                                                        List<PsiElement> arguments) {
    List<Parameter> declParams = Arrays.asList(f.getParameters());

    // Parameters reached by some argument. Only parameters left to their default, and whose
    // default is not a compile-time computable value, are checked. The casts assume every
    // parameter is a ParameterImpl.
    Set<Parameter> resolvedParams = IntStream.range(0, arguments.size())
      .mapToObj(i -> PhpParamsInspection.getMappedParam(arguments, declParams, i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    Project project = f.getProject();
    return declParams
      .stream()
      .filter(p -> !((ParameterImpl)p).isComputableCompileTimeDefaultValue())
      .filter(p -> !resolvedParams.contains(p))
      .anyMatch(p -> !isDefaultParameterValueCompatibleInCallSiteContainingFile(containingFile, project, p));
  }

  private static boolean isDefaultParameterValueCompatibleInCallSiteContainingFile(PhpFile containingFile,
                                                                                   Project project,
                                                                                   Parameter p) {
    return isDefaultValueCompatibleWithParameterType(project,
                                                     p.getDeclaredType().global(project),
                                                     ((ParameterImpl)p).getDefaultValueType().global(project),
                                                     PhpCodeInsightUtil.isStrictTypes(containingFile),
                                                     false);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    super.visitPhpClassConstantReference(reference);

    checkAccessModifiers(reference);
    checkStaticClassConstantFetchArgument(reference);

    // The finder includes inherited fields.
    ProblemDescriptor descriptor = PhpAccessingStaticMembersOnTraitInspection.createProblemDescriptor(
      reference,
      (containingClass, name) -> containingClass.findFieldByName(name, true),
      true);

    if (descriptor != null) {
      // getFixes may be null. Every fix must also implement IntentionAction or the cast fails.
      IntentionAction[] fixes = descriptor.getFixes() == null
                                ? IntentionAction.EMPTY_ARRAY
                                : ContainerUtil.map2Array(descriptor.getFixes(),
                                                          IntentionAction.class,
                                                          IntentionAction.class::cast);

      createErrorAnnotation(holder, descriptor.getStartElement(), descriptor.getDescriptionTemplate(), fixes);
    }
  }

  private void checkStaticClassConstantFetchArgument(ClassConstantReference reference) {
    PsiElement lastChild = reference.getLastChild();
    // Only a dynamic fetch ending in "}" has a lookup expression. It is the child whose previous
    // non-whitespace sibling is "{".
    if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
      // the expression inside the braces of a dynamic constant fetch
      PsiElement lookUpExpression = PhpPsiUtil.getChildByCondition(reference, e -> PhpPsiUtil.isOfType(
        PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true), PhpTokenTypes.chLBRACE));
      if (lookUpExpression != null && !mayBeStringType(lookUpExpression)) {
        createErrorAnnotation(holder, lookUpExpression, PhpBundle.message("class.constant.reference.fetch.with.non.string.type"));
      }
    }
  }

  private static boolean mayBeStringType(@Nullable PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return true;
    }
    else if (element instanceof PhpTypedElement typedElement) {
      PhpType globalType = typedElement.getGlobalType();
      // Ambiguous types pass, so only provably non-string expressions are marked. Example:
      // int|string passes and int fails. Untyped elements fail.
      return globalType.isAmbiguous() || PhpType.intersects(globalType, PhpType.STRING);
    }
    return false;
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);

    checkAccessModifiers(reference);
    checkClassNameLiteral(reference);

    PsiElement target = reference.resolve();
    ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        PsiElement parent = nameNode.getPsi().getParent();
        // Instance-field colouring is skipped for variable-variable names, "::class" and static
        // access. A non-Field target is passed as null.
        if (!(parent instanceof Variable variable && VariableImpl.isVariableVariable(variable)) &&
            !FieldReferenceImpl.isClassNameLiteral(reference) &&
            !reference.getReferenceType().isStatic()) {
          highlightInfo(nameNode, getInstanceFieldHighlightingData((Field)ObjectUtils.tryCast(target, Field.class)));
        }
      }
    }

    Collection<Field> resolvedFields = reference.multiResolveStrict(Field.class);
    // Fields from one class form a single run. Example: A, A gives one run and A, B gives two,
    // which with onlyOne yields null, as does an empty result. The first non-constant field of the
    // single run is used.
    List<Field> unambiguousFields = StreamEx.of(resolvedFields)
      .groupRuns((f, s) -> f.getContainingClass() == s.getContainingClass())
      .collect(MoreCollectors.onlyOne()).orElse(null);

    Field resolvedTarget = unambiguousFields != null
                           ? ContainerUtil.find(unambiguousFields, f -> !f.isConstant())
                           : null;

    checkDocPropertyAccess(reference, resolvedTarget);

    // writes to enum properties and to dynamic properties of readonly classes
    if (VariableImpl.isLocalWriteAccess(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType globalType = classReference.getGlobalType();
        if (isEnum(classReference.getProject(), globalType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("enum.properties.are.immutable"));
        }
        // Vacuously true when nothing resolves, so a write to an unresolved property counts as
        // dynamic.
        if (ContainerUtil.all(resolvedFields, f -> f instanceof PhpDocProperty) &&
            isReadonlyClass(classReference.getProject(), globalType, reference)) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.declare.dynamic.properties.in.readonly.class"));
        }
      }
    }
  }

  private void checkDocPropertyAccess(FieldReference reference, PsiElement target) {
    if (target instanceof PhpDocProperty && target.getParent() instanceof PhpDocTag) {
      PsiElement parent = reference.getParent();
      CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();

      if (nameCS.equals("@property-read")) {
        if (parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression &&
            ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent() ||
            parent instanceof AssignmentExpression &&
            ((AssignmentExpression)parent).getVariable() == reference ||
            (parent instanceof UnaryExpression &&
             PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation())))) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.read"));
        }
      }
      else if (nameCS.equals("@property-write")) {
        if (!(parent instanceof AssignmentExpression) ||
            ((AssignmentExpression)parent).getVariable() != reference || parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.write"));
        }
      }
    }
  }

  private void checkClassNameLiteral(@NotNull FieldReference reference) {
    if (FieldReferenceImpl.isClassNameLiteral(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType type = classReference.getGlobalType();

        // Flags "::class" only on a known type that is not mixed, not an object, cannot be
        // callable, and has nothing left once primitives are removed. Example: int is flagged and
        // int|Foo is not.
        if (!type.isEmpty() &&
            !PhpType.MIXED.equals(type) &&
            !PhpType.isSubType(PhpType.OBJECT, type) &&
            !PhpType.intersects(PhpType.CALLABLE, type) &&
            type.filterPrimitives().isEmpty()) {
          createErrorAnnotation(holder, reference, PhpBundle.message("cannot.use.class.on.primitive.type"));
        }
      }
    }
  }
}
