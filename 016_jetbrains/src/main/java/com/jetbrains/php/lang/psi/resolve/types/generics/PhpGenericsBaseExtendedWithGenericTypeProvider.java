/*
 * Resolves the type of a member used on a generic class instance. It works out which template
 * arguments the receiver's class, or any of its ancestors, is bound to, and substitutes them into
 * the member's declared types. complete() first builds a map from ancestor class FQN to candidate
 * argument lists. These come from extends/use doc tags, constructor-call arguments, polymorphic
 * method return types or a getIterator() return tag. It then resolves the target members through
 * the index, rewrites each declared type with "$i" placeholders, and fills in the placeholders.
 * Decoded ancestor templates are cached per class and the Traversable subclass set per project,
 * both invalidated by the PSI modification count.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.openapi.util.Pair.create;
import static com.intellij.psi.util.PsiModificationTracker.MODIFICATION_COUNT;
import static com.intellij.util.containers.ContainerUtil.addIfNotNull;
import static com.intellij.util.containers.ContainerUtil.all;
import static com.intellij.util.containers.ContainerUtil.exists;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.intellij.util.containers.ContainerUtil.mapNotNull;
import static com.jetbrains.php.PhpIndexImpl.isClassSignature;
import static com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider.extractSignatures;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.createParametrizedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.getParametrizedParts;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.getPluralDimension;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.hasParameterizedPart;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPluralType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isUnresolved;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.pluralise;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.removeParametrisedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.CLASS;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.METHOD;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.POLYMORPHIC_CLASS;
import static com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsGenericMetaSignatureResolver.normalizeCallable;
import static java.util.Collections.singleton;
import static java.util.stream.Collectors.toList;

/**
 * Abstract over the member PSI type T: subclasses say which element class to keep, where its
 * containing class comes from, and which type strings it declares.
 */
public abstract class PhpGenericsBaseExtendedWithGenericTypeProvider<T> extends PhpTypeProviderEx {

  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    PhpIndex index = PhpIndex.getInstance(project);
    // classRef is the text between the two-character signature key and the last dot; with no dot
    // there is no member part, so this provider gives no type.
    String classRef = getClassRef(expression);
    if (classRef == null) return null;

    // A parameterized reference that is already resolved is signed as a class, so decoding also
    // adds its raw parameterized text as a candidate through the class-signature branch.
    if (PhpType.hasParameterizedPart(classRef) && !PhpType.isUnresolved(classRef)) {
      classRef = CLASS.sign(classRef);
    }

    Map<@NotNull String, Set<List<@NlsSafe String>>> extendedClassesToSubstitutedTemplates =
      getExtendedClassesToSubstitutedTemplates(index, classRef, depth);
    // An empty map means no template arguments could be found for any ancestor, so there is
    // nothing to substitute.
    if (extendedClassesToSubstitutedTemplates.isEmpty()) return null;

    // Must run after the class reference has been decoded, because it only rewrites the expression
    // used to look up the member itself.
    expression = unwrapMetaMethodCall(expression);

    // Each member yields TemplateInfo entries, and each entry yields one string per candidate
    // argument list of its class; PhpType::add accumulates them and PhpType::or is only the stream
    // combiner.
    return (PhpType)resolveTargetMembers(project, expression, index, extendedClassesToSubstitutedTemplates, depth)
      .flatMap(m -> getSubstitutedTemplateInfo(m, true).stream())
      .flatMap(info -> substituteTemplateType(extendedClassesToSubstitutedTemplates, info).stream())
      .nonNull()
      .reduce(new PhpType(), PhpType::add, PhpType::or);
  }

  private static @NlsSafe String unwrapMetaMethodCall(@NlsSafe String expression) {
    if (METHOD.isSigned(expression)) {
      int dotIndex = expression.lastIndexOf('.');
      // Index 2 skips the method key, and the class reference runs up to the last dot, so member
      // names never contain a dot.
      String classReference = expression.substring(2, dotIndex);
      if (classReference.startsWith("#\u03c0")) {
        List<@NlsSafe String> signatures = extractSignatures(classReference, 2);
        if (!signatures.isEmpty()) {
          return METHOD.sign(signatures.get(0) + expression.substring(dotIndex));
        }
      }
    }
    return expression;
  }

  /**
   * Default lookup resolves the expression at depth + 1 and keeps only elements of
   * getElementClass(); the template map and other arguments are there for overriders.
   */
  protected StreamEx<? extends T> resolveTargetMembers(Project project,
                                                       String expression,
                                                       PhpIndex index,
                                                       Map<@NotNull String, Set<List<@NlsSafe String>>> extendedClassesToSubstitutedTemplates,
                                                       int depth) {
    return StreamEx.of(index.getBySignature(expression, null, depth + 1)).select(getElementClass());
  }

  abstract protected Class<T> getElementClass();

  /**
   * Example: for an expression made of a two-character key, "ref" and ".name", this returns "ref";
   * a null expression or one without a dot gives null.
   */
  protected @Nullable String getClassRef(@Nullable String expression) {
    if (expression == null) return null;
    int dot = expression.lastIndexOf('.');
    if (dot < 0) return null;
    return expression.substring(2, dot);
  }

  /**
   * Pairs with the same FQN are merged with a union, so one ancestor can map to several candidate
   * argument lists, e.g. (\A,[\X]) and (\A,[\Y]) give \A -> {[\X],[\Y]}.
   */
  public static Map<@NotNull String, Set<List<@NlsSafe String>>> getExtendedClassesToSubstitutedTemplates(PhpIndex index,
                                                                                                          String classRef,
                                                                                                          int depth) {
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, depth)
      .nonNull()
      .mapToEntry(cr -> cr.getFirst(), cr -> singleton(cr.getSecond()))
      .toMap(ContainerUtil::union);
  }

  /**
   * Starts the recursion with a fresh visited set and normalizes each class FQN with
   * normalizeCallable so map keys match the containing-class FQN used later.
   */
  private static @NotNull StreamEx<Pair<@NlsSafe String, List<@NlsSafe String>>> decodeExtendedClassesAndSubstitutedTemplates(
    PhpIndex index,
    @NlsSafe String classRef,
    int depth) {
    //noinspection unchecked,SSBasedInspection,RedundantCast
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, new HashSet<>(), depth)
      .map(p -> Pair.create(normalizeCallable(p.getFirst()), p.getSecond()));
  }

  private static @NotNull StreamEx<Pair<@NlsSafe String, List<@NlsSafe String>>> decodeExtendedClassesAndSubstitutedTemplates(
    PhpIndex index, @NlsSafe String classRef, Collection<@NlsSafe String> visited, int depth) {
    // The visited set stops cycles between mutually referring signatures; a plain text type with
    // no parameter list cannot carry template arguments.
    if (!visited.add(classRef) || !classRef.startsWith("#") && !hasParameterizedPart(classRef)) {
      return StreamEx.empty();
    }
    // The first embedded signature is the constructed class; each remaining one is a call
    // argument, completed to its first global type or "" so argument positions stay aligned with
    // constructor parameters.
    if (PhpGenericConstructorTypeProvider.KEY.signed(classRef)) {
      List<@NlsSafe String> signatures = extractSignatures(classRef, 2);
      String classFQN = signatures.get(0);
      List<@NlsSafe String> argumentsSignatures = signatures.stream().skip(1).map(s -> completeArgumentSignature(
        index, extractSignatures(s, 0)))
        .collect(toList());
      return substituteConstructorArgumentSignatures(index, classFQN, argumentsSignatures);
    }
    // The first embedded signature names the called function(s) and the rest are call-argument
    // signatures; each function's generic return type is instantiated with them, and the resulting
    // type string is decoded again with the shared visited set.
    if (classRef.startsWith("#\u03c0")) {
      List<@NlsSafe String> signatures = extractSignatures(classRef, 2);
      if (signatures.size() > 1) {
        String classFQN = signatures.get(0);
        return StreamEx.of(index.getBySignature(classFQN))
          .select(Function.class)
          .map(m -> substituteTemplateTypeInPolymorphicMethod(signatures.get(0), signatures.subList(1, signatures.size()), m))
          .filter(Objects::nonNull)
          .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
      }
      return StreamEx.empty();
    }

    // Completion keeps parametrised parts, so a type such as \Foo<\Bar> reaches the decoding below
    // instead of being reduced to \Foo.
    Set<@NlsSafe String> globalTypes = ((PhpIndexImpl)index)
      .completeType(((PhpIndexImpl)index).getProject(), PhpType.from(classRef), null, depth + 1, null)
      .getTypesWithParametrisedParts();

    StreamEx<@NlsSafe String> types = StreamEx.of(globalTypes);
    // For a class signature, the unsigned text is added too, so a parameterized type written
    // directly is decoded even when completion does not keep it.
    if (classRef.length() > 1 && isClassSignature(classRef.charAt(1))) {
      types = types.append(classRef.substring(2));
    }
    // Each type is split into base FQN and argument list, types whose arguments are missing or all
    // unresolved are dropped, and each pair is followed by ancestors that pass their template list
    // through unchanged.
    var r = types
      .map(v -> Pair.create(removeParametrisedType(v), getParametrizedParts(v)))
      .filter(v -> !v.getSecond().isEmpty() && !all(v.getSecond(), t -> containsUnresolved(t)))
      .flatMap(decoded -> StreamEx.of(decoded).append(expandExtendedTemplates(index, decoded, new HashSet<>())))
      .collect(Collectors.toList());
    
    // Collected into a list only so emptiness can be tested before deciding whether to fall back.
    if (!r.isEmpty()) return StreamEx.of(r);

    // A reference that is already resolved and yielded no parameterized type has nothing more to
    // decode.
    if (!isUnresolved(classRef)) return StreamEx.empty();
    // Fallback: elements found by signature plus those found by each global FQN; a polymorphic
    // method on a method signature is replaced by the elements of its class part; classes
    // contribute their cached ancestor pairs and other elements are decoded through their own
    // types.
    return StreamEx
      .of(index.getBySignature(classRef))
      .append(globalTypes.stream().flatMap(fqn -> index.getAnyByFQN(fqn).stream()))
      .flatMap(e -> isPolymorphicMethod(e) && METHOD.isSigned(classRef) ? unwrapClassReference(index, classRef)
                                                                        : Stream.of(e))
      .flatMap(
        e -> e instanceof PhpClass ? getExtendedClassesAndSubstitutedTemplates((PhpClass)e).stream()
                                   : decodeExtendedClassesAndSubsittutedTemplates(index, e, visited, depth)
      );
  }

  /**
   * Reads the string as a serialized closure parameter and reports whether any of its types is
   * unresolved; used to drop argument lists made only of such types.
   */
  private static boolean containsUnresolved(@NlsSafe String type) {
    return exists(PhpExpressionImpl.getTypeFromSerializedClosureParameter(type).getSecond().getTypesWithParametrisedParts(),
                  PhpType::isUnresolved);
  }

  /**
   * Tries each generic-signed return type of the function and returns the first that can be
   * instantiated from the call arguments; with no arguments, or no success, returns null.
   */
  private static @Nullable String substituteTemplateTypeInPolymorphicMethod(String classRefSignature,
                                                                            List<String> arguments,
                                                                            Function function) {
    PhpType type = function.getType();
    if (!arguments.isEmpty()) {
      Set<@NlsSafe String> types = type.getTypesWithParametrisedParts();
      return types.stream()
        .filter(PhpGenericTypeProvider.KEY::signed)
        .map(s -> resolvePolymorphicSignature(types, s, classRefSignature))
        .map(s -> substituteTemplateTypeInPolymorphicMethodReturnType(function, s, arguments))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
    }
    return null;
  }

  /**
   * When the type set also holds a polymorphic-class signature with the same short form, the name
   * is resolved relative to the calling class reference; otherwise the signature is used as is.
   */
  private static String resolvePolymorphicSignature(Set<@NlsSafe String> types, String resolveSignature, String classRefSignature) {
    String shortSignature = getShortSignature(resolveSignature);
    if (exists(types, s -> POLYMORPHIC_CLASS.isSigned(s) &&
                           getShortSignature(s).equals(shortSignature))) {
      return PhpIndexImpl.resolveNamePolymorphicAware(classRefSignature, POLYMORPHIC_CLASS.sign(resolveSignature));
    }
    else {
      return resolveSignature;
    }
  }

  /**
   * Drops the two-character key and any parameter list, so signed forms under different keys can
   * be compared by name.
   */
  private static @NotNull String getShortSignature(String signature) {
    String s = removeParametrisedType(signature.substring(2));
    return s;
  }


  /**
   * Builds Name<args> from a generic return type by replacing each template argument with the type
   * inferred from the call arguments; a result whose first argument equals the base name itself
   * gives null, as does a type without parameters.
   */
  private static @Nullable String substituteTemplateTypeInPolymorphicMethodReturnType(Function m,
                                                                                      String genericType,
                                                                                      List<String> callSignaturesArguments) {
    String genericSignature = removeParametrisedType(genericType);

    // Only the generic key is stripped here; other signed bases stay signed in the created type.
    if (PhpGenericTypeProvider.KEY.signed(genericSignature)) {
      genericSignature = genericSignature.substring(2);
    }

    List<@NlsSafe String> genericArgumentSignatures = getParametrizedParts(genericType);
    if (!genericArgumentSignatures.isEmpty()) {
      List<String> substitutedSignatures =
        genericArgumentSignatures.stream()
          .map(PhpGenericsBaseExtendedWithGenericTypeProvider::convertArraySignature)
          .map(signature -> mapCallArgumentToGenericTemplateInMethod(m, callSignaturesArguments, signature))
          .collect(Collectors.toList());
      if (!substitutedSignatures.isEmpty() && substitutedSignatures.get(0).equals(genericSignature)) return null;
      return createParametrizedType(genericSignature, ArrayUtil.toStringArray(substitutedSignatures));
    }
    return null;
  }

  /**
   * Turns an \array<...> argument into its last parameter with each union alternative made one
   * array dimension deeper, so a template inside an array element maps to plural types; other
   * signatures are returned unchanged.
   */
  private static @NlsSafe String convertArraySignature(@NlsSafe String signature) {
    if (hasParameterizedPart(signature) && "\\array".equals(removeParametrisedType(signature))) {
      String parts = ContainerUtil.getLastItem(getParametrizedParts(signature));
      if (parts != null) {
        return StringUtil.split(parts, "|").stream().map(
          t -> pluralise(t, 1)).collect(Collectors.joining("|"));
      }
    }
    return signature;
  }

  /**
   * Union alternatives separated by '|' are mapped one by one and joined again, so each member of
   * a union can bind a different template.
   */
  private static @NotNull String mapCallArgumentToGenericTemplateInMethod(Function m,
                                                                          List<String> callSignaturesArguments,
                                                                          String genericSignature) {
      String s = StringUtil.split(genericSignature, "|").stream()
        .map(s1 -> mapCallArgumentToGenericTemplateInMethodImpl(m, callSignaturesArguments, s1))
        .collect(Collectors.joining("|"));
      return s;
  }

  /**
   * Checks parameters only up to the shorter of the parameter list and the call-argument list,
   * trying each doc type of each parameter; the first successful unwrap wins, and if none succeeds
   * the alternative is returned unchanged.
   */
  private static @Nullable String mapCallArgumentToGenericTemplateInMethodImpl(Function m,
                                                                               List<String> callSignaturesArguments,
                                                                               String s) {
    Parameter[] parameters = m.getParameters();
    return IntStream.range(0, Math.min(parameters.length, callSignaturesArguments.size()))
      .boxed()
      .flatMap(p -> parameters[p].getDocType().getTypesWithParametrisedParts().stream()
        .map(t -> Pair.create(p, t)))
      .map(p -> unwrapGenericFromCallArgument(m.getProject(), callSignaturesArguments.get(p.first),
                                              p.getSecond(), s))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(s);
  }

  /**
   * A call argument can hold several embedded signatures; each is tried in order against the
   * parameter type, signed as a class if it was not signed yet.
   */
  private static @Nullable String unwrapGenericFromCallArgument(Project project,
                                                                @NlsSafe String callType,
                                                                @NlsSafe String paramType,
                                                                @NlsSafe String template) {
      for (String callTypeSignature : extractSignatures(callType, 0)) {
        String res = doUnwrapGenericFromCallArgument(project, callTypeSignature, CLASS.signIfUnsigned(paramType), template);
        if (res != null) return res;
      }
      return null;
  }

  /**
   * Array dimensions are peeled from the parameter and the argument together: e.g. parameter T[][]
   * against argument \Foo[][] compares T with \Foo and yields \Foo. A parameter that is plural
   * where the argument is not gives null.
   */
  private static @Nullable String doUnwrapGenericFromCallArgument(Project project,
                                                                  @NlsSafe String callType,
                                                                  @NlsSafe String paramType,
                                                                  @NlsSafe String template) {
    while (isPluralType(paramType)) {
      if (!isPluralType(callType)) return null;
      callType = PhpType.unpluralize(callType, 1);
      paramType = PhpType.unpluralize(paramType, 1);
    }

    if (paramType.equals(toPresentableTemplate(template)) ||
        isTypedString(project, paramType, template)) {
      // The parameter is the template itself, so the argument type is its value.
      return callType;
    }

    if (hasParameterizedPart(paramType)) {
      // A generic type Foo<T> is passed as a call argument. Find the actual T in the call argument.
      String paramPrefix = removeParametrisedType(paramType);
      if (hasParameterizedPart(callType)) {
        String callPrefix = removeParametrisedType(callType);
        if (callPrefix.equals(paramPrefix) || CLASS.signIfUnsigned(callPrefix).equals(paramPrefix)) {
          List<@NlsSafe String> paramParts = getParametrizedParts(paramType);
          List<@NlsSafe String> callParts = getParametrizedParts(callType);
          // Type arguments are matched by position only, up to the shorter list; the first nested
          // match wins.
          for (int i = 0; i < Math.min(paramParts.size(), callParts.size()); i++) {
            String unwrappedGenericPart = unwrapGenericFromCallArgument(project, callParts.get(i), paramParts.get(i), template);
            if (unwrappedGenericPart != null) return unwrappedGenericPart;
          }
        }
      }
    }
    else if (paramType.equals(toPresentableTemplate(PhpType.unpluralize(template)))) {
      // The template is an array of the parameter type, so the argument type is wrapped into an array.
      return pluralise(callType, 1);
    }
    return null;
  }

  /**
   * A parameter type with exactly one type argument equal to the template, whose global type is
   * string, is treated like the template itself, so the call-argument type is returned for it.
   */
  private static boolean isTypedString(Project project, String paramType, String template) {
    String paramTypeTemplate = ContainerUtil.getOnlyItem(getParametrizedParts(paramType));
    if (paramTypeTemplate == null) return false;
    return paramTypeTemplate.equals(toPresentableTemplate(template)) &&
           PhpType.global(project, paramType).equals(PhpType.STRING);
  }

  /**
   * Produces the extended-key-signed presentable FQN of a template so it can be compared with
   * parameter doc types; an already signed template first loses its two-character key and its last
   * character.
   */
  private static @NotNull String toPresentableTemplate(String template) {
    if (PhpGenericsExtendedTypeProvider.KEY.signed(template)) {
      String s = PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toPresentableFQN(template.substring(2, template.length() - 1)));
      return s;
    }
    String s = PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toPresentableFQN(template));
    return s;
  }

  /**
   * Uses the member's own template tags, and falls back to the containing class's tags only when
   * the member declares none.
   */
  public static @NotNull Collection<@NlsSafe String> getTemplates(PhpNamedElement function) {
    Collection<@NlsSafe String> templates = getTemplates(function.getDocComment());
    if (templates.isEmpty() && function instanceof PhpClassMember) {
      PhpClass containingClass = ((PhpClassMember)function).getContainingClass();
      if (containingClass != null) {
        return getTemplates(containingClass.getDocComment());
      }
    }
    return templates;
  }

  /**
   * Looks up the class part of a method signature, the text between the key and the last dot.
   */
  private static Stream<? extends PhpNamedElement> unwrapClassReference(PhpIndex index, String classRef) {
    return index.getBySignature(classRef.substring(2, classRef.lastIndexOf('.'))).stream();
  }

  /**
   * A method counts as polymorphic when its doc type contains a polymorphic-class signature.
   */
  private static boolean isPolymorphicMethod(PhpNamedElement element) {
    return element instanceof Method &&
           exists(element.getDocType().getTypes(), POLYMORPHIC_CLASS::isSigned);
  }

  /**
   * Decodes every type string of the element, sharing the caller's visited set so cycles through
   * elements are also cut.
   */
  private static @NotNull Stream<Pair<@NlsSafe String, List<@NlsSafe String>>> decodeExtendedClassesAndSubsittutedTemplates(
    PhpIndex index, PhpNamedElement element, Collection<@NlsSafe String> visited, int depth) {
    return element.getType().getTypes().stream()
      .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
  }

  /**
   * Every class registered under the FQN is processed, so duplicate declarations each contribute
   * their own pairs.
   */
  private static @NotNull StreamEx<Pair<@NlsSafe String, List<@NlsSafe String>>> substituteConstructorArgumentSignatures(
    PhpIndex index,
    String classFQN,
    List<@NlsSafe String> argumentsSignatures
  ) {
    return StreamEx.of(index.getAnyByFQN(classFQN))
      .flatMap(c -> substituteConstructorArgumentSignatures(c, argumentsSignatures));
  }

  private static StreamEx<Pair<@NlsSafe String, List<@NlsSafe String>>> substituteConstructorArgumentSignatures(PhpClass clazz,
                                                                                                                List<@NlsSafe String> argumentsSignatures) {
    Method constructor = clazz.getConstructor();
    if (constructor == null) return StreamEx.empty();
    PhpClass containingClass = constructor.getContainingClass();
    List<PhpType> types = getParamTagTypes(constructor);
    return substituteArgumentSignature(clazz, containingClass, argumentsSignatures, types);
  }

  private static StreamEx<Pair<@NlsSafe String, List<@NlsSafe String>>> substituteArgumentSignature(PhpClass clazz,
                                                                                                    PhpClass containingClass,
                                                                                                    List<@NlsSafe String> argumentsSignatures,
                                                                                                    List<PhpType> types) {
    if (containingClass == null) return StreamEx.empty();
    String fqn = clazz.getFQN();
    List<@NlsSafe String> currentClassTemplates = getTemplates(containingClass.getDocComment());
    Pair<@NlsSafe String, List<@NlsSafe String>> substitutedClassTemplates =
      substituteConstructorArgumentSignatures(argumentsSignatures, fqn, currentClassTemplates, types);
    StreamEx<Pair<@NlsSafe String, List<@NlsSafe String>>> res = StreamEx.empty();
    if (substitutedClassTemplates != null) {
      res = res.append(substitutedClassTemplates);
    }

    PhpIndex index = PhpIndex.getInstance(clazz.getProject());

    Stream<Pair<@NlsSafe String, List<@NlsSafe String>>> substitutedTemplatesFromExtendedClasses =
      getExtendedClassesAndSubstitutedTemplates(clazz).stream()
        .flatMap(c -> StreamEx.of(c).append(expandExtendedTemplates(index, c, new HashSet<>())))
        .map(p -> substituteConstructorArgumentSignatures(argumentsSignatures,
                                                         p.getFirst(),
                                                         updateWithTemplates(unsign(p.getSecond()), currentClassTemplates),
                                                         types))
        .filter(Objects::nonNull);
    return res.append(substitutedTemplatesFromExtendedClasses);
  }

  /**
   * Removes the extended-template key from signed entries so they compare with plain template
   * names.
   */
  private static List<@NlsSafe String> unsign(List<@NlsSafe String> templates) {
    return map(templates, s -> PhpGenericsExtendedTypeProvider.KEY.signed(s) ? PhpGenericsExtendedTypeProvider.unsign(s) : s);
  }

  /**
   * A candidate written as "\T" becomes "T" when T is a template of the current class; e.g.
   * templates [T] and candidates ["\T","\Foo"] give ["T","\Foo"].
   */
  private static List<@NlsSafe String> updateWithTemplates(List<@NlsSafe String> templateCandidates,
                                                           List<@NlsSafe String> currentClassTemplates) {
    return map(templateCandidates, t -> t.startsWith("\\") && currentClassTemplates.contains(t.substring(1)) ? t.substring(1) : t);
  }

  /**
   * Returns null when no template could be filled, i.e. the list is empty or every slot stayed "".
   */
  private static @Nullable Pair<@NlsSafe String, List<@NlsSafe String>> substituteConstructorArgumentSignatures(List<String> argumentsSignatures,
                                                                                                                String fqn,
                                                                                                                List<@NlsSafe String> templates,
                                                                                                                List<PhpType> types) {
    Map<Integer, PhpConstructorCallArgumentDescriptor> indices = getParametersToTemplateIndices(templates, types);
    List<@NlsSafe String> substitutedTemplates = substituteTemplatesFromArguments(indices, argumentsSignatures);
    return substitutedTemplates.isEmpty() || all(substitutedTemplates, StringUtil::isEmpty) ? null
                                                             : create(fqn, substitutedTemplates);
  }

  /**
   * The result has one slot per template up to the highest index used; unfilled slots are "". E.g.
   * argument 0 -> template 1 and argument 2 -> template 0 (plural 1) with three arguments give
   * [element type of arg 2, arg 0]; arguments missing from the call leave their slot "".
   */
  private static List<@NlsSafe String> substituteTemplatesFromArguments(Map<Integer, PhpConstructorCallArgumentDescriptor> indices,
                                                                        List<@NlsSafe String> signatures) {
      if (indices.isEmpty()) return Collections.emptyList();
      int templatesCount = indices.values().stream().map(t -> t.myTemplateIndex).max(Integer::compare).orElse(0) + 1;
      ArrayList<@NlsSafe String> res = IntStream.range(0, templatesCount)
        .mapToObj(s -> "").collect(Collectors.toCollection(ArrayList::new));
      for (Integer argumentIndex : indices.keySet()) {
        PhpConstructorCallArgumentDescriptor descriptor = indices.get(argumentIndex);
        if (argumentIndex < signatures.size()) {
          res.set(descriptor.myTemplateIndex, unpluralize(signatures.get(argumentIndex), descriptor.myPluralDimension));
        }
      }
      return res;
  }

  /**
   * Takes the element type dimension times and returns its first type, or "" if none remains.
   */
  private static @NlsSafe String unpluralize(@NlsSafe String s,
                                             int dimension) {
    PhpType argumentType = PhpType.from(s);
    for (int i = 0; i < dimension; i++) {
      argumentType = argumentType.elementType();
    }
    return ContainerUtil.getFirstItem(argumentType.getTypes(), "");
  }

  /**
   * Returns the first type that any of the signatures completes to globally, or "" so the argument
   * keeps its position.
   */
  private static String completeArgumentSignature(PhpIndex index, List<@NlsSafe String> signatures) {
    return signatures.stream().flatMap(s -> completeSignature(index, s).stream()).findFirst().orElse("");
  }

  private static @NotNull Collection<@NlsSafe String> completeSignature(PhpIndex index, String s) {
    if (StringUtil.isEmpty(s)) return Collections.emptyList();
    return new PhpType().add(s).global(((PhpIndexImpl)index).getProject()).getTypes();
  }

  private static @NotNull List<PhpType> getParamTagTypes(Method constructor) {
    PhpDocComment comment = constructor.getDocComment();
    return comment != null ? map(PhpGenericsTemplateIndex.getParamTags(comment), PhpTypedElement::getDocType) : Collections.emptyList();
  }


  private static @NotNull Map<Integer, PhpConstructorCallArgumentDescriptor> getParametersToTemplateIndices(List<@NlsSafe String> templates,
                                                                                                            List<PhpType> types) {
    return StreamEx.of(IntStream.range(0, types.size()).boxed()).mapToEntry(java.util.function.Function.identity(),
                                                                            i -> findTemplateIndexInConstructorCall(templates, types.get(i)))
      .nonNullValues().toMap();
  }

  /**
   * The first type that normalizes to a template name wins; its plural dimension is kept so a T[]
   * parameter given \Foo[] yields \Foo.
   */
  private static PhpConstructorCallArgumentDescriptor findTemplateIndexInConstructorCall(List<@NlsSafe String> templates,
                                                                                         PhpType paramTagType) {
    for (@NlsSafe String t : paramTagType.getTypes()) {
      int i = templates.indexOf(normalize(t));
      if (i >= 0) {
        return new PhpConstructorCallArgumentDescriptor(i, getPluralDimension(t));
      }
    }
    return null;
  }

  /**
   * Each class object is expanded at most once per visited set, which ends the recursion on cyclic
   * hierarchies.
   */
  private static Stream<Pair<@NlsSafe String, List<@NlsSafe String>>> expandExtendedTemplates(PhpIndex index,
                                                                                               Pair<@NlsSafe String, List<@NlsSafe String>> decoded,
                                                                                               Collection<PhpClass> visited) {
    return index.getAnyByFQN(decoded.first).stream().filter(visited::add)
      .flatMap(c -> expandExtendedTemplates(index, c, decoded, visited));
  }

  /**
   * For a class that forwards its own templates unchanged to an ancestor (its templates used as
   * the ancestor's arguments in the same order), the same concrete arguments apply to that
   * ancestor, so each such ancestor is emitted and expanded in turn.
   */
  private static Stream<Pair<@NlsSafe String, List<@NlsSafe String>>> expandExtendedTemplates(PhpIndex index,
                                                                                              PhpClass c,
                                                                                              Pair<@NlsSafe String, List<@NlsSafe String>> decoded,
                                                                                              Collection<PhpClass> visited) {
    return StreamEx.of(extendedClassesWithFallthroughTemplates(c))
      .map(extended -> Pair.create(extended, decoded.second))
      .flatMap(d -> {
        return StreamEx
          .of(d)
          .append(expandExtendedTemplates(index, d, visited));
      });
  }

  /**
   * Only ancestors whose argument list equals the class's own signed template list exactly, in
   * order, count as pass-through.
   */
  private static Stream<@NlsSafe String> extendedClassesWithFallthroughTemplates(PhpClass c) {
    List<@NlsSafe String> templates =
      map(getTemplates(c.getDocComment()), t -> PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(t)));
    if (templates.isEmpty()) return Stream.empty();
    return getExtendedClassesAndSubstitutedTemplates(c).stream().filter(decoded -> decoded.second.equals(templates))
      .map(decoded -> decoded.getFirst());
  }

  /**
   * Without TemplateInfo, or when the member's class is not among the decoded ancestors, no type
   * is produced.
   */
  private static @NotNull Collection<@NlsSafe String> substituteTemplateType(
    Map<@NotNull String, Set<List<@NlsSafe String>>> classesToExtendedTemplates, @Nullable TemplateInfo info) {
    if (info == null || !classesToExtendedTemplates.containsKey(info.myContainingClassFQN)) {
      return Collections.emptyList();
    }
    return mapNotNull(classesToExtendedTemplates.get(info.myContainingClassFQN),
                      extendedTemplates -> substituteTemplateType(info, extendedTemplates));
  }

  /**
   * "$i" is replaced by argument i, e.g. "$0[]" with [\Foo] gives "\Foo[]"; for \IteratorAggregate
   * with a single argument, that argument replaces "$1" instead.
   */
  protected static @Nullable String substituteTemplateType(@NotNull TemplateInfo info,
                                                           List<@NlsSafe String> extendedTemplates) {
    String template = info.myTemplate;
    if (template != null) {
      if (extendedTemplates.size() == 1 && info.myContainingClassFQN.equals("\\IteratorAggregate")) {
        template = StringUtil.replace(template, "$1", extendedTemplates.get(0));
      }
      else {
        for (int i = 0; i < extendedTemplates.size(); i++) {
          template = StringUtil.replace(template, "$" + i, extendedTemplates.get(i));
        }
      }
      return template;
    }
    return null;
  }

  /**
   * A null result from the overridable lookup becomes an empty list, and each call starts with its
   * own visited set.
   */
  protected @NotNull Collection<TemplateInfo> getSubstitutedTemplateInfo(T m, boolean global) {
    return ObjectUtils.notNull(getSubstitutedTemplateInfo(m, new HashSet<>(), global), Collections.emptyList());
  }

  abstract protected PhpClass getContainingClass(T m);

  /**
   * The global flag is not used here; it is passed on for overriders.
   */
  protected @Nullable Collection<TemplateInfo> getSubstitutedTemplateInfo(T m, Collection<T> visited, boolean global) {
    return doGetSubstitutedTemplateInfo(m, visited);
  }

  /**
   * Returns null when the member was already seen or has no containing class, which ends recursive
   * lookups in overriders.
   */
  protected @Nullable List<TemplateInfo> doGetSubstitutedTemplateInfo(T m, Collection<T> visited) {
    if (!visited.add(m)) return null;
    PhpClass containingClass = getContainingClass(m);
    if (containingClass == null) return null;
    return getSubstitutedTemplateInfo(m, containingClass.getDocComment(), containingClass.getFQN());
  }

  /**
   * Templates come from the class doc comment; declared types that mention none of them are
   * dropped.
   */
  protected @NotNull List<TemplateInfo> getSubstitutedTemplateInfo(T m,
                                                                   PhpDocComment docComment,
                                                                   @Nullable String containingClassFQN) {
    if (containingClassFQN == null) return Collections.emptyList();
    List<@NlsSafe String> templates = getTemplates(docComment);

    return getDeclaredTypes(m).stream()
      .map(t -> getTemplateInfoFromType(containingClassFQN, templates, t))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Each signed template is replaced by "$" plus its index; e.g. with templates [TKey, TValue], a
   * signed TValue becomes "$1". A type with no replacement gives null.
   */
  private static @Nullable TemplateInfo getTemplateInfoFromType(
    @NotNull @NlsSafe String classFQN,
                                                                List<@NlsSafe String> templates,
                                                                @NlsSafe String s) {
    if (s == null) return null;

    boolean res = false;
    for (int i = 0; i < templates.size(); i++) {
      String oldS = s;
      s = StringUtil.replace(s, PhpGenericsExtendedTypeProvider.KEY.sign(templates.get(i)), "$" + i);
      if (!oldS.equals(s)) {
        res = true;
      }
    }
    if (res) return new TemplateInfo(classFQN, s);
    return null;
  }

  protected abstract Collection<@NlsSafe String> getDeclaredTypes(T m);

  /**
   * Values of all template tag variants are de-duplicated in first-seen order; that order fixes
   * the "$i" indices and constructor template slots.
   */
  protected static List<@NlsSafe String> getTemplates(@Nullable PhpDocComment comment) {
    if (comment == null) return Collections.emptyList();
    LinkedHashSet<@NlsSafe String> res = new LinkedHashSet<>();
    PhpDocUtil.processTagElementsByNames(comment, tag -> addIfNotNull(res, ((PhpDocTagImpl)tag).getCustomTagValue()), getTemplateNames());
    return new ArrayList<>(res);
  }

  /**
   * For "template" and "template-covariant", yields each registered prefix joined to the name plus
   * the "@" form.
   */
  public static @NlsSafe String[] getTemplateNames() {
    return StreamEx.of("template", "template-covariant")
      .flatMap(s -> providers().map(e -> e.getPrefix() + s).append("@" + s))
      .toArray(ArrayUtil.EMPTY_STRING_ARRAY);
  }

  private static StreamEx<PhpDocPrefixProvider> providers() {
    return StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList().stream());
  }

  /**
   * Removes array dimensions, then strips nested signature keys (the extended-template key also
   * drops a trailing character), and finally trims trailing dots so the result compares with plain
   * template names.
   */
  private static @NlsSafe String normalize(@NlsSafe @NotNull String s) {
    s = PhpType.unpluralize(PhpLangUtil.toPresentableFQN(s), PhpType.getPluralDimension(s));
    while (s.startsWith("#")) {
      if (PhpGenericsExtendedTypeProvider.KEY.signed(s)) {
        s = s.substring(2, s.length() - 1);
      }
      else {
        s = s.substring(2);
      }
    }
    s = PhpLangUtil.toPresentableFQN(s);
    return StringUtil.trimTrailing(s, '.');
  }

  /**
   * Walks the hierarchy and stops at the first class that declares extends/use tags or an iterator
   * return template. Each pair found there is added after the pairs derived from the extended
   * class's own ancestors with these arguments substituted. Cached per class until the next PSI
   * modification.
   */
  private static @NotNull Collection<Pair<@NlsSafe String, List<@NlsSafe String>>> getExtendedClassesAndSubstitutedTemplates(PhpClass phpClass) {
    return CachedValuesManager.getCachedValue(phpClass, () -> {
      Collection<Pair<@NlsSafe String, List<@NlsSafe String>>> res = new ArrayList<>();
      PhpClassHierarchyUtils.processSuperWithoutMixins(phpClass, true, false, (PhpClass c) -> {
        Collection<Pair<@NlsSafe String, List<@NlsSafe String>>> templates = doGetExtendedClassesAndSubstitutedTemplates(c);
        if (!templates.isEmpty()) {
          for (Pair<@NlsSafe String, List<@NlsSafe String>> template : templates) {
            for (PhpClass extendedClass : PhpIndex.getInstance(c.getProject()).getAnyByFQN(template.first)) {
              // The extended class's template names, signed, act as its "@param types", so its
              // ancestors' arguments are mapped position by position onto the arguments given
              // here.
              List<PhpType> templatesTypes = map(getTemplates(extendedClass), t -> PhpType.from(PhpGenericsExtendedTypeProvider.KEY.sign(t)));
              res.addAll(substituteArgumentSignature(extendedClass,
                                                     extendedClass,
                                                     template.second,
                                                     templatesTypes).toList());
            }
            res.add(template);
          }
          return false;
        }
        return true;
      });
      return CachedValueProvider.Result.create(res, MODIFICATION_COUNT);
    });
  }


  /**
   * Tag values from extends-style tags and class-level use tags, followed by templates taken from
   * getIterator(), are all decoded into (class FQN, arguments) pairs.
   */
  private static @NotNull Collection<Pair<@NlsSafe String, List<@NlsSafe String>>> doGetExtendedClassesAndSubstitutedTemplates(PhpClass phpClass) {
    return StreamEx.of(extendedClasses(phpClass))
      .append(usedClassesTags(phpClass))
      .map(t -> ((PhpDocTagImpl)t).getCustomTagValue())
      .filter(Objects::nonNull)
      .append(encodedTemplateFromImplementedIteratorMethods(phpClass))
      .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::decodeExtendedClassAndTemplate)
      .toList();
  }

  /**
   * @return encoded templates taken from the return tags of the class's own getIterator() method
   */
  private static Stream<@NlsSafe String> encodedTemplateFromImplementedIteratorMethods(PhpClass c) {
    // Only classes in the project's Traversable subclass set are checked, and only their own
    // getIterator().
    if (extendsTraversable(c)) {
      Method getIteratorMethod = c.findOwnMethodByName("getIterator");
      if (getIteratorMethod instanceof FunctionImpl) {
        return ((FunctionImpl)getIteratorMethod)
          .returnTags()
          .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::encodeTemplateParts)
          .map(PhpGenericsBaseExtendedWithGenericTypeProvider::substituteExtendingClassWithIteratorAggregate)
          .filter(Objects::nonNull);
      }
    }
    return Stream.empty();
  }


  /**
   * The set of all \Traversable subclass FQNs is computed once per project and reused until the
   * next PSI modification.
   */
  private static boolean extendsTraversable(PhpClass phpClass) {
    Project project = phpClass.getProject();
    return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
      PhpIndex instance = PhpIndex.getInstance(project);
      Collection<@NlsSafe String> res = new HashSet<>();
      instance.processAllSubclasses("\\Traversable", (PhpClass c) -> {
        res.add(c.getFQN());
        return true;
      });
      return CachedValueProvider.Result.createSingleDependency(res, MODIFICATION_COUNT);
    }).contains(phpClass.getFQN());
  }

  /**
   * Keeps the encoded template part from the first '|' on and attributes it to \IteratorAggregate,
   * whose one-argument case substituteTemplateType handles specially.
   */
  private static @NlsSafe String substituteExtendingClassWithIteratorAggregate(@Nullable @NlsSafe String encoded) {
    if (encoded == null) return null;
    return "\\IteratorAggregate" + encoded.substring(encoded.indexOf('|'));
  }

  /**
   * Collects tags under every extended-tag name from the class doc comment.
   */
  private static @NotNull StreamEx<PhpDocTag> extendedClasses(PhpClass phpClass) {
    PhpDocComment docComment = phpClass.getDocComment();
    if (docComment == null) return StreamEx.empty();
    return StreamEx
      .of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getExtendedNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  /**
   * Reads the doc comment attached to each use list inside the class.
   */
  protected static Stream<? extends PhpDocTag> usedClassesTags(PhpClass phpClass) {
    return PsiTreeUtil.getStubChildrenOfTypeAsList(phpClass, PhpUseList.class).stream()
      .map(PhpPsiUtil::getDocCommentFor)
      .flatMap(PhpGenericsBaseExtendedWithGenericTypeProvider::usedClassesTags);
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(@Nullable PhpDocComment comment) {
    if (comment == null) return Stream.empty();
    return Arrays.stream(PhpGenericsTemplatesCustomDocTagValueStubProvider.getUsedNames())
      .flatMap(name -> Arrays.stream(comment.getTagElementsByName(name)));
  }

  /**
   * A parameterized signature is looked up again without its parameters through this possibly
   * overridden method; other signatures get null here.
   */
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              Set<String> visited,
                                                              int depth,
                                                              Project project) {
    if (hasParameterizedPart(expression)) {
      return getBySignature(removeParametrisedType(expression), visited, depth, project);
    }
    return null;
  }

  @Override
  public boolean interceptsNativeSignature() {
    return true;
  }

  /**
   * Produces no type for PSI elements directly; this provider only contributes through complete().
   */
  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  /**
   * Pairs the FQN of the class whose templates a member type uses with that type, where each
   * template is written as "$i".
   */
  protected static class TemplateInfo {
    private final String myContainingClassFQN;
    private final String myTemplate;

    private TemplateInfo(String fqn, String template) {
      myContainingClassFQN = fqn;
      myTemplate = template;
    }
  }

  /**
   * Records which template a constructor argument fills and how many array levels to remove from
   * the argument type.
   */
  private static class PhpConstructorCallArgumentDescriptor {
    private final int myTemplateIndex;
    private final int myPluralDimension;

    private PhpConstructorCallArgumentDescriptor(int index, int dimension) {
      myTemplateIndex = index;
      myPluralDimension = dimension;
    }
  }
}
