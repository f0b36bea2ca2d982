/*
 * Checks calls to PHP functions, methods, constructors and attributes against the parameters they
 * resolve to, reporting missing required arguments and argument types that do not convert to the
 * declared type. The visitor resolves each call to its candidate declarations. checkCall then runs
 * each declared parameter list through a missing-parameter check and a type check; for
 * runtime-library functions it also tries each combination of their optional parameters. Checking
 * stops at the first signature that passes. If none passes, only the problems of the best-ranked
 * failing signature are registered. Type mismatches offer a cast fix or inheritance fixes.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParamsInspection extends PhpInspection {

  /**
   * Ranks failing signatures by parameter count, then by problem count, both ascending.
   * registerProblems reports only the first, so a 2-parameter signature with 3 problems wins over
   * a 3-parameter signature with 1 problem.
   */
  private static final Comparator<Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>>> COMPARATOR = (o1, o2) -> {
    int sizeDiff = o1.getFirst().size() - o2.getFirst().size();
    return sizeDiff != 0 ? sizeDiff : o1.second.size() - o2.second.size();
  };

  /**
   * getFixes offers a cast quick fix only when the declared type is contained in this set; any
   * other declared type goes to the inheritance fixes.
   */
  private static final Collection<PhpType> TYPES_ALLOWED_FOR_CAST = ContainerUtil.immutableSet(
    PhpType.INT, PhpType.STRING, PhpType.BOOLEAN, PhpType.FLOAT, PhpType.ARRAY, PhpType.OBJECT);
  /**
   * processSignatures skips declarations with more parameters than this. For runtime-library
   * functions the number of variants doubles with each optional parameter.
   */
  private static final int PARAMETER_LIMIT = 50;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // Runtime library roots, computed once per visitor. Declarations under them are expanded
      // into signature variants.
      final Set<VirtualFile> extensionRoots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(holder.getProject());

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // A function name inside a use statement is a reference but not a call, so it has no
        // arguments to check.
        if (reference.getParent() instanceof PhpUse) {
          return;
        }

        // All candidate declarations are passed on; processSignatures ignores results that are not
        // valid Functions.
        ResolveResult[] results = reference.multiResolve(false);
        checkCall(reference, results, reference.getParameters(), extensionRoots, holder);
      }

      @Override
      public void visitPhpMethodReference(MethodReference call) {
        // Without a name node the call has nothing to resolve, so it is skipped.
        if (call.getNameNode() != null) {
          // Method references in trait use rules name methods for insteadof or as and carry no
          // arguments.
          if (call.getParent() instanceof PhpTraitUseRule) {
            return;
          }

          ResolveResult[] results = ((PsiPolyVariantReference)call.getReference()).multiResolve(false);
          // When the first candidate is a @method tag from a doc comment, the call is resolved
          // again with the flag set to true, and that result set replaces the first.
          if (results.length > 0 && results[0].getElement() instanceof PhpDocMethod) {
            results = ((PsiPolyVariantReference)call.getReference()).multiResolve(true);
          }
          checkCall(call, results, call.getParameters(), extensionRoots, holder);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression.getClassReference();
        PsiElement[] parameters = expression.getParameters();
        checkConstructorCall(expression, classReference, parameters);
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        checkConstructorCall(attribute, attribute.getClassReference(), attribute.getParameters());
      }

      // Checks only an unambiguous class reference. A resolved Method is checked directly, and a
      // resolved PhpClass is checked through its constructor. An unresolved or multiply resolved
      // reference, or a class without a constructor, is not checked.
      private void checkConstructorCall(PhpPsiElement expression, ClassReference classReference, PsiElement[] parameters) {
        if (classReference != null) {
          ResolveResult[] results = classReference.multiResolve(false);
          if (results.length == 1 && results[0].getElement() instanceof Method) {
            checkCall(expression, results, parameters, extensionRoots, holder);
          }
          else if (results.length == 1 && results[0].getElement() instanceof PhpClass) {
            Method constructor = ((PhpClass)results[0].getElement()).getConstructor();
            if (constructor != null) {
              checkCall(expression, PsiElementResolveResult.createResults(constructor), parameters, extensionRoots, holder);
            }
          }
        }
      }
    };
  }

  /**
   * Every candidate signature gets its own problem map, added to warnings before any check runs,
   * so problems from rejected signatures stay available for ranking. The processor returns true
   * only when no required parameter is missing and every type fits. That ends processing, and
   * nothing is reported.
   */
  private static void checkCall(PhpPsiElement call,
                                ResolveResult[] results,
                                final PsiElement[] callParams,
                                final Set<VirtualFile> extensionRoots,
                                ProblemsHolder holder) {
    // A call that resolves to nothing is not reported.
    if (results.length <= 0) {
      return;
    }
    final List<Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>>> warnings = new ArrayList<>();
    final boolean onTheFly = holder.isOnTheFly();
    // A trailing ...$args hides how many arguments are passed. The missing-parameter check is
    // therefore skipped, and the type loop stops before that argument.
    final boolean unpackedArgument = callParams.length > 0 && PhpCodeInsightUtil.isUnpackedArgument(callParams[callParams.length - 1]);
    // One cache serves every signature of this call, so each argument's global type is computed at
    // most once.
    IntFunction<PhpType> typeFunc = createCachedTypeFunc(callParams);

    final List<PsiElement> arguments = Arrays.asList(callParams);
    // The && short-circuits: when a parameter is missing the type check does not run, the
    // processor returns false, and the next signature is tried.
    if (processSignatures(results, extensionRoots, declParams -> {
      HashMap<PsiElement, ProblemDescriptor> problems = new HashMap<>();
      warnings.add(new Pair<>(declParams, problems));
      return !checkMissingParameter(call, arguments, declParams, problems, onTheFly, unpackedArgument) &&
             checkParametersTypes(typeFunc, call, arguments, declParams, problems, onTheFly, unpackedArgument);
    })) return;

    registerProblems(holder, warnings);
  }

  private static void registerProblems(ProblemsHolder holder,
                                       List<Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>>> warnings) {
    // Sorts the list in place; the first item after sorting is the best candidate.
    warnings.sort(COMPARATOR);
    Pair<List<Parameter>, Map<PsiElement, ProblemDescriptor>> item = ContainerUtil.getFirstItem(warnings);
    if (item != null) {
      item.getSecond().forEach((key, value) -> holder.registerProblem(value));
    }
  }

  /**
   * Maps each argument to a declared parameter and compares types. It stops at an unpacked last
   * argument or at the first argument with no mapped parameter. Cheap local checks run before the
   * cached global type is computed. Each mismatch adds one problem keyed by its argument. Returns
   * false when at least one mismatch was recorded.
   */
  public static boolean checkParametersTypes(IntFunction<PhpType> typeFunc,
                                              PhpPsiElement call, List<PsiElement> callParams, List<Parameter> declParams,
                                              HashMap<PsiElement, ProblemDescriptor> problems,
                                              boolean isOnTheFly, boolean unpackedArgument) {
    boolean result = true;
    // Types in messages are printed relative to the namespace of the enclosing named element, or
    // to the root when there is none.
    PhpNamedElement pos = PsiTreeUtil.getParentOfType(call, PhpNamedElement.class);
    String ns = pos != null ? pos.getNamespaceName() : "\\";
    PhpIndex phpIndex = PhpIndex.getInstance(call.getProject());

    for (int i = 0; i < callParams.size(); i++) {
      //last parameter (...$args) is unpacked argument
      if (callParams.size() - 1 == i && unpackedArgument) {
        break;
      }
      Parameter declParameter = getMappedParam(callParams, declParams, i);
      if (declParameter == null) {
        break;
      }

      // optional parameters without a declared type are not checked
      if (declParameter.isOptional() && declParameter.getDeclaredType().isEmpty()) {
        continue;
      }
      PhpType declType = getParameterType(declParameter);
      // An empty declared type, a locally convertible argument type or an undefined local type all
      // skip the argument without resolving its global type.
      if (declType.isEmpty() ||
          declType.isConvertibleLocal(call.getProject(), new PhpType().add(callParams.get(i))) ||
          new PhpType().add(callParams.get(i)).isUndefined()) {
        continue;
      }
      PhpType callType = typeFunc.apply(i);
      // Argument types that are undefined or contain unknown parts are never reported, which
      // leaves uncertain inference silent.
      if (!callType.isUndefined() && !callType.hasUnknown() && !declType.isConvertibleFrom(callType, phpIndex)) {
        // On-the-fly highlighting names both types; batch runs use one fixed message.
        String description =
          isOnTheFly ? PhpBundle.message("inspection.wrong_param_type", callType.toStringRelativized(ns), declType.toStringRelativized(ns))
                     : PhpBundle.message("parameter.ref.type.is.not.compatible.with.declaration");
        problems.put(callParams.get(i),
                     createSimpleDescriptor(callParams.get(i), isOnTheFly, description, getFixes(callParams.get(i), callType, declType)));
        result = false;
      }
    }
    return result;
  }

  @Nullable
  public static Parameter getMappedParam(List<PsiElement> arguments, List<Parameter> params, int i) {
    final String name = PhpAnnotatorVisitor.getNameOfMappedParam(arguments, params, i);
    final Parameter mappedParam = name != null ? ContainerUtil.find(params, p -> PhpLangUtil.equalsParameterNames(p.getName(), name)) 
                                               : null;
    if (mappedParam != null) {
      return mappedParam;
    }
    
    final Parameter lastItem = ContainerUtil.getLastItem(params);
    return lastItem != null && lastItem.isVariadic() ? lastItem : null;
  }

  @Contract(pure = true)
  @NotNull
  public static IntFunction<@NotNull PhpType> createCachedTypeFunc(PsiElement @NotNull [] callParams) {
    PhpType[] types = new PhpType[callParams.length];
    IntFunction<PhpType> function = i -> {
      if (i >= types.length) {
        return PhpType.EMPTY;
      }
      if (types[i] == null) {
        types[i] = new PhpType().add(callParams[i]).global(callParams[i].getProject()).filterNull();
      }
      return types[i];
    };
    return function;
  }

  @NotNull
  public static PhpType getParameterType(Parameter declParameter) {
    // The declared type is resolved globally relative to the parameter's location, and null is
    // removed.
    PhpType declType = new PhpType().add(declParameter.getType()).globalLocationAware(declParameter).filterNull();
    // For a variadic parameter the unpluralized type is added, so a type like int[] also accepts a
    // single int argument.
    if (declParameter.isVariadic()) {
      //variadic parameter can be array of ...$var or types of arguments
      declType.add(declType.unpluralize());
    }
    // An optional typed parameter also accepts VOID. A new type is built instead of changing
    // declType.
    if (declParameter.isOptional() && !declType.isEmpty()) {
      declType = PhpType.builder().add(declType).add(PhpType.VOID).build(); //VOID means 'optional' (new default value)
    }
    return declType;
  }

  /**
   * Returns true, and records a single problem keyed by the call, when any required parameter has
   * no argument mapped to it. The highlight goes on the call's ParameterList child when one
   * exists, else on the call itself. The descriptor carries the change-signature fix.
   */
  public static boolean checkMissingParameter(PhpPsiElement call,
                                               List<PsiElement> callParams, List<Parameter> declParams,
                                               HashMap<PsiElement, ProblemDescriptor> problems,
                                               boolean isOnTheFly, boolean unpackedArgument) {
    if (unpackedArgument) {
      //passing optional, named, etc. parameters using unpackedArgument
      return false;
    }

    final Collection<@NlsSafe String> missingRequiredParameterNames = getMissingRequiredParametersNames(callParams, declParams);
    if (!missingRequiredParameterNames.isEmpty()) {
      PsiElement anchorToHighlight = ObjectUtils.notNull(PhpPsiUtil.getChildByCondition(call, ParameterList.INSTANCEOF), call);
      String description = missingRequiredParameterNames.size() == 1
                           ? PhpBundle.message("inspection.missing_param", ContainerUtil.getFirstItem(missingRequiredParameterNames))
                           : PhpBundle.message("required.parameters.missing", StringUtil.join(missingRequiredParameterNames, ", "));
      problems.put(call,
                   PhpChangeFunctionSignatureFromUsageQuickFix.getDescriptor(anchorToHighlight, description, isOnTheFly));
      return true;
    }
    return false;
  }

  @NotNull
  private static Collection<@NlsSafe String> getMissingRequiredParametersNames(List<PsiElement> callParams, List<Parameter> declParams) {
    // Parameter names mapped from the arguments, collected in a case-insensitive set, so a name
    // differing only in case counts as supplied.
    final Collection<String> argumentMappedParamsNames = IntStream.range(0, callParams.size())
                                                                  .mapToObj(i -> PhpAnnotatorVisitor.getNameOfMappedParam(callParams, declParams, i))
                                                                  .filter(Objects::nonNull)
                                                                  .collect(Collectors.toCollection(
                                                                    () -> new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE)));
    // Required parameters, meaning neither optional nor variadic, whose names were not supplied,
    // in declaration order and prefixed with $. For f($a, $b, $c = 1) with only $a mapped, the
    // result is [$b].
    final Collection<String> declNames = declParams.stream()
                                                   .filter(PhpParamsInspection::required)
                                                   .map(Parameter::getName)
                                                   .filter(name -> !argumentMappedParamsNames.contains(name))
                                                   .map(name -> "$" + name)
                                                   .collect(Collectors.toList());
    return declNames;
  }

  @NotNull
  private static ProblemDescriptor createSimpleDescriptor(PsiElement call, boolean isOnTheFly, @InspectionMessage String description, LocalQuickFix... fixes) {
    // Builds a descriptor with the given fixes and the generic error-or-warning highlight.
    return InspectionManager.getInstance(call.getProject()).createProblemDescriptor(call, description, isOnTheFly,
                                                                                    fixes,
                                                                                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
  }

  /**
   * An argument that is already a cast expression gets a fix that changes the cast. Any other
   * argument gets a fix that wraps it in a cast.
   */
  public static LocalQuickFix @NotNull [] getFixes(@NotNull PsiElement argument, PhpType argumentType, PhpType declType) {
    if (TYPES_ALLOWED_FOR_CAST.contains(declType)) {
      return new LocalQuickFix[]{PhpPsiUtil.isOfType(argument, PhpElementTypes.CAST_EXPRESSION)
                                 ? new PhpChangeCastOperationQuickFix((UnaryExpression)argument, declType)
                                 : new PhpReplaceArgumentWithCastQuickFix(argument,
                                                                          declType)};
    }
    return getInheritanceChangeQuickFixes(argument, argumentType, declType);
  }

  /**
   * Offers inheritance fixes only when the argument's type is a single class that is neither a
   * trait nor read-only. Every class the index finds for each FQN in the declared type becomes a
   * candidate. Classes the argument class already extends or implements are dropped, as are
   * candidates for which getFix returns null.
   */
  private static LocalQuickFix[] getInheritanceChangeQuickFixes(@NotNull PsiElement argument,
                                                                @NotNull PhpType argumentType,
                                                                @NotNull PhpType declType) {
    PhpIndex phpIndex = PhpIndex.getInstance(argument.getProject());
    PhpClass onlyArgumentClass = getOnlyArgumentClass(phpIndex, argumentType);
    if (onlyArgumentClass == null || onlyArgumentClass.isTrait()) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    if (!onlyArgumentClass.isWritable()) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    return StreamEx.of(declType.getTypes())
                   .filter(PhpLangUtil::isFqn)
                   .flatMap(fqn -> phpIndex.getAnyByFQN(fqn).stream())
                   // a part of an intersection that the class already is needs no fix
                   .remove(declared -> PhpClassHierarchyUtils.isSuperClass(declared, onlyArgumentClass, true))
                   .map(declaredParameterClass -> PhpSetInheritanceBetweenClassesQuickFixBase.getFix(onlyArgumentClass, declaredParameterClass))
                   .nonNull()
                   .toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @Nullable
  private static PhpClass getOnlyArgumentClass(PhpIndex phpIndex, PhpType argumentType) {
    // Requires exactly one type component written as an FQN. getOnlyItem yields null when the
    // index finds no class or several.
    return argumentType.size() == 1 && PhpLangUtil.isFqn(argumentType.toString())
           ? ContainerUtil.getOnlyItem(phpIndex.getAnyByFQN(argumentType.toString()))
           : null;
  }

  /**
   * Only parameters that are neither optional nor variadic must receive an argument.
   */
  private static boolean required(Parameter p) {
    return !p.isOptional() && !p.isVariadic();
  }

  /**
   * Feeds each valid Function's parameter list to the processor in resolve order. Returns true as
   * soon as any list is accepted. Results that are not valid Functions, and declarations with too
   * many parameters, are skipped.
   */
  private static boolean processSignatures(ResolveResult[] results,
                                           Set<VirtualFile> extensionRoots,
                                           Processor<List<Parameter>> processor) {
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element instanceof Function && result.isValidResult()) {
        Function f = (Function)element;
        final Parameter[] declParams = f.getParameters();
        if (declParams.length > PARAMETER_LIMIT) {
          continue;
        }
        if (belongToExtensions(element, extensionRoots)) {
          // extension signatures are checked in every variant of their optional parameters
          if (collectSignatureVariants(declParams, processor)) {
            return true;
          }
        }
        else {
          if (processor.process(Arrays.asList(declParams))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean belongToExtensions(PsiElement element, @NotNull Set<VirtualFile> extensionRoots) {
    return VfsUtilCore.isUnder(element.getContainingFile().getVirtualFile(), extensionRoots);
  }

  /**
   * Builds every signature that keeps all required parameters and any subset of the optional ones,
   * in declaration order. For ($a, $b = 1, $c = 2) the variants are [a,b,c], [a,c], [a,b], [a].
   * anyMatch stops at the first accepted variant, but every variant tried already has its entry in
   * warnings.
   */
  private static boolean collectSignatureVariants(Parameter[] declParams, Processor<List<Parameter>> processor) {
    List<List<Parameter>> sigs = new ArrayList<>();
    sigs.add(new ArrayList<>());
    for (Parameter declParam : declParams) {
      int sigsSize = sigs.size();
      for (int j = 0; j < sigsSize; j++) {
        List<Parameter> sig = sigs.get(j);
        if (!required(declParam)) {
          // The copy is taken before the parameter is appended, so it is the variant that omits
          // this parameter.
          sigs.add(new ArrayList<>(sig));
        }
        sig.add(declParam);
      }
    }

    return sigs.stream().anyMatch(processor::process);
  }

  /**
   * Replaces an existing cast with a cast to the declared type. Its text names the current cast
   * operator.
   */
  private static final class PhpChangeCastOperationQuickFix extends LocalQuickFixOnPsiElement {
    private final PhpType myType;

    private PhpChangeCastOperationQuickFix(UnaryExpression argument, PhpType type) {
      super(argument);
      myType = type;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.change.cast.operation.quick.fix.family.name", myType.toStringResolved());
    }

    @Override
    public @NotNull String getText() {
      UnaryExpression element = (UnaryExpression)myStartElement.getElement();
      if (element != null) {
        PsiElement operation = element.getOperation();
        if (operation != null) {
          return PhpBundle.message("intention.name.change.cast.to", operation.getText(), myType.toStringResolved());
        }
      }
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // Nothing happens if the element is no longer a unary expression or has no operand.
      UnaryExpression argument = ObjectUtils.tryCast(startElement, UnaryExpression.class);
      if (argument == null) {
        return;
      }
      PsiElement castValue = argument.getValue();
      if (castValue == null) {
        return;
      }
      // The new cast is built from the operand, so (string)$x with an int parameter becomes
      // (int)$x.
      argument.replace(PhpReplaceArgumentWithCastQuickFix.createCastElementToType(project, castValue, myType));
    }
  }

  /**
   * Wraps the argument in a cast to the declared parameter type.
   */
  private static final class PhpReplaceArgumentWithCastQuickFix extends LocalQuickFixOnPsiElement {
    private final PhpType myParameterType;

    private PhpReplaceArgumentWithCastQuickFix(PsiElement argument, PhpType parameterType) {
      super(argument);
      myParameterType = parameterType;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.replace.argument.with.cast.quick.fix.family.name", myParameterType.toStringResolved());
    }

    @Override
    public @NotNull String getText() {
      PsiElement element = myStartElement.getElement();
      if (element == null) {
        return getFamilyName();
      }
      return PhpBundle.message("intention.name.cast.to", element.getText(), myParameterType.toStringResolved());
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      startElement.replace(createCastElementToType(project, startElement, myParameterType));
    }

    private static PhpPsiElement createCastElementToType(@NotNull Project project,
                                                         PsiElement element,
                                                         PhpType type) {
      // The type is printed relative to the root namespace, so int with argument $x gives the text
      // (int)$x.
      String castExpressionText = String.format("(%s)%s", type.toStringRelativized("\\"), element.getText());
      // The text is parsed as a cast expression, and the result replaces the argument or the old
      // cast.
      return PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.CAST_EXPRESSION, castExpressionText);
    }
  }
}
