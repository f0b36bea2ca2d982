/*
 * Infers PHP types from call arguments by using type mappings declared in .phpstorm.meta.php
 * files. getType(PsiElement) turns a function or method call, an array access or a field reference
 * into a deferred type: the subject's signature, ESCAPED_SEPARATOR, then the argument signatures
 * joined by PARAM_SEPARATATOR. getBySignature and complete later split that text again and look up
 * the subject's mapping table in a per-project cached map built from
 * PhpMetaTypeInferenceMappingIndex. They then turn named arguments into positional ones and pick a
 * type from an entry keyed by an argument, a pattern template, a parameter index or an element
 * type. A nested completion contributor offers the table keys inside string literals.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTypeInferenceMappingIndex;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterBasedTypeProvider implements PhpTypeProvider4 {
  private static final Logger LOG = Logger.getInstance(PhpParameterBasedTypeProvider.class);

  /**
   * Key for the per-project cached map from subject signature to mapping table; it is dropped on
   * any PSI modification.
   */
  private static final Key<CachedValue<Map<String, PhpMetaTypeMappingsTable>>> STATIC_FACTORY_TYPE_MAP =
    new Key<>("STATIC_FACTORY_TYPE_MAP");

  /**
   * Matched case-insensitively; isMeta(VirtualFile) also accepts any file whose parent directory
   * has this name.
   */
  public static final String PHPSTORM_META_PHP = ".phpstorm.meta.php";

  /**
   * Special keys inside a mapping table: PATTERN_KEY holds a template where "$N" and
   * ONE_ARG_PATTERN are replaced by arguments, TYPE_KEY holds parameter indices whose argument
   * types are returned, and ELEMENT_TYPE_KEY asks for an element type.
   */
  public static final String PATTERN_KEY = "\u03C0";
  public static final String TYPE_KEY = PATTERN_KEY + "\u2020";
  public static final String ELEMENT_TYPE_KEY = PATTERN_KEY + "e\u2020";
  public static final char SEPARATOR = '.';
  /**
   * Splits the subject from the encoded arguments in a deferred type; completion shows it back as
   * SEPARATOR.
   */
  public static final char ESCAPED_SEPARATOR = '\u2265';
  public static final String ONE_ARG_PATTERN = "@";
  public static final String ARG_PATTERN = "$";
  public static final String PARAM_SEPARATATOR = "~";
  /**
   * Replaces "|" inside encoded arguments so that PhpType keeps the whole deferred type as one
   * alternative; addParamType splits on it again.
   */
  private static final String ESCAPED_TYPES_SEPARATOR = "\u00B1";
  /**
   * Appended with the argument name after a named argument's signature;
   * convertFromNamedToPositional splits on its last occurrence.
   */
  private static final char NAMED_ARGUMENT_SEPARATOR = '\u1932';

  /**
   * Returns the same character PATTERN_KEY holds, so getType can skip subjects that already carry
   * this provider's deferred marker.
   */
  @Override
  public char getKey() {
    return '\u03C0';
  }

  /**
   * Encodes the element as a deferred type and resolves nothing here; null means this provider has
   * nothing to add.
   */
  @Nullable
  @Override
  public PhpType getType(final PsiElement e) {
    String subject = null;
    PsiElement[] parameters = null;

    if (e instanceof FunctionReference) {
      // A method reference without a name has no usable signature, so no type is produced.
      if (e instanceof MethodReference) {
        String name = ((MethodReference)e).getName();
        if (name == null) {
          return null;
        }
      }
      parameters = ((FunctionReference)e).getParameters();
      // Calls without arguments leave nothing to map on.
      if (parameters.length == 0) {
        return null;
      }

      subject = ((FunctionReference)e).getSignature();
    }
    else if (e instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)e).getValue();
      if (value instanceof PhpReference) {
        subject = ((PhpReference)value).getSignature();

        // The value's signature may be a union; if any alternative is plural, the element type is
        // returned directly and the meta tables are not consulted.
        final List<String> types = StringUtil.split(subject, "|");
        // early get out in case we have a collection on a value_array
        if (types.stream().anyMatch(PhpType::isPluralType)) {
          final PhpType type = new PhpType();
          types.forEach(type::add);
          return type.elementType();
        }

        final ArrayIndex index = ((ArrayAccessExpression)e).getIndex();
        if (index != null) {
          // The array index becomes the single argument, so a table keyed on that index value
          // applies.
          parameters = new PsiElement[]{index.getValue()};
        }
      }
    }
    else if (e instanceof FieldReference) {
      subject = ((FieldReference)e).getSignature();
      // Field access has no arguments; the empty array later becomes the no-argument marker.
      parameters = PsiElement.EMPTY_ARRAY;
    }
    if (parameters == null || StringUtil.isEmpty(subject) || PhpType.isPrimitiveClassAccess(subject)) {
      return null;
    }
    List<String> params = new ArrayList<>();
    for (PsiElement parameter : parameters) {
      String signature = getParameterSignature(parameter);
      PsiElement identifier = ParameterListImpl.getNameIdentifier(parameter);
      if (identifier != null) {
        signature += NAMED_ARGUMENT_SEPARATOR + identifier.getText();
      }
      params.add(signature);
    }
    String param = params.isEmpty() ? "\u00F8" : StringUtil.join(params, PARAM_SEPARATATOR);
    // A union inside the arguments is split; alternatives that are themselves this provider's
    // deferred types are dropped, and the rest are joined with ESCAPED_TYPES_SEPARATOR so they
    // stay inside one deferred type.
    if (param.contains("|")) {
      param = StringUtil.split(param, "|")
        .stream()
        .filter(s -> !s.contains("#" + PATTERN_KEY))
        .collect(Collectors.joining(ESCAPED_TYPES_SEPARATOR));
      if (StringUtil.isEmpty(param)) {
        return null;
      }
    }

    // Overlong subjects or arguments are dropped rather than encoded.
    if (subject.length() > 200 || param.length() > 300) {
      return null;
    }

    PhpType result = new PhpType();
    final String finalParam = param;
    // Each subject alternative gets its own deferred type; e.g. subject "#M#C\Foo.get" with one
    // argument "\Bar" gives "#" + key + "#M#C\Foo.get" + ESCAPED_SEPARATOR + "\Bar".
    StringUtil.split(subject, "|")
      .stream()
      .filter(s -> !s.contains("#" + PATTERN_KEY))
      .map(s -> "#" + getKey() + s + ESCAPED_SEPARATOR + finalParam)
      .forEach(result::add);
    return result;
  }

  /**
   * Reduces one argument to the text tables are keyed on: string contents, the class FQN of a new
   * expression or X::class, number literal text, or a reference signature; any other argument
   * gives an empty string, which keeps its position in the list.
   */
  private static String getParameterSignature(PsiElement parameter) {
    if (parameter instanceof StringLiteralExpression) {
      return ((StringLiteralExpression)parameter).getContents();
    }
    else if (parameter instanceof NewExpression) {
      ClassReference reference = ((NewExpression)parameter).getClassReference();
      if (reference != null) {
        return reference.getFQN();
      }
    }
    else if (parameter instanceof PhpExpression && PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER)) {
      return PhpPsiUtil.getLiteralText(parameter);
    }
    else if (parameter instanceof ClassConstantReference && StringUtil
      .equals("class", ((ClassConstantReference)parameter).getNameCS())) {
      ClassReference reference = (ClassReference)((ClassConstantReference)parameter).getClassReference();
      if (reference != null) {
        return reference.getFQN();
      }
    }
    else if (parameter instanceof ConstantReference || parameter instanceof ClassConstantReference) {
      return ((PhpReference)parameter).getSignature();
    }
    else if (parameter instanceof Variable) {
      return getSignature((Variable)parameter);
    }
    else if (parameter instanceof PhpReference) {
      return ((PhpReference)parameter).getSignature();
    }
    return "";
  }

  /**
   * Joins the variable's own signature with the primitive and plural primitive types inferred for
   * it; with an empty signature only the inferred types are returned.
   */
  private static String getSignature(Variable parameter) {
    String types = inferTypeIgnoreInitialBackEdges(parameter)
      .getTypes()
      .stream()
      .filter(type -> PhpType.isPrimitiveType(type) || PhpType.isPluralPrimitiveType(type))
      .collect(Collectors.joining("|"));
    String signature = parameter.getSignature();

    return signature.isEmpty() ? types : signature + "|" + types;
  }

  /**
   * Returns true when no key of the map starts with "#M" and ends with a dot followed by name.
   */
  static boolean hasMethodCandidates(Map<String, PhpMetaTypeMappingsTable> methods, final String name) {
    final String finalName = "." + name;
    return methods
      .keySet()
      .stream()
      .noneMatch(s -> s.startsWith("#M") && s.endsWith(finalName));
  }

  /**
   * True when none of the subject's "|" alternatives is a key in the map.
   */
  private static boolean hasNoFunctionOverride(final Map<String, PhpMetaTypeMappingsTable> methods, final String subject) {
    return StringUtil.split(subject, "|")
      .stream()
      .noneMatch(methods::containsKey);
  }

  /**
   * Resolves a deferred type to elements: text before ESCAPED_SEPARATOR is the subject, text after
   * it the encoded arguments. Returns an empty set when there is no separator or no mapping table
   * for the subject.
   */
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    final int separator = expression.indexOf(ESCAPED_SEPARATOR);
    if (separator >= 0) {
      String refSignature = completeSubject(project, expression.substring(0, separator));
      // The resolved target decides how the table is found and which parameter names named
      // arguments map to.
      final PhpNamedElement target = getTarget(refSignature, visited, depth, project);


      final PhpMetaTypeMappingsTable types = getTargets(refSignature, project, target);
      final PhpIndex index = PhpIndex.getInstance(project);

      if (types != null) {
        String key = expression.substring(separator + 1);

        // getKeys keeps empty parts, so each argument's position still matches its parameter
        // index.
        @NotNull List<String> keys = getKeys(refSignature, target, key);
        final Collection<PhpPassedArgument> passedArguments = convertFromNamedToPositional(keys, target);

        final List<String>
          typesFromMappedArguments = getTypesFromMappedArguments(types, passedArguments).collect(Collectors.toList());
        // Every type found through argument-keyed entries is folded into one "|"-joined string, so
        // computeMappedType sees a single type.
        Collection<String> type = typesFromMappedArguments.isEmpty()
                                  ? Collections.emptyList()
                                  : Collections.singleton(StringUtil.join(typesFromMappedArguments, "|"));

        // If no argument matched and the raw argument text is a constant or class constant
        // signature, the constant's value or the field's default value is unquoted and used as the
        // table key; e.g. a constant holding 'user' looks up "user". When several elements
        // resolve, the last one checked sets the type.
        if (type.isEmpty() && (key.startsWith("#D") || key.startsWith("#K"))) {
          final Collection<? extends PhpNamedElement> signature = index.getBySignature(key);
          for (PhpNamedElement namedElement : signature) {
            if (namedElement instanceof Constant) {
              type = types.get(StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Constant)namedElement).getValuePresentation(), "")));
            }
            if (namedElement instanceof Field) {
              type = types.get(StringUtil.unquoteString(StringUtil
                                                          .defaultIfEmpty(((Field)namedElement).getDefaultValuePresentation(), "")));
            }
          }
        }
        return computeMappedType(types, index, key, passedArguments, type);
      }
    }
    return Collections.emptySet();
  }

  /**
   * Falls back in order: the PATTERN_KEY template, then TYPE_KEY indices, then ELEMENT_TYPE_KEY,
   * and finally the first argument itself; each chosen string is then resolved through the index.
   */
  private static List<PhpNamedElement> computeMappedType(final PhpMetaTypeMappingsTable types,
                                                         final PhpIndex index,
                                                         final String key,
                                                         final Collection<PhpPassedArgument> passedArguments,
                                                         Collection<String> type) {
    if (type.isEmpty()) {
      type = types.get(PATTERN_KEY);
      if (!type.isEmpty()) {
        String firstType = ContainerUtil.getFirstItem(type);
        for (PhpPassedArgument argument : passedArguments) {
          // Each "$N" is replaced by the argument at index N, then ONE_ARG_PATTERN by argument 0;
          // e.g. template "@Repository" with argument 0 "\App\User" gives "\App\UserRepository".
          firstType = StringUtil.replace(firstType, ARG_PATTERN + argument.myIndex, argument.myArgument);
        }
        type = Collections.singleton(StringUtil.replace(firstType, ONE_ARG_PATTERN, findMappedParameter(passedArguments, 0)));
      }
      else {
        type = types.get(TYPE_KEY);
        if (!type.isEmpty()) {
          // Values that are not numbers parse as Integer.MAX_VALUE, which matches no argument and
          // so maps to an empty string.
          type = type.stream().map(s -> StringUtil.parseInt(s, Integer.MAX_VALUE)).map(i -> findMappedParameter(passedArguments, i))
            .collect(Collectors.toSet());
        }
        else {
          type = types.get(ELEMENT_TYPE_KEY);
          if (!type.isEmpty()) {
            // Here the element type is taken from the whole encoded argument text, not from one
            // indexed argument.
            type = Collections.singleton(new PhpType().add(key).elementType().toString());
          }
        }
      }
    }
    if (type.isEmpty()) {
      type = Collections.singleton(findMappedParameter(passedArguments, 0));
    }
    return type.stream().flatMap(t -> computeMappedType(index, t)).collect(Collectors.toList());
  }

  /**
   * Parts containing "#" are still signatures and go through getBySignature; the others are looked
   * up as FQNs.
   */
  private static Stream<PhpNamedElement> computeMappedType(final PhpIndex index, final String type) {
    return StringUtil.split(type, "|")
      .stream()
      .flatMap(s -> s.contains("#") ? index.getBySignature(s).stream() : index.getAnyByFQN(s).stream());
  }

  @NotNull
  private static List<String> getKeys(final String refSignature, final PhpNamedElement target, final String key) {
    // The no-argument marker gives an empty list; splitting keeps empty parts so positions are
    // kept.
    final List<String> keys = "\u00F8".equals(key)
                              ? Collections.emptyList()
                              : StringUtil.split(key, PARAM_SEPARATATOR, true, false);
    // For a field subject resolved to a method with no arguments, the field name after the last
    // SEPARATOR becomes the only key; e.g. a subject ending in ".repo" gives ["repo"].
    if (keys.isEmpty() && target instanceof Method && refSignature.length() > 1 && PhpTypeSignatureKey.FIELD.is(refSignature.charAt(1))) {
      final int dotIndex = refSignature.lastIndexOf(SEPARATOR);
      assert dotIndex >= 0;
      final String fieldName = refSignature.substring(dotIndex + 1);
      return Collections.singletonList(fieldName);
    }
    return keys;
  }

  /**
   * Looks each passed argument up by both its text and its resolved parameter index, dropping null
   * results.
   */
  private static Stream<String> getTypesFromMappedArguments(PhpMetaTypeMappingsTable types,
                                                            Collection<PhpPassedArgument> passedArguments) {
    return passedArguments.stream()
      .flatMap(a -> types.get(a.myArgument, a.myIndex).stream())
      .filter(Predicates.not(Objects::isNull));
  }

  /**
   * Finds the mapping table for a resolved target: methods by their own signature and then their
   * super methods, functions by signature, classes by the subject signature and then their
   * hierarchy, variables and fields through the class of their type. Returns null when the map is
   * unavailable or nothing matches.
   */
  @Nullable
  private static PhpMetaTypeMappingsTable getTargets(String refSignature, Project project, PhpNamedElement target) {
    final Map<String, PhpMetaTypeMappingsTable> methods = getStaticMethodTypesMap(project);
    if (methods == null) {
      return null;
    }

    final Ref<PhpMetaTypeMappingsTable> types = new Ref<>();
    if (target instanceof Method) {
      fillMemberType(methods, types, ((Method)target));

      if (types.isNull()) {
        PhpClassHierarchyUtils.processSuperMethods(
          ((Method)target),
          (method, __, ___) -> fillMemberType(methods, types, ((Method)method)));
      }
    }
    else if (target instanceof Function) {
      types.set(methods.get(PhpTypeSignatureKey.getSignature((Function)target)));
    }
    else if (target instanceof PhpClass) {
      final PhpMetaTypeMappingsTable value = methods.get(refSignature);
      if (value != null) {
        types.set(value);
      }
      else {
        types.set(getClassTargetWithinHierarchy(methods, (PhpClass)target));
      }
    }
    else if (target instanceof Variable || target instanceof Field) {
      // The type is resolved as a class signature; only the first element returned is used.
      final PhpClass aClass = (PhpClass)ContainerUtil
        .getFirstItem(PhpIndex.getInstance(project).getBySignature("#C" + target.getType().toStringResolved()));
      if (aClass != null) {
        types.set(getClassTargetWithinHierarchy(methods, aClass));
      }
    }
    return types.get();
  }

  /**
   * Returns true while nothing is found, which keeps processSuperMethods walking and stops it at
   * the first method that has a table.
   */
  private static boolean fillMemberType(Map<String, PhpMetaTypeMappingsTable> methods, Ref<PhpMetaTypeMappingsTable> types, Method method) {
    types.set(methods.get(PhpTypeSignatureKey.getSignature(method)));
    return types.isNull();
  }

  /**
   * Returns the first element any subject alternative resolves to; depth is increased to bound
   * nested resolution, and visited may be null when called from completion.
   */
  private static PhpNamedElement getTarget(final String refSignature, final Set<String> visited, final int depth, final Project project) {
    final Optional<? extends PhpNamedElement> targets = StringUtil.split(refSignature, "|")
      .stream()
      .flatMap(s -> PhpIndex.getInstance(project).getBySignature(s, visited, depth + 1).stream()).findFirst();
    return targets.orElse(null);
  }

  /**
   * Walks the class's supers as processSupers is told and stops at the first one whose "#C" + FQN
   * key has a table.
   */
  private static PhpMetaTypeMappingsTable getClassTargetWithinHierarchy(final Map<String, PhpMetaTypeMappingsTable> methods,
                                                                        final PhpClass aClass) {
    Ref<PhpMetaTypeMappingsTable> types = new Ref<>();
    PhpClassHierarchyUtils.processSupers(aClass, true, false, superClass -> {
      types.set(methods.get("#C" + ((PhpClass)superClass).getFQN()));
      return types.isNull();
    });
    return types.get();
  }

  /**
   * Merges the index map by key: the first table seen for a key is kept and later tables with that
   * key are added into it. The result is unmodifiable and cached until the next PSI modification.
   */
  @Nullable
  public static Map<String, PhpMetaTypeMappingsTable> getStaticMethodTypesMap(Project project) {
    return CachedValuesManager.getManager(project).getCachedValue(
      project,
      STATIC_FACTORY_TYPE_MAP,
      () -> {
        LOG.debug("COMPUTING MethodTypesMap");
        final Map<String, PhpMetaTypeMappingsTable> newMeta = PhpMetaTypeInferenceMappingIndex.getMap(project);

        final Map<String, PhpMetaTypeMappingsTable> result = new THashMap<>();
        for (Map.Entry<String, PhpMetaTypeMappingsTable> entry : newMeta.entrySet()) {
          PhpMetaTypeMappingsTable current = result.get(entry.getKey());
          if (current == null) {
            current = entry.getValue();
            result.put(entry.getKey(), current);
          }
          else {
            current.putAll(entry.getValue());
          }
        }
        LOG.debug("DONE COMPUTING MethodTypesMap => " + result.size());
        return new CachedValueProvider.Result<>(
          Collections.unmodifiableMap(result),
          PsiModificationTracker.MODIFICATION_COUNT);

      }, false);
  }

  /**
   * Checks only the virtual file, not the PSI file name.
   */
  public static boolean isMeta(@NotNull PsiElement element) {
    final PsiFile psiFile = element.getContainingFile();
    return psiFile instanceof PhpFile && isMeta(psiFile.getVirtualFile());
  }

  public static boolean isMeta(@NotNull PsiFile file) {
    if (!(file instanceof PhpFile)) {
      return false;
    }
    if (PhpLangUtil.equalsIgnoreCase(file.getName(), PHPSTORM_META_PHP)) {
      return true;
    }
    // Falls back to the virtual file, which also matches files inside a directory with the meta
    // name.
    return isMeta(file.getVirtualFile());
  }

  public static boolean isMeta(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    if (PhpLangUtil.equalsIgnoreCase(file.getNameSequence(), PHPSTORM_META_PHP)) {
      return true;
    }
    final VirtualFile parent = file.getParent();
    return parent != null && PhpLangUtil.equalsIgnoreCase(parent.getNameSequence(), PHPSTORM_META_PHP);
  }

  /**
   * Infers a variable's type with a visitor that gives $this an empty type and otherwise collects
   * types from the access instruction's control-flow predecessors through
   * processPredecessorsIgnoreInitialBackEdges.
   */
  @NotNull
  private static PhpType inferTypeIgnoreInitialBackEdges(@NotNull final Variable variable) {
    return PhpTypeInfo.getTypeFromAST(variable, new PhpTypeAnalyserVisitor() {
      @Override
      @NotNull
      protected PhpType inferVariableType(Variable variable,
                                          CharSequence variableName,
                                          PhpAccessVariableInstruction instruction,
                                          PhpScopeHolder scopeHolder) {
        if (PhpLangUtil.isThisReference(variable)) {
          return PhpType.EMPTY;
        }
        PhpTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(variable, variableName, scopeHolder, instruction);
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
        return processor.getType();
      }
    });
  }

  @Nullable
  @Override
  public PhpType complete(String expression, Project project) {
    PhpType type = getType(expression, project);
    // The computed type is resolved globally before it is returned.
    return type != null ? type.global(project) : null;
  }

  /**
   * Decodes a deferred type for complete: the first two characters, "#" and the provider key, are
   * skipped before the subject is read.
   */
  @Nullable
  private static PhpType getType(final String expression, final Project project) {
    final int separatorIndex = expression.indexOf(ESCAPED_SEPARATOR);
    if (separatorIndex < 0) {
      return null;
    }

    String subject = completeSubject(project, expression.substring(2, separatorIndex));
    String param = expression.substring(separatorIndex + 1);

    final Map<String, PhpMetaTypeMappingsTable> methods = getStaticMethodTypesMap(project);

    // Stops early when the subject's kind shows no table can apply, before arguments are parsed.
    if (hasNoOverrides(subject, methods)) return null;

    List<String> params =
      "\u00F8".equals(param) ? Collections.emptyList() : StringUtil.split(param, PARAM_SEPARATATOR, true, false);
    // The first subject alternative that has a table is used; the first Function it resolves to
    // supplies parameter names for named arguments.
    String matchedSubject = methods == null ? null
                                            : ContainerUtil.find(StringUtil.split(subject, "|"), (String candidate) -> methods.get(candidate) != null);
    PhpMetaTypeMappingsTable map = matchedSubject != null && methods != null ? methods.get(matchedSubject) : null;

    if (map != null) {
      PhpNamedElement matchedFunction = ContainerUtil.find(
        PhpIndex.getInstance(project).getBySignature(matchedSubject), Function.class::isInstance);
      final Collection<PhpPassedArgument> arguments = convertFromNamedToPositional(params, matchedFunction);
      return computeMappedParameterType(project, subject, map, arguments);
    }
    return null;
  }

  /**
   * Tries argument-keyed entries first, then the PATTERN_KEY template, then TYPE_KEY indices, then
   * ELEMENT_TYPE_KEY; returns null when none applies.
   */
  @Nullable
  private static PhpType computeMappedParameterType(Project project,
                                                    String subject,
                                                    PhpMetaTypeMappingsTable map,
                                                    Collection<PhpPassedArgument> arguments) {
    List<String> typesFormMappedArguments = getTypesFromMappedArguments(map, arguments).collect(Collectors.toList());
    if (!typesFormMappedArguments.isEmpty()) {
      final PhpType type = new PhpType();
      typesFormMappedArguments.forEach(type::add);
      return type;
    }
    String target = ContainerUtil.getFirstItem(map.get(PATTERN_KEY));
    if (target != null) {
      for (PhpPassedArgument argument : arguments) {
        target = StringUtil.replace(target, ARG_PATTERN + argument.myIndex, argument.myArgument);
      }
      target = StringUtil.replace(target, ONE_ARG_PATTERN, findMappedParameter(arguments, 0));
      return addParamType(target);
    }

    Collection<String> targets = map.get(TYPE_KEY);
    if (!targets.isEmpty()) {
      PhpType t = new PhpType();
      for (String s : targets) {
        int idx = StringUtil.parseInt(s, Integer.MAX_VALUE);
        String mappedParam = findMappedParameter(arguments, idx);
        // The mapped argument may hold several escaped types; they are split, resolved globally
        // and cleared of unknown types.
        final PhpType paramTypeGlobal = addParamType(mappedParam).global(project).filterUnknown();
        if (paramTypeGlobal.isEmpty()) {
          // If the argument gives no known type, the declared type of the parameter at that index
          // is used instead.
          t.add(getParameterTypeByIndex(project, subject, idx));
        }
        else if (mappedParam.startsWith("#") || PhpLangUtil.isFqn(mappedParam)) {
          t.add(paramTypeGlobal);
        }
      }
      return t;
    }

    target = ContainerUtil.getFirstItem(map.get(ELEMENT_TYPE_KEY));
    if (target != null) {
      int idx = StringUtil.parseInt(target, Integer.MAX_VALUE);
      String mappedParam = findMappedParameter(arguments, idx);
      final PhpType paramTypeGlobal = addParamType(mappedParam).global(project).filterUnknown().elementType();
      if (paramTypeGlobal.isEmpty()) {
        return getParameterTypeByIndex(project, subject, idx);
      }
      else if (mappedParam.startsWith("#") || PhpLangUtil.isFqn(mappedParam)) {
        return paramTypeGlobal;
      }
    }

    return null;
  }

  /**
   * Returns the first argument mapped to index i, or an empty string when none is; templates then
   * get an empty replacement.
   */
  private static String findMappedParameter(final Collection<PhpPassedArgument> arguments, final int i) {
    PhpPassedArgument firstArgument = ContainerUtil.find(arguments, o -> o.myIndex == i);

    return firstArgument != null ? firstArgument.myArgument : "";
  }

  /**
   * Maps each encoded argument to a parameter index. A named argument goes to the parameter with
   * that name, or to the last parameter if it is variadic. Otherwise it keeps its position, with
   * the name suffix left in its text. E.g. for f($a, $b), an argument named b at position 0 gets
   * index 1.
   */
  private static Collection<PhpPassedArgument> convertFromNamedToPositional(final List<String> arguments, final PhpNamedElement matchedFunction) {
    final List<Parameter> parameters = matchedFunction instanceof com.jetbrains.php.lang.psi.elements.Function
                                       ? Arrays.asList(((com.jetbrains.php.lang.psi.elements.Function)matchedFunction).getParameters())
                                       : Collections.emptyList();
    final Collection<PhpPassedArgument> passedArguments = new ArrayList<>();
    Parameter lastParameter = ContainerUtil.getLastItem(parameters);
    boolean variadic = lastParameter != null && lastParameter.isVariadic();
    for (int i = 0; i < arguments.size(); i++) {
      final String argument = arguments.get(i);
      final int namedArgumentSeparator = argument.lastIndexOf(NAMED_ARGUMENT_SEPARATOR);
      if (namedArgumentSeparator >= 0) {
        final String argumentWithoutName = argument.substring(0, namedArgumentSeparator);
        final String name = argument.substring(namedArgumentSeparator + 1);
        int parameterIndex = ContainerUtil.indexOf(parameters, parameter -> PhpLangUtil.equalsParameterNames(name, parameter.getName()));
        if (parameterIndex < 0 && variadic) {
          parameterIndex = parameters.size() - 1;
        }
        if (parameterIndex >=0) {
          passedArguments.add(new PhpPassedArgument(argumentWithoutName, parameterIndex));
          continue;
        }
      }
      passedArguments.add(new PhpPassedArgument(argument, i));
    }
    return passedArguments;
  }

  /**
   * If the subject is a potential global entry, it is resolved and replaced by the function's
   * signature or the constant's signature; anything else is returned unchanged.
   */
  private static String completeSubject(final Project project, final String incompleteSubject) {
    if (incompleteSubject.startsWith("#") && PhpPotentialGlobalEntryTP.TYPE_KEY.is(incompleteSubject.charAt(1))) {
      final PhpNamedElement item =
        ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature(incompleteSubject));
      if (item instanceof com.jetbrains.php.lang.psi.elements.Function) {
        return PhpTypeSignatureKey.getSignature((com.jetbrains.php.lang.psi.elements.Function)item);
      }
      else if (item instanceof Constant) {
        return PhpTypeSignatureKey.CONSTANT.sign(item.getFQN());
      }
    }
    return incompleteSubject;
  }

  @NotNull
  private static PhpType addParamType(final String mappedParam) {
    final PhpType type = new PhpType();
    StringUtil.split(mappedParam, ESCAPED_TYPES_SEPARATOR).forEach(type::add);
    return type;
  }

  /**
   * Unions the declared type of parameter idx across every Function the subject resolves to; an
   * index out of range, such as Integer.MAX_VALUE from an unparsable value, gives an empty type.
   */
  private static PhpType getParameterTypeByIndex(final Project project, final String subject, final int idx) {
    PhpType type = new PhpType();

    for (PhpNamedElement element : PhpIndex.getInstance(project).getBySignature(subject)) {
      if (element instanceof com.jetbrains.php.lang.psi.elements.Function) {
        Parameter[] parameters = ((com.jetbrains.php.lang.psi.elements.Function)element).getParameters();
        if (parameters.length > idx && idx >= 0) {
          type.add(parameters[idx].getType());
        }
      }
    }

    return type;
  }

  /**
   * For a "#M" subject, takes the first alternative and the text from its first dot and returns
   * true when hasMethodCandidates is false for it; for a "#F" subject, returns true when no
   * alternative has a table.
   */
  private static boolean hasNoOverrides(final String subject, final Map<String, PhpMetaTypeMappingsTable> methods) {
    if (subject.startsWith("#M")) {
      String firstType = ContainerUtil.getFirstItem(StringUtil.split(subject, "|"));
      if (firstType != null) {
        int i = firstType.indexOf(".");
        if (i >= 0) {
          final String methodName = firstType.substring(i);
          if (methods != null && !PhpParameterBasedTypeProvider.hasMethodCandidates(methods, methodName)) return true;
        }
      }
    }
    else if (subject.startsWith("#F") && methods != null && PhpParameterBasedTypeProvider
      .hasNoFunctionOverride(methods, subject)) {
      return true;
    }
    return false;
  }

  /**
   * Offers meta mapping keys as basic completion inside string literals that are arguments or
   * array indexes; DumbAware lets it run while indexes are being built.
   */
  static class MyCompletionContributor extends CompletionContributor implements DumbAware {

    @Override
    public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
      final ProcessingContext context = new ProcessingContext();
      final PsiElement position = parameters.getPosition();
      if (parameters.getCompletionType() == CompletionType.BASIC &&
          PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).accepts(position, context)) {

        final PhpMetaTypeMappingsTable metaMappings = getMetaMappings(position);

        final PsiElement expression = PhpPsiUtil.getParentByCondition(position, false, PhpExpression.INSTANCEOF);
        // The literal's parameter index picks which keys apply; a negative resolved index is
        // clamped to 0.
        final int parameterIndex = expression != null ? Math.max(PhpWorkaroundUtil.resolveMappedParameterIndex(expression), 0) : 0;

        for (String s : metaMappings.getKeys()) {
          // Keys with no entry for this parameter index are skipped.
          if (metaMappings.get(s, parameterIndex).isEmpty()) {
            continue;
          }
          // The escaped separator in keys is shown as SEPARATOR, and all mapped types of the key
          // are joined as the type text.
          result.addElement(LookupElementBuilder.create(s.replace(ESCAPED_SEPARATOR, SEPARATOR))
                              .withTypeText(StringUtil.join(metaMappings.get(s), "|"), true));
        }
      }
      super.fillCompletionVariants(parameters, result);
    }

    /**
     * Finds the table for the enclosing array access first, then for the enclosing function call,
     * returning EMPTY instead of null so callers need no null check.
     */
    @NotNull
    private static PhpMetaTypeMappingsTable getMetaMappings(@NotNull final PsiElement position) {
      ArrayIndex index = PsiTreeUtil.getStubOrPsiParentOfType(position, ArrayIndex.class);
      if (index != null) {
        ArrayAccessExpression accessExpression = ObjectUtils.tryCast(index.getParent(), ArrayAccessExpression.class);
        PhpPsiElement value = accessExpression != null ? accessExpression.getValue() : null;
        if (value instanceof PhpReference) {
          PhpNamedElement target =
            getTarget(((PhpReference)value).getSignature(), null, 0, position.getProject());
          final PhpMetaTypeMappingsTable map =
            getTargets(((PhpReference)value).getSignature(), position.getProject(), target);
          return ObjectUtils.notNull(map, PhpMetaTypeMappingsTable.EMPTY);
        }
      }
      ParameterListOwner parameterListOwner = PsiTreeUtil.getStubOrPsiParentOfType(position, ParameterListOwner.class);
      if (parameterListOwner instanceof FunctionReference) {
        PhpNamedElement target =
          getTarget(((FunctionReference)parameterListOwner).getSignature(), null, 0, position.getProject());
        final PhpMetaTypeMappingsTable map =
          getTargets(((FunctionReference)parameterListOwner).getSignature(), position.getProject(), target);
        return ObjectUtils.notNull(map, PhpMetaTypeMappingsTable.EMPTY);
      }
      return PhpMetaTypeMappingsTable.EMPTY;
    }
  }

  /**
   * One argument's encoded text together with the parameter index it was mapped to.
   */
  private static class PhpPassedArgument {
    private final String myArgument;
    private final int myIndex;

    private PhpPassedArgument(final String argument, final int parameterIndex) {
      this.myArgument = argument;
      this.myIndex = parameterIndex;
    }
  }
}
