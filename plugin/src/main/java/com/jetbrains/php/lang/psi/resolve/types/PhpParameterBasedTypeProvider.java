/*
 * Infers PHP types from call arguments using override tables read from meta files.
 * getType(PsiElement) encodes a function or method call, an array access or a field reference as a
 * deferred signature: the provider key, then the wrapped subject signature, then one wrapped
 * signature per argument. Later, getBySignature (to elements) or complete (to a PhpType) splits
 * that string with extractSignatures and resolves the subject to a target. It then looks up the
 * target's mapping table in a project-wide cached map and turns named arguments into positions.
 * The type comes from direct argument mappings, patterns, type overrides, element or array-wrapper
 * keys and extension resolvers. A nested completion contributor offers mapping keys inside
 * string-literal arguments, using the same target and table lookup.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.exclusions.PhpTypeInferenceExclusions;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpTypeProviderEx;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTypeInferenceMappingIndex;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParameterBasedTypeProvider extends PhpTypeProviderEx implements PhpIntermediateTypeProvider {
  private static final Logger LOG = Logger.getInstance(PhpParameterBasedTypeProvider.class);
  /**
   * Key of the project-level cache that maps a subject signature to its merged mapping table; the
   * cached value is rebuilt whenever the PSI modification count changes.
   */
  private static final Key<CachedValue<Map<String, PhpMetaTypeMappingsTable>>> STATIC_FACTORY_TYPE_MAP =
    new Key<>("STATIC_FACTORY_TYPE_MAP");

  /**
   * Name of a meta file, compared case-insensitively; a directory with this name also marks every
   * file directly inside it as meta.
   */
  public static final String PHPSTORM_META_PHP = ".phpstorm.meta.php";
  /**
   * Table key whose entries are type patterns in which ONE_ARG_PATTERN and ARG_PATTERN plus an
   * index are replaced by argument text; a key with a leading "&" marks the intersection variant.
   */
  public static final String PATTERN_KEY = "π";
  /**
   * Table key for inferred patterns, used only when it is the single key of its table and, in
   * completion, only when no PATTERN_KEY entry exists.
   */
  public static final String INFERRED_PATTERN_KEY = "ρ";
  /**
   * Table key whose entries are argument indexes; the argument found at that index is itself taken
   * as the type.
   */
  public static final String TYPE_KEY = "π†";
  /**
   * Table key whose presence makes the argument's type be replaced by its element type.
   */
  public static final String ELEMENT_TYPE_KEY = "πe†";
  /**
   * Table key whose presence makes the argument's type be wrapped as an array (pluralised).
   */
  public static final String ARRAY_WRAPPER_TYPE_KEY = "†e";
  /**
   * Placeholder in a pattern that is replaced by a single mapped argument, by default the one at
   * position 0.
   */
  private static final String ONE_ARG_PATTERN = "@";
  /**
   * Prefix of an indexed placeholder: "$1" in a pattern is replaced by the unquoted argument at
   * position 1.
   */
  public static final String ARG_PATTERN = "$";

  /**
   * Put between an argument's signature and its name when the argument is named;
   * convertFromNamedToPositional splits on its last occurrence.
   */
  private static final char NAMED_ARGUMENT_SEPARATOR = '\u1932';

  /**
   * A quoted argument is literal text, not a class name, so wherever a type is built from it, it
   * becomes \string instead.
   */
  private static final Function<String, String> QUOTED_ARG_TO_STRING = s -> StringUtil.isQuotedString(s) ? "\\string" : s;

  /**
   * Hard ceiling: the advanced setting can lower the complexity limit but never raise it above
   * this.
   */
  private static final int ABSOLUTE_PARAMETER_COMPLEXITY_LIMIT = 200;
  /**
   * String literal arguments longer than this are encoded as an empty signature, so they cannot
   * match any mapping key.
   */
  private static final int MAX_STRING_ARGUMENT_LENGTH_LIMIT = 3000;
  /**
   * Same character as the first one of PATTERN_KEY, which getKey returns.
   */
  public static final char KEY = '\u03c0';

  @Override
  public char getKey() {
    return PATTERN_KEY.charAt(0);
  }

  @Nullable
  @Override
  public PhpType getType(final PsiElement element) {
    String subject = null;
    PsiElement[] parameters = null;
    if (element instanceof FunctionReference) {
      String name = ((FunctionReference) element).getName();
      if (StringUtil.isEmpty(name)) {
        return null;
      }
      parameters = ((FunctionReference) element).getParameters();
      // A plain function call without arguments has nothing to map; method references go on
      // because getKeys can use the member name of a magic __call target instead.
      if (!(element instanceof MethodReference) && parameters.length == 0) {
        return null;
      }
      subject = ((FunctionReference) element).getSignature();
    }
    else if (element instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)element).getValue_2();
      if (value instanceof PhpReference) {
        subject = ((PhpReference)value).getSignature();
        Collection<String> types = ((PhpReference)value).getSignatureParts();
        // A plural part means the accessed value is already an array type, so its element type is
        // returned at once and no deferred signature is built.
        if (types.stream().anyMatch(PhpType::isPluralType)) {
          PhpType type = new PhpType();
          types.forEach(type::add);
          return type.elementType();
        }
        ArrayIndex index = ((ArrayAccessExpression)element).getIndex();
        if (index != null) {
          // The index expression becomes the only argument, so $x['key'] is looked up like a call
          // with the argument 'key'.
          parameters = new PsiElement[]{index.getValue()};
        }
      }
    }
    else if (element instanceof FieldReference) {
      subject = ((FieldReference)element).getSignature();
      // A field access has no arguments; getKeys later uses the name after the last dot as the key
      // when the field resolves to a magic method.
      parameters = PsiElement.EMPTY_ARRAY;
    }

    // Class access on a primitive type never has a table, so no signature is built for it.
    if (parameters == null || StringUtil.isEmpty(subject) ||
        PhpType.isPrimitiveClassAccess(subject)) {
      return null;
    }

    // The subject counts alone here; argument complexity is handled separately by
    // replaceTooLongWithEmptyParams.
    if (estimateComplexity(subject) > getMaxInferenceComplexityLimit()) {
      return null;
    }

    List<String> params = new ArrayList<>();
    Arrays.stream(parameters).forEach(p -> {
      // An unpacked argument (...$xs) stands for its elements, so a trailing "[]" is removed from
      // each of its signatures.
      boolean isUnpackedArgument = element instanceof FunctionReference && PhpCodeInsightUtil.isUnpackedArgument(p);
      Collection<String> p2 = ContainerUtil.map(getParameterSignature(p, element), s -> isUnpackedArgument ? StringUtil.trimEnd(s, "[]") : s);
      // With several signatures each is wrapped in parentheses, so extractSignatures can later
      // split them as one nested group; one signature is used bare, and none becomes "".
      String signature = p2.size() > 1 ? wrapTypes(p2) : ContainerUtil.getFirstItem(p2, "");

      final PsiElement identifier = ParameterListImpl.getNameIdentifier(p);
      if (identifier != null) {
        // The name is appended after the separator so convertFromNamedToPositional can move the
        // argument to the matching parameter position.
        signature += NAMED_ARGUMENT_SEPARATOR + identifier.getText();
      }
      params.add(signature);
    });

    // Each argument is wrapped in parentheses and they are concatenated in call order; blanked
    // arguments still keep their position as "()".
    String param = replaceTooLongWithEmptyParams(params).stream().map(PhpParameterBasedTypeProvider::wrap).collect(Collectors.joining(""));

    PhpType result = new PhpType();
    StringUtil.split(subject, "|")
      .stream()
      .map(s -> "#" + getKey() + wrap(s) + param)
      .forEach(result::add);
    return result;
  }

  public static int getMaxInferenceComplexityLimit() {
    // The smaller of the fixed ceiling and the user's advanced setting
    // php.type.inference.complexity.limit.
    return Math.min(ABSOLUTE_PARAMETER_COMPLEXITY_LIMIT, AdvancedSettings.getInt("php.type.inference.complexity.limit"));
  }

  public static int estimateComplexity(String subject) {
    // Each "#" begins a nested signature that must be resolved, so their count is used as the cost
    // of resolving the string.
    return StringUtil.countChars(subject, '#');
  }

  /**
   * Keeps the total complexity of the parameters below the inference complexity limit by replacing the most complex ones
   * with the empty string, so that their type stays unknown.
   * The parameter indices are sorted by ascending complexity; once the running total reaches the limit,
   * the current and all remaining (heavier) parameters are replaced.
   */
  public static List<String> replaceTooLongWithEmptyParams(List<String> params) {
    List<Integer> indicesByParamLength = IntStream.range(0, params.size())
      .boxed()
      .sorted(Comparator.comparingInt(i -> estimateComplexity(params.get(i))))
      .collect(Collectors.toList());
    // The list is copied before blanking, so the caller's list is not changed.
    return replaceTooLongWithEmptyParams(indicesByParamLength, new ArrayList<>(params));
  }

  private static ArrayList<String> replaceTooLongWithEmptyParams(List<Integer> indicesByParamLength,
                                                                 ArrayList<String> params) {
    int totalLength = 0;
    // Example with limit 10 and complexities [6, 3, 5]: the order is indices 1, 2, 0 with running
    // totals 3, 8 and 14, so only index 0 is replaced by "". Once the total reaches the limit it
    // only grows, so every heavier parameter after that point is blanked too.
    for (Integer idx : indicesByParamLength) {
      totalLength += estimateComplexity(params.get(idx));
      if (totalLength >= getMaxInferenceComplexityLimit()) {
        params.set(idx, "");
      }
    }
    return params;
  }

  @NotNull
  public static String wrap(String s) {
    return "(" + s + ")";
  }

  @NotNull
  public static String wrapTypes(Collection<String> signature) {
    return signature.stream().map(PhpParameterBasedTypeProvider::wrap).collect(Collectors.joining(""));
  }

  @NotNull
  public static Collection<String> getParameterSignature(PsiElement parameter, PsiElement originalReference) {
    if (parameter instanceof StringLiteralExpression) {
      final String contents = ((StringLiteralExpression)parameter).getContents();
      if (contents.length() > MAX_STRING_ARGUMENT_LENGTH_LIMIT) {
        return Collections.singletonList("");
      }
      // Quotes stay on, so later steps can tell literal text from a type: QUOTED_ARG_TO_STRING
      // maps it to \string, and unquoteString recovers the key text.
      return Collections.singletonList(StringUtil.wrapWithDoubleQuote(contents));
    }
    if (parameter instanceof NewExpression) {
      final ClassReference reference = ((NewExpression)parameter).getClassReference();
      if (reference != null) {
        final String classFqn = StringUtil.notNullize(reference.getFQN());
        // When a locally found class has its own __invoke, the object is signed as a callable
        // Closure that points at that method; otherwise the class FQN alone is used.
        final String callableSignature = getInvokableCallableSignature(parameter, classFqn);
        return Collections.singletonList(callableSignature != null ? callableSignature : classFqn);
      }
    }
    else if (parameter instanceof PhpCallableFunction) {
      PhpCallableFunction callableFunction = (PhpCallableFunction)parameter;
      // A first-class callable is encoded as a parametrised \Closure; if that encoding gives no
      // types, the callable's own signature parts are used.
      PhpType callableType = PhpFirstClassCallableTypeProviderKt.encodeCallableReference(callableFunction, "\\Closure");
      Collection<String> callableSignatures = callableType.getTypesWithParametrisedParts();
      return !callableSignatures.isEmpty() ? callableSignatures : callableFunction.getSignatureParts();
    }
    else if (parameter instanceof PhpExpressionImpl && PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
      // For array access the literal text, such as 0, is kept so it can match a table key; for
      // calls the number's type is used instead.
      return Collections.singletonList(originalReference instanceof ArrayAccessExpression
                                       ? PhpPsiUtil.getLiteralText(parameter)
                                       : ((PhpExpressionImpl)parameter).getNumberType());
    }
    else if (parameter instanceof ClassConstantReference && StringUtil.equals("class", ((ClassConstantReference)parameter).getNameCS())
             && ((ClassConstantReference)parameter).getClassReference() instanceof ClassReference) {
      final ClassReference reference = (ClassReference)((ClassConstantReference)parameter).getClassReference();
      if (reference != null) {
        return Collections.singletonList(StringUtil.notNullize(reference.getFQN()));
      }
    }
    else if (parameter instanceof ConstantReference || parameter instanceof ClassConstantReference) {
      return ((PhpReference)parameter).getSignatureParts();
    }
    else if (parameter instanceof Variable) {
      // Keeps the variable's array literal signatures, its primitive or resolved array types and
      // its own signature parts, in that order.
      return signatures((Variable)parameter).collect(Collectors.toList());
    }
    else if (parameter instanceof ArrayCreationExpression) {
      Set<String> signatures = new HashSet<>();
      // Only the first MAX_ARRAY_VALUES values are read, which keeps large literals from costing
      // more.
      final FluentIterable<PhpPsiElement> values = ArrayCreationExpressionImpl.children(((ArrayCreationExpression)parameter))
        .limit(PhpTypeAnalyserVisitor.MAX_ARRAY_VALUES);
      for (PhpPsiElement child : values) {
        final PhpTypedElement element =
          ObjectUtils.tryCast(child instanceof ArrayHashElement
                              ? ((ArrayHashElement)child).getValue()
                              : child.getFirstPsiChild(), PhpTypedElement.class);
        if (element instanceof Variable) {
          signatures((Variable)element).forEach(signatures::add);
        }
        else if (element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
          signatures.addAll(new PhpType().add(element).getTypes());
        }
        else {
          // Other values are encoded recursively with the array literal as their holder, so
          // numbers inside it are encoded as types and not as literal text.
          signatures.addAll(getParameterSignature(element, parameter));
        }
      }
      // The set removes duplicate signatures, and each one is pluralised once: a literal of \Foo
      // values becomes an array of \Foo.
      return ContainerUtil.map(signatures, s -> PhpType.pluralise(s, 1));
    }
    else if (PhpPsiUtil.isOfType(parameter, PhpElementTypes.CLOSURE)) {
      // A closure is described by its own inferred type, with parametrised parts kept.
      return PhpType.from(parameter).getTypesWithParametrisedParts();
    }
    else if (parameter instanceof PhpReference) {
      return ((PhpReference)parameter).getSignatureParts();
    }
    // Unknown argument kinds give one empty signature, so the argument's position in the list is
    // kept.
    return Collections.singletonList("");
  }

  private static Stream<String> signatures(Variable parameter) {
    // Type inference here ignores initial back edges, so values assigned later in a loop do not
    // flow into the argument's type.
    Collection<String> types = ContainerUtil
      .filter(inferTypeIgnoreInitialBackEdges(parameter, new HashSet<>()).getTypesWithParametrisedParts(), type -> {
        // The parametrised part is removed before the check, so a parametrised array still counts
        // as plural.
        String sanitizedType = PhpType.removeParametrisedType(type);
        // Only primitive types and resolved plural types are kept; signature parts already cover
        // class and unresolved types.
        return PhpType.isPrimitiveType(sanitizedType) ||
               !PhpType.isUnresolved(sanitizedType) && PhpType.isPluralType(sanitizedType);
      });
    // An array literal's value signatures come before its plain inferred array type, as the first that completes binds templates.
    return StreamEx.of(arrayLiteralSignatures(parameter)).append(types).append(parameter.getSignatureParts());
  }

  /** A variable assigned an array literal is signed as the literal is as an argument: its values' signatures, each as an array. */
  private static Collection<String> arrayLiteralSignatures(Variable variable) {
    Collection<String> result = new ArrayList<>();
    // Only local declarations count, and only those that are the left side of an assignment whose
    // value is an array literal.
    for (PhpNamedElement declaration : variable.resolveLocal()) {
      if (declaration.getParent() instanceof AssignmentExpression assignment && assignment.getVariable() == declaration &&
          assignment.getValue() instanceof ArrayCreationExpression array && !PsiTreeUtil.isAncestor(array, variable, false)) {
        // If the same array is already being encoded higher in the stack, the guard returns null
        // and that declaration adds nothing.
        Collection<String> parts = RecursionManager.doPreventingRecursion(array, false, () -> getParameterSignature(array, array));
        if (parts != null) result.addAll(parts);
      }
    }
    return result;
  }

  @Nullable
  private static String getInvokableCallableSignature(@NotNull PsiElement context, @NotNull String classFqn) {
    if (StringUtil.isEmpty(classFqn)) {
      return null;
    }

    final String fqn = PhpLangUtil.toFQN(classFqn);
    final Collection<PhpClass> classes = PhpLangUtil.getLocalClasses(context, fqn);
    for (PhpClass phpClass : classes) {
      if (phpClass.findOwnMethodByName("__invoke") != null) {
        return buildCallableSignature(fqn, "__invoke");
      }
    }

    return null;
  }

  @NotNull
  private static String buildCallableSignature(@NotNull String classFqn, @NotNull String methodName) {
    // Signs "Fqn.__invoke" first as a class and then as a method, and gives that as the parameter
    // of a \Closure type.
    final String signature = PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(PhpLangUtil.toFQN(classFqn) + "." + methodName));
    return PhpType.createParametrizedType("\\Closure", signature);
  }

  static boolean hasMethodCandidates(Map<String, PhpMetaTypeMappingsTable> methods, String name) {
    // Returns true only when no key that starts with "#M" ends with a dot followed by name.
    String finalName = "." + name;
    return methods.keySet()
      .stream()
      .noneMatch(s -> s.startsWith("#M") && s.endsWith(finalName));
  }

  private static boolean hasNoFunctionOverride(Map<String, PhpMetaTypeMappingsTable> methods, String subject) {
    // True when none of the '|' parts of the subject is a key of the table map.
    return StringUtil.split(subject, "|").stream().noneMatch(methods::containsKey);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(final String expression,
                                                              Set<String> visited,
                                                              final int depth,
                                                              final Project project) {

    final List<String> signatures = extractSignatures(expression, 0);
    if (signatures.isEmpty()) {
      return Collections.emptyList();
    }

    // The first group is the subject; a potential global entry is first replaced by the signature
    // of the function or constant it resolves to.
    final String refSignature = completeSubject(project, signatures.get(0));
    PhpNamedElement target = getTarget(refSignature, visited, depth, project);
    PhpMetaTypeMappingsTable types = getTargets(refSignature, project, target);
    PhpIndex index = PhpIndex.getInstance(project);
    // Without a table for the target nothing is mapped, and an empty set is returned.
    if (types == null) {
      return Collections.emptySet();
    }

    List<String> keys = getKeys(refSignature, target, signatures);
    Collection<PhpPassedArgument> passedArguments = convertFromNamedToPositional(keys, target);
    List<String> typesFromMappedArguments = getTypesFromMappedArguments(types, passedArguments).toList();
    // All direct hits are joined with '|' into one string, which computeMappedType splits again
    // into groups when it resolves them.
    Collection<String> type = typesFromMappedArguments.isEmpty() ? Collections.emptyList() : Collections.singleton(StringUtil.join(typesFromMappedArguments, "|"));

    // When nothing mapped directly and the only argument is a #D or #K signature, that argument is
    // resolved. The unquoted value of a Constant or the default value of a Field is then used as
    // the key; if several elements resolve, the last match wins.
    if (type.isEmpty() && keys.size() == 1 && (keys.get(0).startsWith("#D") || keys.get(0).startsWith("#K"))) {
      final Collection<? extends PhpNamedElement> signature = index.getBySignature(keys.get(0));
      for (PhpNamedElement element : signature) {
        if (element instanceof Constant) {
          type = types.get(StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Constant)element).getValuePresentation(), "")));
        }
        if (element instanceof Field) {
          type = types.get(StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Field)element).getDefaultValuePresentation(), "")));
        }
      }
    }

    // The subject's own functions are passed on for the variadic and intersection handling during
    // pattern substitution.
    Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(refSignature);
    return computeMappedType(types, index, ContainerUtil.getFirstItem(keys, ""), passedArguments, type, visited, depth, subjectFunctions);
  }

  /**
   * Splits a string into its top-level parenthesised groups and removes one pair of parentheses
   * from each. Example: "(#A)(\"x\")" gives ["#A", "\"x\""], while "((a)(b))" gives one element
   * "(a)(b)". A string whose first character is not '(' is returned whole and unwrapped, so "\Foo"
   * gives ["\Foo"].
   */
  public static List<String> extractSignatures(String s, int pos) {
    List<String> res = new ArrayList<>();
    int parens = 0;
    for (int i = pos; i < s.length(); i++) {
      if (s.charAt(i) == '(') {
        parens++;
      }
      else if (s.charAt(i) == ')') {
        parens--;
      }
      else if (parens == 0) {
        return Collections.singletonList(s.substring(pos));
      }
      if (parens == 0) {
        res.add(s.substring(pos, i + 1));
        pos = i + 1;
      }
    }
    // Text left when the parentheses never balance is added as one last group.
    if (pos < s.length()) {
      res.add(s.substring(pos));
    }
    return ContainerUtil.map(res, PhpParameterBasedTypeProvider::unwrap);
  }

  private static String unwrap(String s) {
    // Removes at most one leading "(" and one trailing ")", so only the outer pair of a group is
    // stripped.
    return StringUtil.trimEnd(StringUtil.trimStart(s, "("), ")");
  }

  private static List<PhpNamedElement> computeMappedType(PhpMetaTypeMappingsTable types,
                                                         PhpIndex index,
                                                         String key,
                                                         Collection<PhpPassedArgument> passedArguments,
                                                         Collection<String> type,
                                                         Set<String> visited,
                                                         int depth, Collection<? extends PhpNamedElement> subjectFunctions) {
    // The fallbacks run only when the direct mapping found nothing; their results are collected in
    // a set to remove duplicates.
    if (type.isEmpty()) {
      type = new HashSet<>();
      type.addAll(getTypeByPattern(types, passedArguments, subjectFunctions));
      type.addAll(getTypeByTypeOverride(types, passedArguments));
      type.addAll(getTypeByElementType(types, key));
      type.addAll(getTypeByArrayWrapperType(types, key));
      addTypesFromResolvers(types, index, passedArguments, type, depth);
    }
    if (type.isEmpty()) {
      // Last resort: the first argument's signature is itself taken as the type, and an empty
      // string if there is none.
      type = Collections.singleton(findMappedParameter(passedArguments, 0));
    }
    return type
      .stream()
      .map(StringUtil::unquoteString)
      .flatMap(t -> computeMappedType(index, t, visited, depth)).collect(Collectors.toList());
  }

  private static void addTypesFromResolvers(PhpMetaTypeMappingsTable types,
                                            PhpIndex index,
                                            Collection<PhpPassedArgument> passedArguments,
                                            Collection<String> type,
                                            int depth) {
    // Each extension reads only the table entries under its own key; a null result adds nothing.
    for (PhpMetaSignatureResolver resolver : PhpMetaSignatureResolver.EP_NAME.getExtensionList()) {
      for (String signature : types.get(resolver.getKey())) {
        ContainerUtil.addIfNotNull(type, resolver.getTypeBySignature(index, signature, passedArguments, depth));
      }
    }
  }

  private static Collection<String> getTypeByPattern(PhpMetaTypeMappingsTable types,
                                                     Collection<PhpPassedArgument> passedArguments,
                                                     Collection<? extends PhpNamedElement> subjectFunctions) {
    Pair<Boolean, Collection<String>> patternTypesIntersectionAware = getPatternTypes(types);
    // Each pattern is split on '|', and every part is substituted on its own; the flag says
    // whether the intersection variant was used.
    return patternTypesIntersectionAware
      .second
      .stream()
      .flatMap(s -> StringUtil.split(s, "|").stream())
      .flatMap(target -> substituteOverrideMapType(passedArguments, target, types, subjectFunctions, patternTypesIntersectionAware.first).stream())
      .collect(Collectors.toList());
  }

  @NotNull
  private static Pair<Boolean, Collection<String>> getPatternTypes(PhpMetaTypeMappingsTable types) {
    final Collection<String> inferredPattern = types.get(INFERRED_PATTERN_KEY);
    return !inferredPattern.isEmpty() && types.getKeys().size() == 1 ?
           Pair.create(false, inferredPattern) :
           getTypeKeyIntersectionAware(types, PATTERN_KEY);
  }

  private static Collection<String> getTypeByTypeOverride(PhpMetaTypeMappingsTable types, Collection<PhpPassedArgument> passedArguments) {
    return getTypeKeyIntersectionAware(types, TYPE_KEY)
      .second
      .stream()
      .map(s -> StringUtil.parseInt(s, Integer.MAX_VALUE))
      .map(i -> findMappedParameter(passedArguments, i))
      .map(QUOTED_ARG_TO_STRING)
      .collect(Collectors.toSet());
  }

  @NotNull
  private static Pair<Boolean, Collection<String>> getTypeKeyIntersectionAware(PhpMetaTypeMappingsTable types, final String key) {
    // The plain key wins; only when it has no entries is the "&" variant read, and then the flag
    // is true.
    final Collection<String> r = types.get(key);

    return !r.isEmpty() ?
           Pair.create(false, r) :
           Pair.create(true, types.get("&" + key));
  }

  private static Collection<String> getTypeByElementType(PhpMetaTypeMappingsTable types, String key) {
    // Element-type variant: with key \Foo[] the result is \Foo.
    return getTypeByKeyTransformation(types, key, ELEMENT_TYPE_KEY, PhpType::elementType);
  }

  private static Collection<String> getTypeByKeyTransformation(PhpMetaTypeMappingsTable types,
                                                               String key,
                                                               final String patternKey,
                                                               Function<PhpType, PhpType> transformation) {
    // Only the presence of an entry matters; the transformation is applied to the first argument's
    // signature (key), with a quoted literal turned into \string first.
    Collection<String> type = types.get(patternKey);
    if (!type.isEmpty()) {
      return Collections.singleton(transformation.apply(new PhpType().add(key).map(QUOTED_ARG_TO_STRING)).toString());
    }
    return Collections.emptyList();
  }

  private static Collection<String> getTypeByArrayWrapperType(PhpMetaTypeMappingsTable types, String key) {
    // Array-wrapper variant: with key \Foo the result is \Foo[].
    return getTypeByKeyTransformation(types, key, ARRAY_WRAPPER_TYPE_KEY, PhpType::pluralise);
  }

  private static Stream<PhpNamedElement> computeMappedType(PhpIndex index, String type, Set<String> visited, int depth) {
    // Groups that begin with "#" are still signatures and are resolved through the index one level
    // deeper; other groups are looked up as class FQNs.
    return extractSignatures(type, 0).stream().flatMap(s -> s.startsWith("#") ? index.getBySignature(s, visited, depth + 1).stream()
                                                                              : index.getAnyByFQN(s).stream());
  }

  @NotNull
  private static List<String> getKeys(String refSignature, PhpNamedElement target, List<String> signatures) {
    if (signatures.size() <= 1 && target instanceof Method && refSignature.length() > 1 &&
        isResolvedToMagicCallMethod(refSignature, (Method)target)) {
      int dotIndex = refSignature.lastIndexOf(".");
      assert dotIndex >= 0;
      final String entryName = refSignature.substring(dotIndex + 1);
      return Collections.singletonList(entryName);
    }

    return signatures.subList(1, signatures.size());
  }

  private static boolean isResolvedToMagicCallMethod(String refSignature, Method targetMethod) {
    // A field signature always counts as a magic access, since getKeys needs the field name as its
    // key.
    if (PhpTypeSignatureKey.FIELD.is(refSignature.charAt(1))) {
      return true;
    }

    // A method counts only when the signature names a different method than the target, and the
    // target is __call or __callStatic.
    return PhpTypeSignatureKey.METHOD.is(refSignature.charAt(1)) &&
           !refSignature.endsWith("." + targetMethod.getName()) &&
           (PhpLangUtil.equalsMethodNames("__call", targetMethod.getName()) || PhpLangUtil.equalsMethodNames("__callStatic", targetMethod.getName()));
  }

  private static Stream<String> getTypesFromMappedArguments(PhpMetaTypeMappingsTable mappings,
                                                            Collection<PhpPassedArgument> arguments) {
    return arguments.stream()
      .flatMap(a -> mappings.get(StringUtil.unquoteString(a.myArgument), a.myIndex).stream())
      .filter(Predicates.not(Objects::isNull));
  }

  @Nullable
  private static PhpMetaTypeMappingsTable getTargets(String refSignature, Project project, PhpNamedElement target) {
    // we do not modify it
    final Map<String, PhpMetaTypeMappingsTable> methods = getStaticMethodTypesMap(project);
    if (methods == null) {
      return null;
    }

    Ref<PhpMetaTypeMappingsTable> types = new Ref<>();
    if (target instanceof Method) {
      final String name = target.getName();
      // Cheap pre-check: the hierarchy is walked only if some method key's name after the last dot
      // ends with the target's name.
      final boolean methodNameExists = methods.keySet()
        .stream()
        .filter(s -> PhpTypeSignatureKey.METHOD.isSigned(s))
        .anyMatch(s -> {
          int dot = s.lastIndexOf('.');
          // Compares only the part after the last dot of the key, so a key for a different class
          // with the same method name also passes.
          return StringUtil.endsWith(s, dot + 1, s.length(), name);
        });

      if (methodNameExists && fillMemberType(methods, types, (Method)target)) {
        PhpClassHierarchyUtils.processSuperMethods((Method)target, (classMember, subClass, baseClass) ->
          fillMemberType(methods, types, classMember));
      }
    }
    else if (target instanceof com.jetbrains.php.lang.psi.elements.Function) {
      types.set(methods.get(PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)target)));
    }
    else if (target instanceof PhpClass) {
      PhpMetaTypeMappingsTable value = methods.get(refSignature);
      if (value != null) {
        types.set(value);
      }
      else {
        types.set(getClassTargetWithinHierarchy(methods, (PhpClass)target));
      }
    }
    else if (target instanceof Variable || target instanceof Field) {
      // The variable's or field's resolved type is looked up as a class, and only the first class
      // found is used.
      PhpClass aClass = (PhpClass)ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature("#C" + target.getType().toStringResolved()));
      if (aClass != null) {
        types.set(getClassTargetWithinHierarchy(methods, aClass));
      }
    }

    return types.get();
  }

  private static boolean fillMemberType(Map<String, PhpMetaTypeMappingsTable> methods,
                                        Ref<PhpMetaTypeMappingsTable> types,
                                        Method method) {
    final PhpMetaTypeMappingsTable value = methods.get(PhpTypeSignatureKey.getSignature(method));
    if (value != null) {
      PhpMetaTypeMappingsTable mergedTable = new PhpMetaTypeMappingsTable();
      mergedTable.putAll(value);
      if (!types.isNull()) {
        mergedTable.putAll(types.get());
      }

      types.set(mergedTable);
    }
    // supers are checked only while nothing but inferred patterns has been found
    return types.isNull() || ContainerUtil.and(types.get().getKeys(), key -> INFERRED_PATTERN_KEY.equals(key));
  }

  private static PhpNamedElement getTarget(String refSignature, Set<String> visited, int depth, Project project) {
    // Takes the first element any '|' part resolves to; for method signatures that do not resolve,
    // it tries __call and then __callStatic on the same class.
    Optional<? extends PhpNamedElement> targets = doGetTarget(refSignature, visited, depth, project);
    if (targets.isEmpty() && PhpTypeSignatureKey.METHOD.isSigned(refSignature)) {
      targets = doGetMagicMethodCallTarget(refSignature, visited, depth, project, "__call");
      if (targets.isEmpty()) {
        targets = doGetMagicMethodCallTarget(refSignature, visited, depth, project, "__callStatic");
      }
    }
    return targets.orElse(null);
  }

  @NotNull
  private static Optional<? extends PhpNamedElement> doGetMagicMethodCallTarget(String refSignature,
                                                                                Set<String> visited,
                                                                                int depth,
                                                                                Project project,
                                                                                String magicMethodName) {
    int i = refSignature.lastIndexOf('.');
    if (i < 0) {
      return Optional.empty();
    }
    // Replaces the member name after the last dot with the magic method's name, keeping the class
    // part.
    return doGetTarget(refSignature.substring(0, i) + "." + magicMethodName, visited, depth, project);
  }

  @NotNull
  private static Optional<? extends PhpNamedElement> doGetTarget(String refSignature, Set<String> visited, int depth, Project project) {
    return StringUtil.split(refSignature, "|")
      .stream()
      .flatMap(s -> PhpIndex.getInstance(project).getBySignature(s, visited, depth + 1).stream())
      .findFirst();
  }

  private static PhpMetaTypeMappingsTable getClassTargetWithinHierarchy(Map<String, PhpMetaTypeMappingsTable> methods, PhpClass aClass) {
    final Ref<PhpMetaTypeMappingsTable> types = new Ref<>();
    // The callback returns true only while no table has been found, so the walk stops at the first
    // class in the hierarchy with a "#C" entry.
    PhpClassHierarchyUtils.processSupers(aClass, true, false, superClass -> {
      types.set(methods.get("#C" + superClass.getFQN()));
      return types.isNull();
    });
    return types.get();
  }


  @Nullable
  public static Map<String, PhpMetaTypeMappingsTable> getStaticMethodTypesMap(Project project) {
    // The map is built lazily, once per project and modification count, from the meta
    // type-inference index, and is returned unmodifiable; callers must treat it as read-only.
    return CachedValuesManager.getManager(project).getCachedValue(project, STATIC_FACTORY_TYPE_MAP, () -> {
      LOG.debug("COMPUTING MethodTypesMap");
      final Map<String, PhpMetaTypeMappingsTable> newMeta = PhpMetaTypeInferenceMappingIndex.getMap(project);
      Map<String, PhpMetaTypeMappingsTable> result = new HashMap<>();
      for (Map.Entry<String, PhpMetaTypeMappingsTable> entry : newMeta.entrySet()) {
        PhpMetaTypeMappingsTable current = result.get(entry.getKey());
        if (current != null) {
          current.putAll(entry.getValue());
        }
        else {
          current = entry.getValue();
          result.put(entry.getKey(), current);
        }
      }
      LOG.debug("DONE COMPUTING MethodTypesMap => " + result.size());
      return new CachedValueProvider.Result<>(Collections.unmodifiableMap(result), PsiModificationTracker.MODIFICATION_COUNT);
    }, false);
  }

  @Deprecated
  @ApiStatus.Internal
  public static boolean isMeta(@NotNull PsiElement element) {
    return isMeta(element.getContainingFile());
  }

  public static boolean isMeta(@NotNull PsiFile file) {
    // Only real PHP files on disk count; in-memory light files never count as meta.
    if (!(file instanceof PhpFile) || file.getViewProvider().getVirtualFile() instanceof LightVirtualFile) {
      return false;
    }

    if (PhpLangUtil.equalsIgnoreCase(file.getName(), PHPSTORM_META_PHP)) {
      return true;
    }
    // The directory check is cached per file and recomputed only when the VFS structure changes.
    return CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result.create(isMeta(file.getVirtualFile()), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS));
  }

  public static boolean isMeta(@Nullable VirtualFile file) {
    // A null file is never meta.
    if (file == null) {
      return false;
    }
    if (PhpLangUtil.equalsIgnoreCase(file.getNameSequence(), PHPSTORM_META_PHP)) {
      return true;
    }
    // files inside a .phpstorm.meta.php directory are meta files as well
    final VirtualFile parent = file.getParent();
    return parent != null && PhpLangUtil.equalsIgnoreCase(parent.getNameSequence(), PHPSTORM_META_PHP);
  }

  @NotNull
  private static PhpType inferTypeIgnoreInitialBackEdges(@NotNull Variable variable, final Set<Variable> visited) {
    if (PhpLangUtil.isThisReference(variable)) {
      return PhpType.EMPTY;
    }
    if (!visited.add(variable) || PhpTypeInferenceExclusions.isExcludedFromTypeInference(variable)) {
      return PhpType.EMPTY;
    }
    return PhpTypeInfo.getTypeCached(variable, new PhpTypeAnalyserVisitor() {
      @NotNull
      @Override
      public PhpType inferVariableType(Variable variable, CharSequence variableName, PhpInstruction instruction, PhpScopeHolder scopeHolder) {
        PhpTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(variable, variableName, scopeHolder, instruction) {
          @Override
          protected PhpType getType(PhpPsiElement curAnchor) {
            // Variables reached while walking predecessors are inferred with this same method and
            // visited set, so back edges are ignored all the way down.
            if (curAnchor instanceof Variable) {
              return inferTypeIgnoreInitialBackEdges((Variable)curAnchor, visited);
            }
            return super.getType(curAnchor);
          }
        };
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
        return PhpVariableInferredTypeAnalyzerProcessor.processDfaBasedTypeState(
          variable, variableName, instruction, processor.getType(), false, Collections.emptySet());
      }
    }, PhpCaches.getInstance(variable.getProject()).TYPE_WITHOUT_BACKEDGES_CACHE) ;
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    // The mapped type is made global, which resolves any signatures that are left in it.
    PhpType type = getType(expression, project, depth);
    return type != null ? type.global(project) : null;
  }

  @Nullable
  private static PhpType getType(String expression, Project project, int depth) {

    final List<String> signatures = extractSignatures(expression, 2);
    if (signatures.isEmpty()) {
      return null;
    }

    // Parametrised parts are removed from the subject so it matches the plain signatures used as
    // table keys.
    String subject = PhpType.removeParametrisedType(completeSubject(project, signatures.get(0)));

    PhpNamedElement target = getTarget(subject, new HashSet<>(), depth, project);
    List<String> params = getKeys(subject, target, signatures);

    if (target instanceof Method && isResolvedToMagicCallMethod(subject, (Method)target)) {
      // For a magic call the subject becomes the __call or __callStatic method's signature, so
      // that method's table is used.
      subject = PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)target);
    }

    Map<String, PhpMetaTypeMappingsTable> methods = getStaticMethodTypesMap(project);

    if (hasNoOverrides(subject, methods)) {
      return null;
    }

    final PhpMetaTypeMappingsTable map;
    final com.jetbrains.php.lang.psi.elements.Function matchedFunction;
    // The first '|' part with its own table wins; its function, from the index, supplies the
    // parameters for named arguments.
    final String matchedSubject = methods == null ? null : ContainerUtil.find(StringUtil.split(subject, "|"), m -> methods.get(m) != null);
    if (matchedSubject != null && methods != null && methods.get(matchedSubject) != null) {
      map = methods.get(matchedSubject);
      matchedFunction = (com.jetbrains.php.lang.psi.elements.Function)ContainerUtil.find(PhpIndex.getInstance(project).getBySignature(matchedSubject), com.jetbrains.php.lang.psi.elements.Function.class::isInstance);
    }
    else {
      // No part has its own table, so the lookup falls back to the hierarchy search in getTargets.
      map = PhpParameterBasedTypeProvider.getTargets(subject, project, target);
      matchedFunction = ObjectUtils.tryCast(target, com.jetbrains.php.lang.psi.elements.Function.class);
    }

    if (map != null) {
      Collection<PhpPassedArgument> arguments = convertFromNamedToPositional(params, matchedFunction);
      PhpType mappedType = computeMappedParameterType(project, subject, map, arguments, depth);

      if (!mappedType.isEmpty()) {
        // When the subject itself has a type, interfaces among its types are added as
        // intersections with the mapped type.
        PhpType subjectType = PhpType.global(project, subject);
        if (!subjectType.isEmpty()) {
          return addInterfacesFromSubjectAsIntersection(project, mappedType, subjectType);
        }
      }

      return mappedType;
    }

    return null;
  }

  @NotNull
  private static PhpType addInterfacesFromSubjectAsIntersection(Project project, PhpType mappedType, PhpType subjectType) {
    final PhpType intersectionType = new PhpType().add(mappedType);
    final PhpIndex index = PhpIndex.getInstance(project);
    for (String subjectT : subjectType.getTypes()) {
      if (!index.getInterfacesByFQN(subjectT).isEmpty()) {
        intersectionType.add(mappedType.filterPrimitives().map(s -> s + "&" + subjectT));
      }
    }
    return intersectionType;
  }

  private static PhpType computeMappedParameterType(Project project,
                                                    String subject,
                                                    PhpMetaTypeMappingsTable map,
                                                    Collection<PhpPassedArgument> arguments,
                                                    int depth) {
    PhpType mappedParamType = getTypeFromMappedArguments(map, arguments);
    // A direct argument mapping wins, and the pattern and override sources are not consulted at
    // all.
    if (!mappedParamType.isEmpty()) return mappedParamType;
    PhpType mappedType = new PhpType();
    mappedType.add(mappedParamType);
    mappedType.add(getTypeFromPattern(project, map, subject, arguments));
    mappedType.add(getTypeFromTypeOverride(project, subject, map, arguments));
    mappedType.add(getTypeFromElementType(project, subject, map, arguments));
    mappedType.add(getTypeFromArrayWrapperType(project, subject, map, arguments));
    mappedType.add(getTypeFromResolvers(project, map, arguments, depth));
    return mappedType;
  }

  @NotNull
  private static PhpType getTypeFromResolvers(Project project,
                                              PhpMetaTypeMappingsTable map,
                                              Collection<PhpPassedArgument> arguments, int depth) {
    // Each extension resolver reads the entries under its own key; results are split into groups,
    // and quoted literals become \string.
    final PhpType type = new PhpType();
    PhpIndex index = PhpIndex.getInstance(project);
    for (PhpMetaSignatureResolver resolver : PhpMetaSignatureResolver.EP_NAME.getExtensionList()) {
      for (String signature : map.get(resolver.getKey())) {
        String resolved = resolver.getTypeBySignature(index, signature, arguments, depth);
        if (resolved != null) {
          type.add(addParamType(resolved, QUOTED_ARG_TO_STRING));
        }
      }
    }
    return type;
  }

  @NotNull
  private static PhpType getTypeFromMappedArguments(PhpMetaTypeMappingsTable map, Collection<PhpPassedArgument> arguments) {
    PhpType type = new PhpType();
    getTypesFromMappedArguments(map, arguments).forEach(type::add);
    return type;
  }

  private static PhpType getTypeFromPatternKeyTransformation(Project project, String subject,
                                                             PhpMetaTypeMappingsTable map,
                                                             Collection<PhpPassedArgument> arguments,
                                                             String patternKey,
                                                             Function<PhpType, PhpType> transformation) {
    final Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(subject);
    final String target = ContainerUtil.getFirstItem(map.get(patternKey));
    if (target != null) {
      int idx = StringUtil.parseInt(target, Integer.MAX_VALUE);
      String mappedParam = findMappedParameter(arguments, idx);
      PhpType paramTypeGlobal =
        transformation.apply(addParamType(mappedParam, QUOTED_ARG_TO_STRING).global(project).filterUnknown());

      if (paramTypeGlobal.isEmpty()) {
        PhpType type = new PhpType();
        getParameters(idx, subjectFunctions).forEach(type::add);
        return type;
      }
      if (ContainerUtil.exists(extractSignatures(mappedParam, 0), t -> !isValidMappedParam(t))) {
        return null;
      }
      return paramTypeGlobal;
    }
    return PhpType.EMPTY;
  }

  private static PhpType getTypeFromElementType(Project project, String subject,
                                                PhpMetaTypeMappingsTable map,
                                                Collection<PhpPassedArgument> arguments) {
    return getTypeFromPatternKeyTransformation(project, subject, map, arguments, ELEMENT_TYPE_KEY,
                                               PhpType::elementType);
  }

  private static PhpType getTypeFromArrayWrapperType(Project project, String subject,
                                                     PhpMetaTypeMappingsTable map,
                                                     Collection<PhpPassedArgument> arguments) {
    return getTypeFromPatternKeyTransformation(project, subject, map, arguments, ARRAY_WRAPPER_TYPE_KEY,
                                               PhpType::pluralise);
  }

  @Nullable
  private static PhpType getTypeFromTypeOverride(Project project, String subject,
                                                 PhpMetaTypeMappingsTable map,
                                                 Collection<PhpPassedArgument> arguments) {
    final Pair<Boolean, Collection<String>> targetsIntersectionAware = getTypeKeyIntersectionAware(map, TYPE_KEY);
    final Collection<String> targets = targetsIntersectionAware.second;
    final Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(subject);
    if (!targets.isEmpty()) {
      PhpType t = new PhpType();
      for (String s : targets) {
        int idx = StringUtil.parseInt(s, Integer.MAX_VALUE);
        String mappedParam = findMappedParameter(arguments, idx);
        PhpType paramTypeGlobal = addParamType(mappedParam, QUOTED_ARG_TO_STRING).global(project).filterUnknown();
        if (targetsIntersectionAware.first) {
          paramTypeGlobal = updateTypeWithIntersection(subjectFunctions, paramTypeGlobal);
        }
        final Collection<Parameter> parameters = getParameters(idx, subjectFunctions);
        if (!parameters.isEmpty() && ContainerUtil.all(parameters, parameter -> parameter.isVariadic())) {
          paramTypeGlobal = new PhpType();
          // Declared parameters are used when the variadic argument is missing or when any of its
          // arguments has no known type.
          if (StringUtil.isEmpty(mappedParam) || !addTypesFromVariadic(project, arguments, subjectFunctions, paramTypeGlobal)) {
            parameters.forEach(t::add);
          }
        }
        else if (paramTypeGlobal.isEmpty()) {
          parameters.forEach(t::add);
          continue;
        }

        if (ContainerUtil.exists(extractSignatures(mappedParam, 0), p -> !isValidMappedParam(p))) {
          continue;
        }
        t.add(paramTypeGlobal);
      }
      return t;
    }
    return null;
  }

  @NotNull
  private static PhpType updateTypeWithIntersection(Collection<? extends PhpNamedElement> subjectFunctions, PhpType paramType) {
    // Combines the type with each subject function's doc type, applies the intersection update to
    // each, and merges all results.
    return subjectFunctions
      .stream()
      .map(e -> PhpTypeDeclarationImpl.updateTypeWithIntersection(PhpType.or(paramType, e.getDocType()), true))
      .reduce(new PhpType(), PhpType::add);
  }

  private static boolean isSignedType(String type) {
    // A signed type starts with "#" and a known key character; "#-" always counts, and so does the
    // key of any registered type provider.
    if (type == null || type.length() < 2 || type.charAt(0) != '#') {
      return false;
    }
    if (type.charAt(1) == '-') {
      return true;
    }
    return ContainerUtil.exists(PhpTypeSignatureKey.values(), key -> key.isSigned(type)) ||
           ContainerUtil.exists(EP_NAME.getExtensionList(), provider -> provider.getKey() == type.charAt(1));
  }

  @Nullable
  private static PhpType getTypeFromPattern(final Project project,
                                            PhpMetaTypeMappingsTable map,
                                            String subject,
                                            Collection<PhpPassedArgument> arguments) {
    final Pair<Boolean, Collection<String>> patternTypesIntersectionAware = getPatternTypes(map);
    Collection<String> patterns = patternTypesIntersectionAware.second;
    if (!patterns.isEmpty()) {
      final Collection<? extends PhpNamedElement> subjectFunctions = PhpIndex.getInstance(project).getBySignature(subject);
      PhpType patternType = new PhpType();
      for (String targets : patterns) {
        for (String target : StringUtil.split(targets, "|")) {
          for (String paramType : substituteOverrideMapType(arguments, target, map, subjectFunctions,
                                                            patternTypesIntersectionAware.first)) {
            patternType.add(addParamType(paramType, s -> {
              final @NotNull String unquoted = StringUtil.unquoteString(s);
              return isSignedType(unquoted) ? unquoted : PhpLangUtil.toFQN(unquoted);
            }));
          }
        }
      }
      return patternType;
    }
    return null;
  }

  @NotNull
  private static Collection<String> substituteOverrideMapType(Collection<PhpPassedArgument> arguments,
                                                              String target,
                                                              PhpMetaTypeMappingsTable map,
                                                              Collection<? extends PhpNamedElement> subjectFunctions,
                                                              boolean isIntersection) {
    int indexToReplaceOneArg = -1;
    for (PhpPassedArgument argument : arguments) {
      // Replaces each "$n" with the unquoted argument at position n, so the pattern "$0Repository"
      // with the argument "User" becomes UserRepository.
      target = StringUtil.replace(target, ARG_PATTERN + argument.myIndex, StringUtil.unquoteString(argument.myArgument));
      // Records the first argument position that has its own pattern entry, and only when there is
      // no inferred pattern; "@" is later replaced by the argument at that position.
      if ((!map.get(PATTERN_KEY, argument.myIndex).isEmpty() ||
           !map.get("&" + PATTERN_KEY, argument.myIndex).isEmpty()) &&
          map.get(INFERRED_PATTERN_KEY).isEmpty() &&
          indexToReplaceOneArg < 0) {
        indexToReplaceOneArg = argument.myIndex;
      }
    }

    final int finalIndexToReplaceOneArg = indexToReplaceOneArg;
    // In the intersection variant the target is first combined with the subject functions' doc
    // types and then split into separate types.
    Collection<String> finalTarget = isIntersection
                                     ? updateTypeWithIntersection(subjectFunctions, PhpType.from(target)).getTypes()
                                     : Collections.singleton(target);
    return finalTarget
      .stream()
      .flatMap(
        t -> substituteOverrideMapType(arguments, subjectFunctions, finalIndexToReplaceOneArg, t).stream()
      ).collect(Collectors.toList());
  }

  @NotNull
  private static List<String> substituteOverrideMapType(Collection<PhpPassedArgument> arguments, Collection<? extends PhpNamedElement> subjectFunctions, int indexToReplaceOneArg, String finalTarget) {
    // When no position was recorded, index 0 is used; the pattern "@[]" with argument "\Foo"
    // becomes \Foo[].
    return getMappedType(subjectFunctions, arguments, Math.max(indexToReplaceOneArg, 0))
      .stream().flatMap(t -> unwrapMockeryTarget(subjectFunctions, StringUtil.replace(finalTarget, ONE_ARG_PATTERN, t)))
      .collect(Collectors.toList());
  }

  private static Stream<String> unwrapMockeryTarget(Collection<? extends PhpNamedElement> subjectFunctions, String type) {
    // When every subject function creates a Mockery mock, a comma list such as "A, B" becomes
    // separate types.
    if (type.contains(",") && ContainerUtil.all(subjectFunctions, element -> isMockeryCreationMethod(element))) {
      return unwrapMockeryArguments(type);
    }

    return Stream.of(type);
  }

  @NotNull
  private static Collection<String> getMappedType(final Collection<? extends PhpNamedElement> subjectFunctions,
                                                  final Collection<PhpPassedArgument> arguments,
                                                  int parameterIndex) {
    // For a variadic parameter every argument is a candidate, so a pattern can give one type per
    // argument.
    if (allResolvedParametersAreVariadic(subjectFunctions, parameterIndex)) {
      return ContainerUtil.map(arguments, argument -> StringUtil.unquoteString(argument.myArgument));
    }
    return Collections.singletonList(StringUtil.unquoteString(findMappedParameter(arguments, parameterIndex)));
  }

  private static boolean isMockeryCreationMethod(PhpNamedElement f) {
    // Methods outside the Mockery namespace never qualify; functions and namespaced methods
    // qualify when their global type intersects the mock type.
    if (f instanceof Method && !PhpMockeryTypeInferenceUtil.isMockeryNamespace(f.getFQN())) {
      return false;
    }

    return PhpType.intersects(f.getGlobalType(), PhpMockeryTypeInferenceUtil.MOCKERY_MOCK);
  }

  @NotNull
  private static Stream<String> unwrapMockeryArguments(@NotNull String s) {
    // Removes the outer quotes, splits on commas and trims: "\"A, B\"" gives A and B.
    return StringUtil.split(StringUtil.unquoteString(s), ",")
      .stream()
      .map(StringUtil::trim);
  }

  private static boolean isValidMappedParam(String mappedParam) {
    // Accepts an empty group, a signature, a fully qualified name or a quoted literal; anything
    // else stops the argument from being used as a type.
    return mappedParam.isEmpty() || mappedParam.startsWith("#") || PhpLangUtil.isFqn(mappedParam) ||
           StringUtil.isQuotedString(mappedParam);
  }

  /**
   * Adds the known types of every argument at a position where all resolved parameters are
   * variadic. Returns false when there are no arguments or when any such argument has no known
   * type; the caller then uses the declared parameters.
   */
  private static boolean addTypesFromVariadic(Project project,
                                              Collection<PhpPassedArgument> arguments,
                                              Collection<? extends PhpNamedElement> subjectFunctions,
                                              PhpType type) {
    if (arguments.isEmpty()) return false;
    boolean noUnresolvedTypesFromArguments = true;
    for (PhpPassedArgument argument : arguments) {
      if (allResolvedParametersAreVariadic(subjectFunctions, argument.myIndex)) {
        final String mappedParam = findMappedParameter(arguments, argument.myIndex);

        PhpType res = new PhpType();
        if (ContainerUtil.all(subjectFunctions, element -> isMockeryCreationMethod(element))) {
          unwrapMockeryArguments(mappedParam).forEach(s -> res.add(addParamType(s, QUOTED_ARG_TO_STRING)));
        }
        else {
          res.add(addParamType(mappedParam, QUOTED_ARG_TO_STRING));
        }

        // Unknown and mixed types are removed, so an argument that only gives mixed counts as
        // unresolved.
        PhpType paramTypeGlobal = res.global(project).filterUnknown().filterMixed();

        if (paramTypeGlobal.isEmpty()) {
          noUnresolvedTypesFromArguments = false;
          continue;
        }
        type.add(paramTypeGlobal);
      }
    }

    return noUnresolvedTypesFromArguments;
  }

  private static boolean allResolvedParametersAreVariadic(Collection<? extends PhpNamedElement> subjectFunctions, int index) {
    // False when no function has a parameter at this index, so an empty list never counts as all
    // variadic.
    Collection<Parameter> resolvedParameters = getParameters(index, subjectFunctions);
    return !resolvedParameters.isEmpty() &&
           ContainerUtil.all(resolvedParameters, parameter -> parameter.isVariadic());
  }

  public static String findMappedParameter(Collection<PhpPassedArgument> arguments, int i) {
    // The first argument at position i, or "" when there is none; an unparsable index
    // (Integer.MAX_VALUE) therefore always gives "".
    final PhpParameterBasedTypeProvider.PhpPassedArgument firstArgument =
      ContainerUtil.find(arguments, argument -> argument.myIndex == i);
    return firstArgument != null ? firstArgument.myArgument : "";
  }

  /**
   * Pairs each argument with a parameter position. A named argument takes the position of the
   * parameter with that name; an unknown name goes to the last parameter when that one is
   * variadic. Otherwise the argument keeps its call position with its name still attached.
   * Example: with parameters ($a, $b), the argument "x" named b gets position 1.
   */
  public static Collection<PhpPassedArgument> convertFromNamedToPositional(List<String> arguments, PhpNamedElement matchedFunction) {
    final List<Parameter> parameters =
      matchedFunction instanceof com.jetbrains.php.lang.psi.elements.Function
      ? Arrays.asList(((com.jetbrains.php.lang.psi.elements.Function)matchedFunction).getParameters())
      : Collections.emptyList();
    final Collection<PhpPassedArgument> pairs = new ArrayList<>();

    final Parameter lastParameter = ContainerUtil.getLastItem(parameters);
    boolean variadic = lastParameter != null && lastParameter.isVariadic();

    for (int i = 0; i < arguments.size(); i++) {
      final String argument = arguments.get(i);
      final int namedArgumentSeparator = argument.lastIndexOf(NAMED_ARGUMENT_SEPARATOR);
      if (namedArgumentSeparator >= 0) {
        final String argumentWithoutName = argument.substring(0, namedArgumentSeparator);
        final String name = argument.substring(namedArgumentSeparator + 1);
        int parameterIndex = ContainerUtil.indexOf(parameters, p -> PhpLangUtil.equalsParameterNames(name, p.getName()));

        if (parameterIndex < 0 && variadic) {
          parameterIndex = parameters.size() - 1;
        }

        if (parameterIndex >= 0) {
          pairs.add(new PhpPassedArgument(argumentWithoutName, parameterIndex));
          continue;
        }
      }

      pairs.add(new PhpPassedArgument(argument, i));
    }
    return pairs;
  }

  /**
   * Replaces a potential global entry signature with the signature of the function or constant it resolves to.
   * Any other subject is returned unchanged.
   */
  public static String completeSubject(Project project, String incompleteSubject) {
    // Only subjects whose second character is the potential-global-entry key are resolved; the
    // first element the index returns decides the result.
    if (incompleteSubject.startsWith("#") && PhpPotentialGlobalEntryTP.TYPE_KEY.is(incompleteSubject.charAt(1))) {
      PhpNamedElement item = (PhpNamedElement)ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature(incompleteSubject));
      if (item instanceof com.jetbrains.php.lang.psi.elements.Function) {
        return PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)item);
      }
      if (item instanceof Constant){
        return PhpTypeSignatureKey.CONSTANT.sign(item.getFQN());
      }
    }

    return incompleteSubject;
  }

  @NotNull
  private static PhpType addParamType(String mappedParam, Function<String, String> typeMapper) {
    // Each group is mapped, for example quoted literal to \string, and then added to the type.
    final PhpType type = new PhpType();
    extractSignatures(mappedParam, 0).stream().map(typeMapper).forEach(type::add);
    return type;
  }

  /**
   * Collects the parameter at idx from every function among the elements; the set removes
   * duplicates shared by several results.
   */
  private static Collection<Parameter> getParameters(int idx, Collection<? extends PhpNamedElement> functions) {
    final Collection<Parameter> parameters = new HashSet<>();

    for (PhpNamedElement element : functions) {
      if (element instanceof com.jetbrains.php.lang.psi.elements.Function) {
        ContainerUtil.addIfNotNull(parameters, getParameter(idx, (com.jetbrains.php.lang.psi.elements.Function)element));
      }
    }

    return parameters;
  }

  @Nullable
  private static Parameter getParameter(int idx, com.jetbrains.php.lang.psi.elements.Function element) {
    // An index past the declared parameters belongs to a trailing variadic parameter; otherwise
    // there is no parameter and null is returned.
    Parameter parameter = element.getParameter(idx);
    Parameter[] parameters = element.getParameters();
    if (parameter != null) {
      return parameter;
    }

    final Parameter lastParameter = ArrayUtil.getLastElement(parameters);
    return lastParameter != null && lastParameter.isVariadic() ? lastParameter : parameter;
  }

  /**
   * For a method subject, the name part of its first '|' part is checked against the table keys
   * with hasMethodCandidates; for a function subject, returns true when no part has a table. A
   * null map never causes an early exit.
   */
  private static boolean hasNoOverrides(String subject, Map<String, PhpMetaTypeMappingsTable> methods) {
    if (subject.startsWith("#M")) {
      final String firstType = ContainerUtil.getFirstItem(StringUtil.split(subject, "|"));
      if (firstType != null) {
        final int i = firstType.indexOf(".");
        if (i >= 0) {
          final String methodName = firstType.substring(i);
          if (methods != null && !hasMethodCandidates(methods, methodName)) {
            return true;
          }
        }
      }
    }
    else if (subject.startsWith("#F") && methods != null && hasNoFunctionOverride(methods, subject)) return true;
    return false;
  }

  /**
   * One argument's signature text, possibly quoted, and the parameter position it maps to; only
   * this class creates them.
   */
  public static class PhpPassedArgument {
    public final String myArgument;
    public final int myIndex;

    private PhpPassedArgument(String argument, int parameterIndex) {
      myArgument = argument;
      myIndex = parameterIndex;
    }
  }


  /**
   * In basic completion inside a string literal argument, offers the table keys that have an entry
   * at this argument's position, shown with their types. It adds class-name completion when the
   * pattern uses "@" at position 0 or "$n" for this position; the inferred pattern counts only
   * when it is the sole key and no pattern is defined.
   */
  static final class MyCompletionContributor extends CompletionContributor implements DumbAware {
    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
      final ProcessingContext context = new ProcessingContext();
      final PsiElement position = parameters.getPosition();

      if (parameters.getCompletionType() == CompletionType.BASIC &&
          PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).accepts(position, context)) {
        PhpMetaTypeMappingsTable metaMappings = getMetaMappings(position);
        final PsiElement expression = PhpPsiUtil.getParentOfClass(position, false, PhpExpression.class);
        // A negative resolved index is clamped to 0, so the first argument's mappings are used.
        final int parameterIndex = expression != null ? Math.max(PhpWorkaroundUtil.resolveMappedParameterIndex(expression), 0) : 0;
        for (String s : metaMappings.getKeys()) {
          // Keys with no mapping at this position are not offered.
          if (metaMappings.get(s, parameterIndex).isEmpty()) {
            continue;
          }
          result.addElement(LookupElementBuilder.create(s).withTypeText(StringUtil.join(metaMappings.get(s), "|"), true));
        }
        Collection<String> inferredPattern = metaMappings.getKeys().size() == 1 ? metaMappings.get(INFERRED_PATTERN_KEY) : Collections.emptyList();
        Collection<String> definedPattern = ContainerUtil.union(metaMappings.get(PATTERN_KEY),
                                                                metaMappings.get("&" + PATTERN_KEY));

        if ((parameterIndex == 0 && (definedPattern.contains(ONE_ARG_PATTERN) || (definedPattern.isEmpty() && inferredPattern.contains(ONE_ARG_PATTERN)))) ||
            (definedPattern.contains(ARG_PATTERN + parameterIndex) || (definedPattern.isEmpty() && inferredPattern.contains(ARG_PATTERN + parameterIndex)))) {
          PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.addCompletions(parameters, result);
        }
      }
      // Always delegates to the base contributor, so completion providers registered elsewhere
      // still run.
      super.fillCompletionVariants(parameters, result);
    }

    @NotNull
    private static PhpMetaTypeMappingsTable getMetaMappings(@NotNull PsiElement position) {
      ArrayIndex index = PsiTreeUtil.getStubOrPsiParentOfType(position, ArrayIndex.class);
      if (index != null) {
        ArrayAccessExpression accessExpression = ObjectUtils.tryCast(index.getParent(), ArrayAccessExpression.class);
        PhpPsiElement value = accessExpression != null ? accessExpression.getValue_2() : null;
        if (value instanceof PhpReference) {
          PhpNamedElement target = getTarget(((PhpReference)value).getSignature(), null, 0, position.getProject());
          PhpMetaTypeMappingsTable map = getTargets(((PhpReference)value).getSignature(), position.getProject(), target);
          return ObjectUtils.notNull(map, PhpMetaTypeMappingsTable.EMPTY);
        }
      }

      final ParameterListOwner parameterListOwner = PsiTreeUtil.getStubOrPsiParentOfType(position, ParameterListOwner.class);
      if (parameterListOwner instanceof FunctionReference) {
        PhpNamedElement target = getTarget(((FunctionReference)parameterListOwner).getSignature(), null, 0, position.getProject());
        PhpMetaTypeMappingsTable map = getTargets(((FunctionReference)parameterListOwner).getSignature(), position.getProject(), target);
        return ObjectUtils.notNull(map, PhpMetaTypeMappingsTable.EMPTY);
      }

      return PhpMetaTypeMappingsTable.EMPTY;
    }
  }
}
