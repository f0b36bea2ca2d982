/*
 * Resolves the types of members inherited from PHP generic classes by replacing their template
 * parameters with the type arguments found for the receiver class. complete splits the member
 * signature, decodes the receiver into a map from each linked class FQN to the argument lists it
 * was given, resolves the target members, rewrites each declared type into a "$i" placeholder
 * string and fills the placeholders per argument list. Argument lists come from parameterised
 * types, generic constructor calls (matched through constructor @param tags), polymorphic method
 * calls and @extends/@implements/@use/@mixin linkage, which is cached per class and expanded
 * through templates passed unchanged to parents. Static helpers serve other providers: unwrapping
 * a template from a call argument, substituting a name-to-type mapping into a type, and mapping a
 * parameter's class templates from a receiver type. Subclasses choose the member kind, its
 * containing class and its declared types.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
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
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

import static com.jetbrains.php.lang.PhpLangUtil.toPresentableFQN;
import static com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR;
import static com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider.extractSignatures;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.createParametrizedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.getParametrizedParts;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.getPluralDimension;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.hasParameterizedPart;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPluralType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.pluralise;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.removeParametrisedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.CLASS;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.METHOD;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.POLYMORPHIC_CLASS;

/**
 * Base for providers whose members are of kind T; getElementClass, getContainingClass and
 * getDeclaredTypes let the shared substitution flow work on that kind.
 */
public abstract class PhpGenericsBaseExtendedWithGenericTypeProvider<T> extends PhpTypeProviderEx {
  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    final PhpIndex index = PhpIndex.getInstance(project);
    String classRef = getClassRef(expression);
    if (classRef == null) return null;

    // A parameterised type that is not already a signature, such as a plain class name with
    // arguments, is signed as a class so the decoder below treats it like any other class
    // reference.
    if (PhpType.hasParameterizedPart(classRef) && !PhpType.isUnresolved(classRef)) {
      classRef = CLASS.sign(classRef);
    }

    Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates = getExtendedClassesToSubstitutedTemplates(index, classRef, depth);
    // With no linked class and no argument list there is nothing to substitute, so the provider
    // yields no type and leaves the member to other providers.
    if (extendedClassesToSubstitutedTemplates.isEmpty()) {
      return null;
    }
    // The class reference was already decoded from the original expression; only the member lookup
    // uses the unwrapped form, so a polymorphic call wrapper still resolves the method on its
    // first inner signature.
    expression = unwrapMetaMethodCall(expression);

    // Every member, every template placeholder string and every argument list for its class yield
    // one candidate type, and all candidates are joined into one union; when none substitute, the
    // result is an empty type, not null.
    return resolveTargetMembers(project, expression, index, extendedClassesToSubstitutedTemplates, depth)
      .flatMap(m -> getSubstitutedTemplateInfo(m, true).stream())
      .flatMap(info -> substituteTemplateType(extendedClassesToSubstitutedTemplates, info).stream())
      .nonNull()
      .reduce(new PhpType(), PhpType::add, PhpType::or);
  }

  private static String unwrapMetaMethodCall(String expression) {
    // Only method signatures whose class part is a "#π" composite are rewritten: the class part
    // becomes its first inner signature, extracted past the two-character key, and the '.' and
    // method name are kept as they were.
    if (METHOD.isSigned(expression)) {
      int dotIndex = expression.lastIndexOf('.');
      String classReference = expression.substring(2, dotIndex);
      if (classReference.startsWith("#π")) {
        List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classReference, 2);
        if (!signatures.isEmpty()) {
          return METHOD.sign(signatures.get(0) + expression.substring(dotIndex));
        }
      }
    }
    return expression;
  }

  protected StreamEx<? extends T> resolveTargetMembers(Project project,
                                                       String expression,
                                                       PhpIndex index,
                                                       Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates,
                                                       int depth) {
    // Lookup goes one level deeper than the current depth, and only elements of the subclass's
    // member kind pass the filter.
    return StreamEx.of(index.getBySignature(expression, null, depth + 1)).select(getElementClass());
  }

  protected abstract @NotNull Class<T> getElementClass();

  protected abstract @Nullable PhpClass getContainingClass(@NotNull T m);

  /**
   * Returns the text between the two-character key and the last '.', or null when there is no dot,
   * so a bare class signature with no member part yields no class reference.
   */
  protected @Nullable String getClassRef(@Nullable String expression) {
    if (expression == null) return null;
    int dot = expression.lastIndexOf('.');
    return dot < 0 ? null : expression.substring(2, dot);
  }

  /**
   * Pairs from the decoder are grouped by class FQN and the argument lists are merged as sets; for
   * example (\Box, [\Foo]) and (\Box, [\Bar]) give {\Box: {[\Foo], [\Bar]}}, and a repeated
   * identical list is stored once.
   */
  public static Map<String, Set<List<String>>> getExtendedClassesToSubstitutedTemplates(PhpIndex index,
                                                                                        String classRef,
                                                                                        int depth) {
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, depth)
      .nonNull()
      .mapToEntry(c -> c.getFirst(), c -> Collections.singleton(c.getSecond()))
      .toMap(ContainerUtil::union);
  }

  private static @NotNull StreamEx<Pair<String, List<String>>> decodeExtendedClassesAndSubstitutedTemplates(PhpIndex index,
                                                                                                            String classRef,
                                                                                                            int depth) {
    // Each decoding starts with a fresh visited set; the resulting class names are normalised with
    // the callable normaliser so they match the FQNs that members report as their containing
    // class.
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, new HashSet<>(), depth).map(
      p -> Pair.create(PhpGenericsGenericMetaSignatureResolver.normalizeCallable(p.getFirst()), p.getSecond()));
  }

  private static @NotNull StreamEx<Pair<String, List<String>>> decodeExtendedClassesAndSubstitutedTemplates(PhpIndex index,
                                                                                                            String classRef,
                                                                                                            Collection<String> visited,
                                                                                                            int depth) {
    // visited.add runs first, so a reference is marked even when it is then rejected; a repeated
    // reference stops recursion through cyclic signatures, and a text that is neither a signature
    // nor parameterised is a plain type with no arguments to decode.
    if (!visited.add(classRef) || !classRef.startsWith("#") && !hasParameterizedPart(classRef)) {
      return StreamEx.empty();
    }
    // Generic constructor call: the first inner signature is the class FQN and each following one
    // is an argument, completed to its first concrete global type (or "" when none completes)
    // before being matched to the constructor's @param templates.
    if (PhpGenericConstructorTypeProvider.KEY.signed(classRef)) {
      List<String> signatures = extractSignatures(classRef, 2);
      String classFQN = signatures.get(0);
      List<String> argumentsSignatures = signatures
        .stream()
        .skip(1)
        .map(s -> completeArgumentSignature(index, PhpParameterBasedTypeProvider.extractSignatures(s, 0)))
        .collect(Collectors.toList());
      return substituteConstructorArgumentSignatures(index, classFQN, argumentsSignatures);
    }
    // Polymorphic call composite: the first inner signature names the function to look up and the
    // rest are the call's arguments; with no arguments there is nothing to substitute into the
    // return type.
    if (classRef.startsWith("#π")) {
      List<String> signatures = extractSignatures(classRef, 2);
      if (signatures.size() > 1) {
        String classFQN = signatures.get(0);
        // Each function found produces at most one substituted return type, which is decoded again
        // with the shared visited set so it can itself name further linkage.
        return StreamEx.of(index.getBySignature(classFQN))
          .select(Function.class)
          .map(m -> substituteTemplateTypeInPolymorphicMethod(signatures.get(0),
                                                              signatures.subList(1, signatures.size()),
                                                              m))
          .filter(Objects::nonNull)
          .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
      }
      return StreamEx.empty();
    }

    // The reference is completed globally one level deeper, keeping the parametrised parts that
    // carry the argument lists.
    Set<@NlsSafe String> globalTypes = ((PhpIndexImpl)index)
      .completeType(((PhpIndexImpl)index).getProject(), PhpType.from(classRef), null, depth + 1, null)
      .getTypesWithParametrisedParts();
    StreamEx<@NlsSafe String> types = StreamEx.of(globalTypes);
    // For a class-kind signature the class name after its two-character key is also decoded, so
    // arguments written directly in the signature count even when global completion drops them.
    if (classRef.length() > 1 && PhpIndexImpl.isClassSignature(classRef.charAt(1))) {
      types = types.append(classRef.substring(2));
    }

    // Each type is split into its raw name and argument list; types with no arguments, or whose
    // every argument still holds another pending signature, are skipped, and each kept pair is
    // followed by the parents that receive the same templates, so \Box<\Foo> with Box extending
    // Base<T> also gives (\Base, [\Foo]).
    List<Pair<String, List<String>>> r = types
      .map(v -> Pair.create(PhpType.removeParametrisedType(v), PhpType.getParametrizedParts(v)))
      .filter(v -> !v.getSecond().isEmpty() &&
                   !ContainerUtil.all(v.getSecond(), part -> containsUnresolved(part)))
      .flatMap(decoded -> StreamEx.of(decoded).append(expandExtendedTemplates(index, decoded, new HashSet<>())))
      .collect(Collectors.toList());

    // Direct arguments win; a reference that is already a plain type and had no arguments ends
    // here, while an unresolved signature falls through to the element lookup below.
    if (!r.isEmpty()) return StreamEx.of(r);
    if (!PhpType.isUnresolved(classRef)) return StreamEx.empty();

    // Fallback: elements found for the signature and for every completed FQN are inspected; a
    // class contributes its cached linkage and any other element has each of its types decoded
    // again with the same visited set.
    return StreamEx.<PhpNamedElement>of(index.getBySignature(classRef))
      .append(globalTypes.stream().flatMap(
        fqn -> index.getAnyByFQN(fqn).stream()))
      .flatMap(e -> isPolymorphicMethod(e) && METHOD.isSigned(classRef) ? unwrapClassReference(index, classRef) : Stream.of(e))
      .flatMap(
        e -> {
          if (e instanceof PhpClass) {
            return getExtendedClassesAndSubstitutedTemplates((PhpClass)e).stream();
          }
          return decodeExtendedClassesAndSubsittutedTemplates(index, e, visited, depth);
        });
  }

  /**
   * Returns true only when the part contains a pending signature of a kind this decoder cannot
   * expand: class, polymorphic-class, method, template and "#π" signatures are accepted; the part
   * is first parsed as a serialized closure parameter so named callable parts are checked by their
   * type.
   */
  private static boolean containsUnresolved(String type) {
    return ContainerUtil.exists(PhpExpressionImpl.getTypeFromSerializedClosureParameter(type).getSecond().getTypesWithParametrisedParts(), t ->
      PhpType.isUnresolved(t) &&
      !PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(t) &&
      !PhpTypeSignatureKey.CLASS.isSigned(t) &&
      !PhpTypeSignatureKey.METHOD.isSigned(t) &&
      !PhpGenericsExtendedTypeProvider.KEY.signed(t) &&
      !PhpGenericTypeProvider.KEY.signed(t) &&
      !(t.length() > 1 && t.charAt(0) == '#' && t.charAt(1) == 'π')
    );
  }

  private static @Nullable String substituteTemplateTypeInPolymorphicMethod(String classRefSignature,
                                                                            List<String> arguments,
                                                                            @NotNull Function function) {
    // The first generic-signed type of the function's type that yields a substituted return type
    // is used; a call with no arguments yields null.
    PhpType type = function.getType();
    if (!arguments.isEmpty()) {
      Set<@NlsSafe String> types = type.getTypesWithParametrisedParts();
      return types
        .stream()
        .filter(PhpGenericTypeProvider.KEY::signed)
        .map(s -> resolvePolymorphicSignature(function.getProject(), types, s, classRefSignature))
        .map(s -> substituteTemplateTypeInPolymorphicMethodReturnType(function, s, arguments))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
    }
    return null;
  }

  private static String resolvePolymorphicSignature(Project project,
                                                    Set<@NlsSafe String> types,
                                                    String resolveSignature,
                                                    String classRefSignature) {
    // The short form drops the two-character key and any argument list, so a generic signature and
    // a polymorphic-class signature for the same name compare equal and the generic one is then
    // resolved against the caller's class reference.
    String shortSignature = getShortSignature(resolveSignature);
    if (ContainerUtil.exists(types, s -> POLYMORPHIC_CLASS.isSigned(s) && getShortSignature(s).equals(shortSignature))) {
      return PhpIndexImpl.resolveNamePolymorphicAware(project, classRefSignature, POLYMORPHIC_CLASS.sign(resolveSignature));
    }
    return resolveSignature;
  }

  @NotNull
  private static String getShortSignature(String signature) {
    return PhpType.removeParametrisedType(signature.substring(2));
  }

  private static @Nullable String substituteTemplateTypeInPolymorphicMethodReturnType(Function m,
                                                                                      @NlsSafe String genericType,
                                                                                      List<String> callSignaturesArguments) {
    // The raw name has any generic key removed; each of its arguments is mapped to the call's
    // argument types, so a return type Box<T> with T bound to \Foo gives \Box<\Foo>.
    String genericSignature = PhpType.removeParametrisedType(genericType);
    if (PhpGenericTypeProvider.KEY.signed(genericSignature)) genericSignature = genericSignature.substring(2);
    List<String> genericArgumentSignatures = PhpType.getParametrizedParts(genericType);
    if (!genericArgumentSignatures.isEmpty()) {
      List<String> substitutedSignatures = genericArgumentSignatures
        .stream()
        .map(PhpGenericsBaseExtendedWithGenericTypeProvider::convertArraySignature)
        .map(signature -> mapCallArgumentToGenericTemplateInMethod(m, callSignaturesArguments, signature))
        .collect(Collectors.toList());
      // When the first mapped argument equals the raw name itself, null is returned and the method
      // contributes nothing.
      if (!substitutedSignatures.isEmpty() && substitutedSignatures.get(0).equals(genericSignature)) return null;
      return PhpType.createParametrizedType(genericSignature, ArrayUtil.toStringArray(substitutedSignatures));
    }
    return null;
  }

  private static String convertArraySignature(String signature) {
    // An \array with arguments becomes its last (value) argument with each union member pluralised
    // once, so the key argument is dropped and \array<int, \Foo|\Bar> turns into the plural forms
    // of \Foo and \Bar joined by '|'.
    if (hasParameterizedPart(signature) && "\\array".equals(PhpType.removeParametrisedType(signature))) {
      String parts = ContainerUtil.getLastItem(getParametrizedParts(signature));
      if (parts != null) {
        return StringUtil.split(parts, "|").stream()
          .map(t -> pluralise(t, 1))
          .collect(Collectors.joining("|"));
      }
    }
    return signature;
  }

  private static @NotNull String mapCallArgumentToGenericTemplateInMethod(Function m,
                                                                          List<String> callSignaturesArguments,
                                                                          String genericSignature) {
    // Each union member is mapped on its own and the results are rejoined with '|', so only the
    // members that name a template change.
    return StringUtil.split(genericSignature, "|").stream()
      .map(s -> mapCallArgumentToGenericTemplateInMethodImpl(m, callSignaturesArguments, convertArraySignature(s)))
      .collect(Collectors.joining("|"));
  }

  private static @Nullable String mapCallArgumentToGenericTemplateInMethodImpl(Function m,
                                                                                List<String> callSignaturesArguments,
                                                                                String s) {
    // Plural and parameterised types are mapped from the inside: the element or each argument is
    // substituted, then the same plural dimension or the same raw name is put back around the
    // result.
    int pluralizeDimension = PhpType.getPluralDimension(s);
    if (pluralizeDimension > 0) {
      String elementSignature = PhpType.unpluralize(s, pluralizeDimension);
      String substitutedElement = mapCallArgumentToGenericTemplateInMethod(m, callSignaturesArguments, elementSignature);
      return pluralise(substitutedElement, pluralizeDimension);
    }
    if (hasParameterizedPart(s)) {
      List<String> substitutedParts = ContainerUtil.map(getParametrizedParts(s),
                                                        part -> mapCallArgumentToGenericTemplateInMethod(m, callSignaturesArguments,
                                                                                                         part));
      return createParametrizedType(PhpType.removeParametrisedType(s), substitutedParts);

    }
    // Only parameters that received an argument are tried. Example: with @param T $x and a call
    // argument \Foo at index 0, the doc type of parameter 0 unwraps T to \Foo; when no parameter
    // matches, the template is returned unchanged.
    Parameter[] parameters = m.getParameters();
    return IntStream
      .range(0, Math.min(parameters.length, callSignaturesArguments.size()))
      .boxed()
      .flatMap(p -> parameters[p].getDocType().getTypesWithParametrisedParts()
        .stream()
        .map(t -> Pair.create(p, t)))
      .map(p -> unwrapGenericFromCallArgument(m.getProject(), callSignaturesArguments.get(p.first), p.second, s))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(s);
  }

  public static @Nullable String unwrapGenericFromCallArgument(Project project,
                                                               String callType,
                                                               @NlsSafe String paramType,
                                                               @NlsSafe String template) {
    // A call argument may carry several signatures. The first that unwraps the template is used. A
    // parameter type that is a signature (a template) is compared as it is, a class name as a class signature.
    for (String callTypeSignature : extractSignatures(callType, 0)) {
      String res = doUnwrapGenericFromCallArgument(project, callTypeSignature,
                                                   PhpType.isUnresolved(paramType) ? paramType : CLASS.sign(paramType), template);
      if (res != null) return res;
    }
    return null;
  }

  private static @Nullable String doUnwrapGenericFromCallArgument(Project project,
                                                                  @NlsSafe String callType,
                                                                  @NlsSafe String paramType,
                                                                  @NlsSafe String template) {
    // Plural levels are stripped in step from both sides; a plural parameter meets a non-plural
    // argument only on mismatch, which fails, so T[] with \Foo[] compares T with \Foo, while T[][]
    // with \Foo[] gives null.
    while (isPluralType(paramType)) {
      if (!isPluralType(callType)) return null;
      paramType = PhpType.unpluralize(paramType, 1);
      callType = PhpType.unpluralize(callType, 1);
    }
    // Direct hit: the parameter is the template itself, or a string-typed wrapper of it such as
    // class-string<T>, and the argument type is the binding.
    if (paramType.equals(toPresentableTemplate(template)) ||
        isTypedString(project, paramType, template)) {
      return callType;
    }
    if (hasParameterizedPart(paramType)) {
      String paramPrefix = normalizeCallableSignature(removeParametrisedType(paramType));
      if (hasParameterizedPart(callType)) {
        String callPrefix = normalizeCallableSignature(removeParametrisedType(callType));
        // Matching generic names are compared argument by argument, in order, up to the shorter
        // list; for example \Collection<T> against \Collection<\Foo> yields \Foo, and the first
        // position that binds the template wins.
        if (callPrefix.equals(paramPrefix) || CLASS.signIfUnsigned(callPrefix).equals(paramPrefix)) {
          List<String> paramParts = getParametrizedParts(paramType);
          List<String> callParts = getParametrizedParts(callType);
          for (int i = 0; i < Math.min(paramParts.size(), callParts.size()); i++) {
            String unwrappedGenericPart = unwrapGenericFromCallArgument(project, callParts.get(i), paramParts.get(i), template);
            if (unwrappedGenericPart != null) return unwrappedGenericPart;
          }
        }
      }
      else {
        // An \array<K, V> parameter given a plural argument binds through the value argument:
        // \array<int, T> against \Foo[] compares T with \Foo.
        if ("\\array".equals(paramPrefix) && isPluralType(callType)) {
          List<String> paramParts = getParametrizedParts(paramType);
          String elementType = PhpType.unpluralize(callType, 1);
          String valuePart = ContainerUtil.getLastItem(paramParts);
          if (valuePart != null) {
            String unwrappedGenericPart = unwrapGenericFromCallArgument(project, elementType, valuePart, template);
            if (unwrappedGenericPart != null) return unwrappedGenericPart;
          }
        }
      }
    }
    else if (paramType.equals(toPresentableTemplate(PhpType.unpluralize(template)))) {
      return pluralise(callType, 1);
    }
    return null;
  }

  private static @NotNull String normalizeCallableSignature(@NotNull String signature) {
    // Class signatures are normalised on the name behind their key and signed again, so a signed
    // and an unsigned form of the same callable name compare equal in
    // doUnwrapGenericFromCallArgument.
    if (CLASS.isSigned(signature)) {
      return CLASS.signIfUnsigned(PhpGenericsGenericMetaSignatureResolver.normalizeCallable(signature.substring(2)));
    }
    return PhpGenericsGenericMetaSignatureResolver.normalizeCallable(signature);
  }

  private static boolean isTypedString(Project project, @NlsSafe String paramType, @NlsSafe String template) {
    // The parameter must have exactly one argument, equal to the presentable template, and be
    // either the global string type or a class-string signature.
    String paramTypeTemplate = ContainerUtil.getOnlyItem(getParametrizedParts(paramType));
    if (paramTypeTemplate == null) return false;
    return paramTypeTemplate.equals(toPresentableTemplate(template)) &&
           (PhpType.global(project, paramType).equals(PhpType.STRING) || paramType.startsWith("#C\\class-string"));
  }

  private static @NotNull String toPresentableTemplate(String template) {
    // Both signed and unsigned template names end up in the same signed, presentable form; a
    // signed input loses its two-character key and its final character before being signed again.
    if (PhpGenericsExtendedTypeProvider.KEY.signed(template)) {
      return PhpGenericsExtendedTypeProvider.KEY.sign(toPresentableFQN(template.substring(2, template.length() - 1)));
    }
    return PhpGenericsExtendedTypeProvider.KEY.sign(toPresentableFQN(template));
  }

  public static @Nullable String findGenericInstantiationType(PhpType type, String className) {
    // When the class name carries no arguments, the first type that instantiates it with arguments
    // is returned; a class name that already includes arguments must match a type exactly.
    return ContainerUtil.find(type.getTypesWithParametrisedParts(),
                              t -> t.startsWith(className + "<") || (className.contains("<") && t.equals(className)));
  }

  /**
   * Template signatures are replaced by their mapped types; the adjustment is subtracted from each
   * template's plural dimension, and other types keep their plural dimension and are added
   * unchanged.
   */
  public static @NotNull PhpType substituteTypesWithMapping(PhpType fullType,
                                                            Map<String, String> mapping,
                                                            int pluralizeDimensionAdjustment) {
    PhpType result = new PhpType();
    List<String> types = ContainerUtil.map(fullType.getTypesWithParametrisedParts(), type -> {
      // The plural dimension is removed before the parameterised check and handed down, so T[] is
      // looked up as T and pluralised again after substitution.
      int pluralizeDimension = 0;
      if (isPluralType(type)) {
        pluralizeDimension = getPluralDimension(type);
        type = PhpType.unpluralize(type);
      }
      boolean hasParameterisedParts = hasParameterizedPart(type);
      if (hasParameterisedParts) {
        return substituteTypeWithParametrisedTypes(type, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
      }
      if (!PhpGenericsExtendedTypeProvider.KEY.signed(type)) return pluralise(type, pluralizeDimension);
      return substituteSingleType(type, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
    });
    for (String type : types) {
      result.add(type);
    }
    return result;
  }

  private static String substituteSingleType(String type,
                                             Map<String, String> mapping,
                                             int pluralizeDimension,
                                             int pluralizeDimensionAdjustment) {
    // The mapping key is the bare template name: the two-character key, a trailing '.' and a
    // leading '\' are removed before lookup; a name missing from the mapping leaves the type as it
    // is.
    String name = StringUtil.trimStart(StringUtil.trimEnd(type.substring(2), "."), "\\");
    String mapped = mapping.get(name);
    if (mapped == null) return type;
    // Example: T[][] with T mapped to \Foo and adjustment 1 gives \Foo[]; T[] with adjustment 2,
    // or a non-plural T with any nonzero adjustment, has no element to take and becomes \mixed.
    if (pluralizeDimension != 0) {
      int adjustedDimension = pluralizeDimension - pluralizeDimensionAdjustment;
      if (adjustedDimension >= 0) return pluralise(mapped, pluralizeDimension - pluralizeDimensionAdjustment);
      return "\\mixed";
    }
    if (pluralizeDimensionAdjustment != 0) {
      return "\\mixed";
    }
    return pluralise(mapped, pluralizeDimension);
  }

  private static @NotNull String substituteTypeWithParametrisedTypes(String type,
                                                                     Map<String, String> mapping,
                                                                     int pluralizeDimension,
                                                                     int pluralizeDimensionAdjustment) {
    String raw = removeParametrisedType(type);
    // A template used as the raw name, such as T<...>, is substituted like a single template
    // before its arguments are handled.
    if (PhpGenericsExtendedTypeProvider.KEY.signed(raw) || PhpGenericTypeProvider.KEY.signed(raw)) {
      raw = substituteSingleType(raw, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
    }

    List<String> parts = getParametrizedParts(type);
    // Callable parameter lists are serialized per parameter and must keep their names and
    // positions, so they are substituted part by part; other argument lists are treated as one
    // union type and substituted together.
    if (containsSerializedCallableParameters(parts)) {
      List<String> substitutedParts = substituteCallableParameters(parts, mapping, pluralizeDimensionAdjustment);
      return pluralise(createParametrizedType(raw, substitutedParts.toArray(String[]::new)), pluralizeDimension);
    }
    else {
      PhpType partsType = PhpType.from(parts.toArray(String[]::new));
      PhpType resType = substituteTypesWithMapping(partsType, mapping, pluralizeDimensionAdjustment);
      return pluralise(createParametrizedType(raw, resType.getTypesWithParametrisedParts().toArray(String[]::new)), pluralizeDimension);
    }
  }

  private static boolean containsSerializedCallableParameters(List<String> parts) {
    // Parts that start with '#' followed by the callable separator are serialized closure
    // parameters.
    String prefix = "#" + CALLABLE_PARAMS_TYPES_SEPARATOR;
    return ContainerUtil.exists(parts, p -> StringUtil.startsWith(p, prefix));
  }

  private static @NotNull List<String> substituteCallableParameters(List<String> parts,
                                                                    Map<String, String> mapping,
                                                                    int pluralizeDimensionAdjustment) {
    return ContainerUtil.map(parts, part -> {
      // Named parameters are detected before parsing so the name can be written back; the
      // substituted union is serialized with the callable separator between its members.
      boolean hasName = StringUtil.startsWith(part, "#" + CALLABLE_PARAMS_TYPES_SEPARATOR);
      Pair<String, PhpType> parsed = PhpExpressionImpl.getTypeFromSerializedClosureParameter(part);
      PhpType substituted = substituteTypesWithMapping(parsed.getSecond(), mapping, pluralizeDimensionAdjustment);
      String serialized = StringUtil.join(substituted.getTypesWithParametrisedParts(), CALLABLE_PARAMS_TYPES_SEPARATOR);
      return hasName ? PhpExpressionImpl.serializeAdvancedClosureParameter(parsed.getFirst(), serialized) : serialized;
    });
  }

  public static @NotNull Collection<String> getTemplates(PhpNamedElement function) {
    // Own template tags come first; a class member without any falls back to its containing
    // class's templates.
    Collection<String> templates = getTemplates(function.getDocComment());
    if (templates.isEmpty() && function instanceof PhpClassMember) {
      PhpClass containingClass = ((PhpClassMember)function).getContainingClass();
      if (containingClass != null) return getTemplates(containingClass.getDocComment());
    }
    return templates;
  }

  private static Stream<? extends PhpNamedElement> unwrapClassReference(PhpIndex index, String classRef) {
    // The class reference lies between the two-character key and the last '.' of the method
    // signature.
    return index.getBySignature(classRef.substring(2, classRef.lastIndexOf('.'))).stream();
  }

  private static boolean isPolymorphicMethod(PhpNamedElement e) {
    // A method counts as polymorphic when its doc type includes a polymorphic-class signature.
    return e instanceof Method && ContainerUtil.exists(e.getDocType().getTypes(), POLYMORPHIC_CLASS::isSigned);
  }

  private static @NotNull Stream<Pair<String, List<String>>> decodeExtendedClassesAndSubsittutedTemplates(PhpIndex index,
                                                                                                           PhpNamedElement e,
                                                                                                           Collection<String> visited,
                                                                                                           int depth) {
    // Every type of the element is decoded again, sharing the visited set so cycles through
    // element types stop.
    return e.getType().getTypes().stream()
      .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
  }

  private static @NotNull StreamEx<Pair<String, List<String>>> substituteConstructorArgumentSignatures(PhpIndex index,
                                                                                                       String classFQN,
                                                                                                       List<String> argumentsSignatures) {
    // Every class with the FQN is tried, so duplicate declarations each contribute their own
    // constructor mapping.
    return StreamEx.of(index.getAnyByFQN(classFQN)).flatMap(c -> substituteConstructorArgumentSignatures(c, argumentsSignatures));
  }

  private static StreamEx<Pair<String, List<String>>> substituteConstructorArgumentSignatures(PhpClass clazz,
                                                                                              List<String> argumentsSignatures) {
    // The constructor may be inherited, so the templates are read from the class that declares it,
    // while the result is keyed by the instantiated class.
    Method constructor = clazz.getConstructor();
    if (constructor == null) {
      return StreamEx.empty();
    }
    PhpClass containingClass = constructor.getContainingClass();
    List<PhpType> types = getParamTagTypes(constructor);
    return substituteArgumentSignature(clazz, containingClass, argumentsSignatures, types, new HashSet<>());
  }

  private static StreamEx<Pair<String, List<String>>> substituteArgumentSignature(PhpClass clazz,
                                                                                   PhpClass containingClass,
                                                                                   List<String> argumentsSignatures,
                                                                                   List<PhpType> types,
                                                                                   Collection<String> mixins) {
    // The mixins collection doubles as a visited set of FQNs: a class already seen, or listed as a
    // mixin beforehand, produces nothing.
    if (containingClass == null) {
      return StreamEx.empty();
    }
    String fqn = clazz.getFQN();
    if (!mixins.add(fqn)) {
      return StreamEx.empty();
    }

    // Example: Box<T> extends Base<T> with constructor @param T $v, called as new Box(\Foo), gives
    // (\Box, [\Foo]) and then, by renaming Base's argument list to Box's template names, (\Base,
    // [\Foo]).
    List<String> currentClassTemplates = getTemplates(containingClass.getDocComment());
    Pair<String, List<String>> substitutedClassTemplates =
      substituteConstructorArgumentSignatures(argumentsSignatures, fqn, currentClassTemplates, types);
    StreamEx<Pair<String, List<String>>> res = StreamEx.empty();
    if (substitutedClassTemplates != null) {
      res = res.append(substitutedClassTemplates);
    }

    PhpIndex index = PhpIndex.getInstance(clazz.getProject());
    // For every linked parent and every parent receiving templates unchanged, the parent's
    // argument list is reinterpreted as template names of this class and matched against the same
    // constructor @param types.
    Stream<Pair<String, List<String>>> substitutedTemplatesFromExtendedClasses = getExtendedClassesAndSubstitutedTemplates(clazz)
      .stream().flatMap(
        c -> StreamEx.of(c).append(expandExtendedTemplates(index, c, new HashSet<>()))).map(
        p -> substituteConstructorArgumentSignatures(argumentsSignatures, p.getFirst(),
                                                     updateWithTemplates(unsign(p.getSecond()), currentClassTemplates), types)
      ).filter(Objects::nonNull);
    return res.append(substitutedTemplatesFromExtendedClasses);
  }

  private static List<String> unsign(List<String> templates) {
    // Template signatures are reduced to their bare names so they can be compared with this
    // class's declared templates.
    return ContainerUtil.map(templates, t -> PhpGenericsExtendedTypeProvider.KEY.signed(t) ? PhpGenericsExtendedTypeProvider.unsign(t)
                                                                                           : t);
  }

  private static List<String> updateWithTemplates(List<String> templateCandidates, List<String> currentClassTemplates) {
    // A leading '\' is dropped only when the remaining name is one of this class's templates; real
    // class names keep it.
    return ContainerUtil.map(
      templateCandidates,
      t -> t.startsWith("\\") && currentClassTemplates.contains(t.substring(1)) ? t.substring(1) : t
    );
  }

  private static @Nullable Pair<String, List<String>> substituteConstructorArgumentSignatures(List<String> argumentsSignatures,
                                                                                              String fqn,
                                                                                              List<String> templates,
                                                                                              List<PhpType> types) {
    // Null is returned when no @param type names a template or every template slot stayed empty,
    // so a constructor that binds nothing adds no pair.
    Map<Integer, PhpConstructorCallArgumentDescriptor> indices = getParametersToTemplateIndices(templates, types);
    List<String> substitutedTemplates = substituteTemplatesFromArguments(indices, argumentsSignatures);
    return substitutedTemplates.isEmpty() || ContainerUtil.all(substitutedTemplates, t -> StringUtil.isEmpty(t))
           ? null
           : Pair.create(fqn, substitutedTemplates);
  }

  private static List<String> substituteTemplatesFromArguments(Map<Integer, PhpConstructorCallArgumentDescriptor> indices,
                                                               List<String> signatures) {
    if (indices.isEmpty()) {
      return Collections.emptyList();
    }
    // Slots run up to the highest template index used. Example: with {0→(template 1, dim 0),
    // 2→(template 0, dim 1)} and arguments [\A, \B[]], slot 1 gets \A, while argument 2 is missing
    // and slot 0 stays "".
    int templatesCount = indices.values().stream().map(t -> t.myTemplateIndex).max(Integer::compare).orElse(0) + 1;
    ArrayList<String> res = IntStream.range(0, templatesCount).mapToObj(s -> "").collect(Collectors.toCollection(ArrayList::new));
    for (Integer argumentIndex : indices.keySet()) {
      PhpConstructorCallArgumentDescriptor descriptor = indices.get(argumentIndex);
      if (argumentIndex < signatures.size()) {
        res.set(descriptor.myTemplateIndex, unpluralize(signatures.get(argumentIndex), descriptor.myPluralDimension));
      }
    }
    return res;
  }

  private static String unpluralize(String s, int dimension) {
    // Each dimension takes the element type once, so \Foo[] with dimension 1 gives \Foo; the first
    // remaining type is kept, or "" when none is left.
    PhpType argumentType = PhpType.from(s);
    for (int i = 0; i < dimension; i++) {
      argumentType = argumentType.elementType();
    }
    return ContainerUtil.getFirstItem(argumentType.getTypes(), "");
  }

  private static String completeArgumentSignature(PhpIndex index, List<String> signatures) {
    // The first signature that completes to any global type decides; when none does the argument
    // is "".
    return signatures.stream().flatMap(s -> completeSignature(index, s).stream()).findFirst().orElse("");
  }

  private static @NotNull Collection<String> completeSignature(PhpIndex index, String s) {
    // An empty signature completes to nothing rather than being passed to the index.
    return StringUtil.isEmpty(s) ? Collections.emptyList() : new PhpType().add(s).global(((PhpIndexImpl)index).getProject()).getTypes();
  }

  private static @NotNull List<PhpType> getParamTagTypes(Method constructor) {
    PhpDocComment comment = constructor.getDocComment();
    // Each list position is matched to the call argument with the same index; without a
    // constructor doc comment, the @param tags come from the doc comments of promoted parameters.
    return comment != null ? ContainerUtil.map(PhpGenericsTemplateIndex.getParamTags(comment), PhpTypedElement::getDocType)
                           : StreamEx
                             .of(constructor.getParameters())
                             .filter(p -> p.isPromotedField())
                             .map(p -> p.getDocComment())
                             .filter(Objects::nonNull)
                             .map(fieldComment -> fieldComment.getParamTags())
                             .flatMap(Collection::stream)
                             .map(PhpTypedElement::getDocType)
                             .toList();
  }


  private static @NotNull Map<Integer, PhpConstructorCallArgumentDescriptor> getParametersToTemplateIndices(List<String> templates,
                                                                                                            List<PhpType> types) {
    // Only parameter positions whose doc type names one of the templates get an entry, keyed by
    // position.
    return StreamEx.of(IntStream.range(0, types.size()).boxed())
      .mapToEntry(java.util.function.Function.identity(), i -> findTemplateIndexInConstructorCall(templates, types.get(i)))
      .nonNullValues()
      .toMap();
  }

  private static PhpConstructorCallArgumentDescriptor findTemplateIndexInConstructorCall(List<String> templates, PhpType paramTagType) {
    // The first member of the @param type that normalises to a template decides, recording that
    // template's index and how many plural levels wrap it.
    for (String t : paramTagType.getTypesWithParametrisedParts()) {
      int i = templates.indexOf(normalize(t));
      if (i >= 0) {
        return new PhpConstructorCallArgumentDescriptor(i, getPluralDimension(t));
      }
    }
    return null;
  }

  private static Stream<Pair<String, List<String>>> expandExtendedTemplates(PhpIndex index,
                                                                            Pair<String, List<String>> decoded,
                                                                            Collection<PhpClass> visited) {
    // The visited set holds classes, so a class reached again through the fallthrough chain is not
    // expanded twice.
    return index.getAnyByFQN(decoded.first).stream()
      .filter(visited::add)
      .flatMap(c -> expandExtendedTemplates(index, c, decoded, visited));
  }

  private static Stream<Pair<String, List<String>>> expandExtendedTemplates(PhpIndex index,
                                                                            PhpClass phpClass,
                                                                            Pair<String, List<String>> decoded,
                                                                            Collection<PhpClass> visited) {
    // Each parent that receives this class's templates unchanged gets the same argument list and
    // is expanded in turn; repeated pairs are removed.
    return StreamEx
      .of(extendedClassesWithFallthroughTemplates(phpClass))
      .map(extended -> Pair.create(extended, decoded.second))
      .flatMap(d -> StreamEx.of(d).append(expandExtendedTemplates(index, d, visited)))
      .distinct();
  }

  private static Stream<String> extendedClassesWithFallthroughTemplates(PhpClass c) {
    // Template names are signed in FQN form so they compare with the signed arguments stored in
    // the linkage pairs.
    List<String> templates = ContainerUtil.map(
      getTemplates(c.getDocComment()), t -> PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(t)));
    if (templates.isEmpty()) return Stream.empty();
    return getExtendedClassesAndSubstitutedTemplates(c)
      .stream()
      .filter(
        decoded -> {
          // A parent qualifies only when it gets exactly as many arguments as this class has
          // templates and each is one of them; membership is checked as a set.
          if (templates.size() == decoded.second.size()) {
            return new HashSet<>(templates).containsAll(decoded.second);
          }
          return false;
        }
      )
      .map(decoded -> decoded.getFirst());
  }

  private static @NotNull Collection<String> substituteTemplateType(Map<String, Set<List<String>>> classesToExtendedTemplates,
                                                                    @Nullable TemplateInfo info) {
    // A template string of a class that has no argument lists produces nothing; otherwise each
    // argument list gives one substituted string, and null results are dropped.
    return info != null && classesToExtendedTemplates.containsKey(info.myContainingClassFQN)
           ? ContainerUtil.mapNotNull(classesToExtendedTemplates.get(info.myContainingClassFQN), extended -> substituteTemplateType(info, extended))
           : Collections.emptyList();
  }

  protected static @Nullable String substituteTemplateType(@NotNull TemplateInfo info, List<String> extendedTemplates) {
    String template = info.myTemplate;
    if (template != null) {
      // For \IteratorAggregate a single argument fills placeholder $1 and $0 is left as it is;
      // otherwise argument i fills $i.
      if (extendedTemplates.size() == 1 && info.myContainingClassFQN.equals("\\IteratorAggregate")) {
        template = StringUtil.replace(template, "$1", extendedTemplates.get(0));
      }
      else {
        for (int i = 0; i < extendedTemplates.size(); i++) {
          template = StringUtil.replace(template, "$" + i, extendedTemplates.get(i));
        }
      }
    }
    return template;
  }

  protected @NotNull Collection<TemplateInfo> getSubstitutedTemplateInfo(T m, boolean global) {
    // A null result from the visited-aware overload becomes an empty collection.
    return ObjectUtils.notNull(getSubstitutedTemplateInfo(m, new HashSet<>(), global), Collections.emptyList());
  }

  /**
   * The global flag is not read here.
   */
  protected @Nullable Collection<TemplateInfo> getSubstitutedTemplateInfo(T m, Collection<T> visited, boolean global) {
    return doGetSubstitutedTemplateInfo(m, visited);
  }

  protected @Nullable List<TemplateInfo> doGetSubstitutedTemplateInfo(T m, Collection<T> visited) {
    // A member seen before yields null, and so does a member with no containing class.
    if (!visited.add(m)) return null;
    PhpClass containingClass = getContainingClass(m);
    if (containingClass == null) return null;
    return getSubstitutedTemplateInfo(m, containingClass.getDocComment(), containingClass.getFQN());
  }

  protected @NotNull List<TemplateInfo> getSubstitutedTemplateInfo(T m,
                                                                   PhpDocComment docComment,
                                                                   @Nullable String containingClassFQN) {
    // Without a class FQN no placeholder string can be tied to a class, so the list is empty.
    if (containingClassFQN == null) return Collections.emptyList();
    List<String> templates = getTemplates(docComment);

    return getDeclaredTypes(m)
      .stream()
      .map(t -> getTemplateInfoFromType(containingClassFQN, templates, t))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  private static @Nullable TemplateInfo getTemplateInfoFromType(@NlsSafe @NotNull String classFQN,
                                                                List<String> templates,
                                                                String s) {
    if (s == null) return null;
    boolean res = false;
    // Both the signed short name and the signed FQN form of template i are replaced by "$i"; for
    // example, with templates [T], a declared type \Foo<T> becomes \Foo<$0>, later filled per
    // argument list; a type that names no template gives null.
    for (int i = 0; i < templates.size(); i++) {
      String oldS = s;
      s = StringUtil.replace(s,
                             PhpGenericsExtendedTypeProvider.KEY.sign(templates.get(i)),
                             "$" + i);
      s = StringUtil.replace(s,
                             PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(templates.get(i))),
                             "$" + i);
      if (!oldS.equals(s)) res = true;
    }
    if (res) {
      return new TemplateInfo(
        classFQN,
        s
      );
    }
    return null;
  }

  protected abstract Collection<String> getDeclaredTypes(T m);

  protected static List<String> getTemplates(@Nullable PhpDocComment comment) {
    if (comment == null) return Collections.emptyList();
    // Tag values are deduplicated in declaration order, so a template's index is its first
    // position among the template tags.
    LinkedHashSet<String> res = new LinkedHashSet<>();
    PhpDocUtil.processTagElementsByNames(
      comment,
      tag -> ContainerUtil.addIfNotNull(res, ((PhpDocTagImpl)tag).getCustomTagValue()),
      getTemplateNames()
    );
    return new ArrayList<>(res);
  }

  public static String[] getTemplateNames() {
    // Each of the three template tag names is accepted with every registered prefix and in its
    // plain '@' form.
    return StreamEx
      .of("template", "template-covariant", "template-contravariant")
      .flatMap(s -> providers().map(e -> e.getPrefix() + s).append("@" + s))
      .toArray(ArrayUtil.EMPTY_STRING_ARRAY);
  }

  /**
   * Flow:
   *  1. For the method parameter, find its declaring class and read templates declared on that class.
   *  2. Find class hierarchy for the receiver type, collect explicit {@code @extends/@implements/@use} linkage for the parameter's class.
   *  3. Map requested template names to generic type arguments from the linkage.
   */
  public static @NotNull Map<String, String> resolveParameterTemplateMapping(@NotNull Parameter parameter,
                                                                            @NotNull PhpType receiverType,
                                                                            @NotNull Project project) {
    // The mapping is filled in template order and returned early once every template is bound.
    Map<String, String> mapping = new LinkedHashMap<>();
    if (receiverType.isEmpty()) return mapping;
    // 1. Determine the class that declares the parameter.
    Function function = PhpPsiUtil.getParentOfClass(parameter, true, Function.class);
    PhpClass containingClass = function instanceof Method ? ((Method) function).getContainingClass() : null;
    if (containingClass == null) return mapping;
    // 2. Templates declared on the parameter's class.
    List<String> templateNames = getTemplates(containingClass.getDocComment());
    if (templateNames.isEmpty()) return mapping;

    PhpIndex index = PhpIndex.getInstance(project);
    String classFqn = containingClass.getFQN();
    // Each receiver type is decoded with depth 0; only argument lists given to the parameter's own
    // class are used, and a later list can bind only templates that earlier lists left open.
    for (@NlsSafe String signature : receiverType.getTypesWithParametrisedParts()) {
      Map<String, Set<List<String>>> instantiations = getExtendedClassesToSubstitutedTemplates(index, signature, 0);
      Set<List<String>> argsLists = instantiations.get(classFqn);
      if (argsLists == null) continue;
      for (List<String> args : argsLists) {
        // 3. Apply resolved generic arguments to parameter template names.
        applyTemplateArguments(mapping, templateNames, args, project);
        if (mapping.size() == templateNames.size()) return mapping;
      }
    }
    return mapping;
  }

  private static StreamEx<PhpDocPrefixProvider> providers() {
    // The prefixes come from the registered doc prefix extensions.
    return StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList().stream());
  }

  /**
   * Holds a declared member type rewritten with "$i" placeholders, together with the FQN of the
   * class whose templates those placeholders index.
   */
  protected static class TemplateInfo {
    private final String myContainingClassFQN;
    private final String myTemplate;

    private TemplateInfo(String fqn, String template) {
      myContainingClassFQN = fqn;
      myTemplate = template;
    }
  }

  @Override
  public boolean interceptsNativeSignature() {
    return true;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  /**
   * Records which template a constructor parameter names and how many plural levels wrap it.
   */
  private static class PhpConstructorCallArgumentDescriptor {
    private final int myTemplateIndex;
    private final int myPluralDimension;

    private PhpConstructorCallArgumentDescriptor(int index, int dimension) {
      myTemplateIndex = index;
      myPluralDimension = dimension;
    }
  }

  private static String normalize(@NotNull String s) {
    // Reduces a signed @param type to a bare template name: plural levels and every two-character
    // key are removed (a template key also drops its final character), a class-string<T> becomes
    // T, and a trailing '.' is trimmed.
    s = PhpType.unpluralize(toPresentableFQN(s), getPluralDimension(s));
    while (s.startsWith("#")) {
      if (PhpGenericsExtendedTypeProvider.KEY.signed(s)) {
        s = s.substring(2, s.length() - 1);
      }
      else {
        s = s.substring(2);
      }
    }
    if (s.startsWith("class-string") && hasParameterizedPart(s)) {
      List<String> parts = getParametrizedParts(s);
      String template = ContainerUtil.find(parts, p -> PhpGenericsExtendedTypeProvider.KEY.signed(p));
      if (template != null) {
        s = template.substring(2);
      }
    }
    s = toPresentableFQN(s);
    return StringUtil.trimTrailing(s, '.');
  }

  private static @NotNull Collection<Pair<String, List<String>>> getExtendedClassesAndSubstitutedTemplates(PhpClass e) {
    // The linkage is cached per class and recomputed after any PSI change; only the first class of
    // the hierarchy walk that has linkage is used.
    return CachedValuesManager.getCachedValue(e,
                                              () -> {
                                                Collection<Pair<String, List<String>>> res = new ArrayList<>();
                                                PhpClassHierarchyUtils.processSuperWithoutMixins(
                                                  e, true, false, superClass -> {
                                                    PhpClass c = superClass;
                                                    Collection<Pair<String, List<String>>> templates =
                                                      doGetExtendedClassesAndSubstitutedTemplates(c);
                                                    if (!templates.isEmpty()) {
                                                      // Mixin targets are collected first and seed the
                                                      // visited set below, so their own linkage is not
                                                      // followed from here.
                                                      Collection<Pair<String, List<String>>> mixinTemplates =
                                                        doProcessStreamOfPhpDocTagToGetExtendedClasses(c, mixinClassesTags(c));
                                                      HashSet<String> mixins = new HashSet<>();
                                                      for (Pair<String, List<String>> template : mixinTemplates) {
                                                        mixins.add(template.first);
                                                      }
                                                      for (Pair<String, List<String>> template : templates) {
                                                        for (PhpClass extendedClass : PhpIndex.getInstance(c.getProject())
                                                          .getAnyByFQN(template.first)) {
                                                          // The linked class's own templates serve as
                                                          // parameter types and the given arguments as call
                                                          // arguments, so its templates are renamed to the
                                                          // arguments and passed on. Example: A extends
                                                          // B<\Foo> and B<T> extends C<T> also yields (\C,
                                                          // [\Foo]).
                                                          List<PhpType> templatesTypes = ContainerUtil.map(
                                                            getTemplates(extendedClass),
                                                            t -> PhpType.from(PhpGenericsExtendedTypeProvider.KEY.sign(t)));
                                                          res.addAll(substituteArgumentSignature(
                                                            extendedClass, extendedClass, template.second, templatesTypes, mixins
                                                          ).toList());
                                                        }
                                                        // The linkage pair itself is always kept, after
                                                        // whatever it expands to.
                                                        res.add(template);
                                                      }
                                                      // Returning false stops the walk, so ancestors
                                                      // beyond this class are reached only through the
                                                      // expansion above.
                                                      return false;
                                                    }
                                                    return true;
                                                  });
                                                return CachedValueProvider.Result.create(res, PsiModificationTracker.MODIFICATION_COUNT);
                                              });
  }

  /**
   * Maps logical template names from a target class to concrete type arguments extracted from some receiver type.
   * Example:
   *  1. Templates: {@code @template TKey}, {@code @template TValue}
   *  2. Arguments from receiver: {@code Foo}, {@code Bar}
   *  3. Resulting map: {@code TKey=Foo, TValue=Bar}
   */
  private static void applyTemplateArguments(@NotNull Map<String, String> mapping,
                                             @NotNull List<String> templateNames,
                                             @NotNull List<String> arguments,
                                             @NotNull Project project) {
    // Only positions present on both sides are mapped, and a template already bound keeps its
    // earlier value.
    int limit = Math.min(templateNames.size(), arguments.size());
    for (int i = 0; i < limit; i++) {
      String normalized = normalizeTemplateArgument(arguments.get(i), project);
      if (normalized != null && !mapping.containsKey(templateNames.get(i))) {
        mapping.put(templateNames.get(i), normalized);
      }
    }
  }

  private static @Nullable String normalizeTemplateArgument(@NotNull String argument, @NotNull Project project) {
    // The argument is completed globally and the first candidate that is not still a template
    // signature is used, with plural levels removed; an argument that remains a template binds
    // nothing and yields null.
    if (argument.isEmpty()) return null;
    PhpType type = PhpType.from(argument).global(project);
    for (@NlsSafe String candidate : type.getTypesWithParametrisedParts()) {
      String sanitized = sanitizeTemplateCarrier(candidate);
      if (!PhpGenericsExtendedTypeProvider.KEY.signed(sanitized)) {
        return PhpType.unpluralize(sanitized);
      }
    }
    String sanitizedArgument = sanitizeTemplateCarrier(argument);
    return PhpGenericsExtendedTypeProvider.KEY.signed(sanitizedArgument) ? null : PhpType.unpluralize(sanitizedArgument);
  }

  private static @NotNull String sanitizeTemplateCarrier(@NotNull String type) {
    String sanitized = type;
    // Every leading "#-" wrapper is removed: the text after the marker character is kept when the
    // marker is found past the start and before the end, otherwise only the two-character prefix
    // is dropped.
    while (sanitized.startsWith("#-")) {
      int markerIndex = sanitized.indexOf("\u2206");
      if (markerIndex > 0 && markerIndex < sanitized.length() - 1) {
        sanitized = sanitized.substring(markerIndex + 1);
      }
      else {
        sanitized = sanitized.substring(2);
      }
    }
    return sanitized;
  }

  private static @NotNull Collection<Pair<String, List<String>>> doGetExtendedClassesAndSubstitutedTemplates(PhpClass e) {
    // Linkage comes from the class's extends-style tags, the tags on its use lists and its mixin
    // tags, in that order.
    return doProcessStreamOfPhpDocTagToGetExtendedClasses(
      e, extendedClasses(e).append(usedClassesTags(e)).append(mixinClassesTags(e))
    );
  }

  private static @NotNull Collection<Pair<String, List<String>>> doProcessStreamOfPhpDocTagToGetExtendedClasses(
    PhpClass e,
    Stream<? extends PhpDocTag> stream
  ) {
    // Tags without a custom value are skipped, and an implemented getIterator contributes linkage
    // to \IteratorAggregate before all values are decoded.
    return StreamEx
      .of(stream)
      .map(t -> ((PhpDocTagImpl)t).getCustomTagValue())
      .filter(Objects::nonNull)
      .append(encodedTemplateFromImplementedIteratorMethods(e))
      .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::decodeExtendedClassAndTemplate)
      .toList();
  }

  private static Stream<String> encodedTemplateFromImplementedIteratorMethods(PhpClass c) {
    // Only getIterator declared in this class itself is read, and only when it is a FunctionImpl.
    Method getIteratorMethod = c.findOwnMethodByName("getIterator");
    if (getIteratorMethod instanceof FunctionImpl) {
      return ((FunctionImpl) getIteratorMethod)
        .returnTags()
        .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::encodeTemplateParts)
        .map(PhpGenericsBaseExtendedWithGenericTypeProvider::substituteExtendingClassWithIteratorAggregate)
        .filter(Objects::nonNull);
    }
    return Stream.empty();
  }

  private static String substituteExtendingClassWithIteratorAggregate(@Nullable String encoded) {
    if (encoded == null) return null;
    // The encoded class name, up to the first '|', is replaced, so the encoded return type is
    // recorded as linkage to \IteratorAggregate.
    return "\\IteratorAggregate" + encoded.substring(encoded.indexOf('|'));
  }

  private static @NotNull StreamEx<PhpDocTag> extendedClasses(PhpClass e) {
    PhpDocComment docComment = e.getDocComment();
    if (docComment == null) return StreamEx.empty();
    return StreamEx
      .of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getExtendedNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(PhpClass e) {
    // The doc comment of each use list found among the class's stub children is scanned for the
    // used-class tag names.
    return PsiTreeUtil.getStubChildrenOfTypeAsList(e, PhpUseList.class).stream()
      .map(PhpPsiUtil::getDocCommentFor)
      .flatMap(PhpGenericsBaseExtendedWithGenericTypeProvider::usedClassesTags);
  }

  protected static Stream<? extends PhpDocTag> mixinClassesTags(PhpClass e) {
    PhpDocComment docComment = e.getDocComment();
    if (docComment == null) return StreamEx.empty();
    return StreamEx
      .of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getMixinNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(@Nullable PhpDocComment comment) {
    if (comment == null) return Stream.empty();
    return Arrays.stream(PhpGenericsTemplatesCustomDocTagValueStubProvider.getUsedNames())
      .flatMap(name -> Arrays.stream(comment.getTagElementsByName(name)));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // A parameterised signature is looked up by its raw form, so the arguments do not prevent
    // finding the element; other signatures are left to other providers by returning null.
    if (PhpType.hasParameterizedPart(expression)) {
      return PhpIndex.getInstance(project).getBySignature(PhpType.removeParametrisedType(expression), visited, depth);
    }
    return null;
  }
}
