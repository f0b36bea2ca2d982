/*
 * Resolves the types of members reached through an instance of a generic PHP class, driven by the
 * templates written in PHPDoc tags. complete() takes the class reference from a member signature
 * and decodes it into pairs of ancestor class FQN and argument list. Those pairs can come from
 * parametrised types, generic constructor calls, polymorphic calls, or the extends, use and mixin
 * tags of the class hierarchy. It then finds the target members, rewrites each declared type so
 * every template becomes "$i", and replaces "$i" with the i-th argument recorded for the member's
 * class. Subclasses supply the member kind T, its containing class and its declared types; the
 * static helpers for substituting templates by name and for matching call arguments against
 * parameter types are public for other callers.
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

/**
 * Subclasses fix T to one member kind and implement getElementClass, getContainingClass and
 * getDeclaredTypes; everything else works on the shared class-to-arguments map built by
 * complete().
 */
abstract public class PhpGenericsBaseExtendedWithGenericTypeProvider<T> extends PhpTypeProviderEx {

  private static class PhpConstructorCallArgumentDescriptor {
    private final int myTemplateIndex;
    private final int myPluralDimension;

    private PhpConstructorCallArgumentDescriptor(int index, int dimension) {
      myTemplateIndex = index;
      myPluralDimension = dimension;
    }
  }

  /**
   * myTemplate is a member's declared type in which every template of myContainingClassFQN has
   * been replaced by "$i", its position in that class's template list; the "$i" markers are filled
   * in later from the argument lists recorded for that class.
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
   * Returns null when the expression has no class part or nothing generic can be decoded from it,
   * which leaves the type to other providers. When members are found but none carry a template,
   * the result is an empty PhpType.
   */
  @Nullable
  @Override
  public PhpType complete(Project project, String expression, int depth) {
    final PhpIndex index = PhpIndex.getInstance(project);
    String classRef = getClassRef(expression);
    if (classRef == null) return null;
    // A resolved reference with parameters in it is given the class key, so the decoder below also
    // takes the parameters written in the reference itself and not only those left after
    // completion.
    if (PhpType.hasParameterizedPart(classRef) && !PhpType.isUnresolved(classRef)) {
      classRef = PhpTypeSignatureKey.CLASS.sign(classRef);
    }

    // Maps each class FQN in the receiver's hierarchy to every argument list it was instantiated
    // with. For example, a receiver seen as both Coll of \A and Coll of \B gives one key holding
    // both lists.
    final Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates = getExtendedClassesToSubstitutedTemplates(index, classRef, depth);
    if (extendedClassesToSubstitutedTemplates.isEmpty()) return null;

    // Unwrapping has to happen after the class reference was decoded from the original expression,
    // because only the member lookup uses the unwrapped form.
    expression = unwrapMetaMethodCall(expression);

    // Member types are collected across all matching members and all argument lists: each
    // TemplateInfo may yield one string per argument list of its class, and the reduce merges all
    // of them into a single union type.
    return resolveTargetMembers(project, expression, index, extendedClassesToSubstitutedTemplates, depth)
      .flatMap(m -> getSubstitutedTemplateInfo(m, true).stream())
      .flatMap(info -> substituteTemplateType(extendedClassesToSubstitutedTemplates, info).stream())
      .nonNull()
      .reduce(new PhpType() , PhpType::add, PhpType::or);
  }

  private static String unwrapMetaMethodCall(String expression) {
    /*
     * For a method call on a "#π"-wrapped class reference, replace the wrapped reference with its first signature
     * and keep the called member part.
     */
    if (PhpTypeSignatureKey.METHOD.isSigned(expression)) {
      // The class part sits between the two-character signature key and the last dot; the member
      // name is kept together with its leading dot through substring(dotIndex).
      int dotIndex = expression.lastIndexOf('.');
      String classReference = expression.substring(2, dotIndex);
      if (classReference.startsWith("#\u03c0")) {
        List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classReference, 2);
        if (!signatures.isEmpty()) {
          return PhpTypeSignatureKey.METHOD.sign(signatures.get(0) + expression.substring(dotIndex));
        }
      }
    }
    return expression;
  }

  /**
   * By default the member signature is resolved as-is one level deeper and filtered to the
   * subclass's element class; the class-to-arguments map is unused here and is passed only so
   * overrides can narrow the lookup.
   */
  protected StreamEx<? extends T> resolveTargetMembers(Project project, String expression, PhpIndex index,
                                                       Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates, int depth) {
    return StreamEx.of(index.getBySignature(expression, null, depth + 1)).select(getElementClass());
  }

  protected abstract Class<T> getElementClass();

  @Nullable
  protected String getClassRef(@Nullable String expression) {
    // Null in gives null out, and so does an expression with no dot, since there is then no member
    // part to split off.
    if (expression == null) return null;
    final int dot = expression.lastIndexOf('.');
    // For an expression made of a two-character key, a class reference and ".name", this returns
    // the class reference alone.
    return dot < 0 ? null : expression.substring(2, dot);
  }

  public static Map<String, Set<List<String>>> getExtendedClassesToSubstitutedTemplates(PhpIndex index, String classRef, int depth) {
    // Null pairs from decoding are dropped, and when the same class is reached more than once, the
    // argument-list sets are merged with a union, so duplicate lists collapse.
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, depth)
      .nonNull()
      .mapToEntry(c -> c.getFirst(), c -> Collections.singleton(c.getSecond()))
      .toMap(ContainerUtil::union);
  }

  @NotNull
  private static StreamEx<Pair<String, List<String>>> decodeExtendedClassesAndSubstitutedTemplates(PhpIndex index, final String classRef, int depth) {
    // Class names are passed through normalizeCallable after decoding, so the map keys share one
    // spelling whichever decoding branch produced them.
    return decodeExtendedClassesAndSubstitutedTemplates(index, classRef, new HashSet<>(), depth)
      .map(p -> Pair.create(PhpGenericsGenericMetaSignatureResolver.normalizeCallable(p.getFirst()), p.getSecond()));
  }

  @NotNull
  private static StreamEx<Pair<String, List<String>>> decodeExtendedClassesAndSubstitutedTemplates(PhpIndex index, final String classRef, Collection<String> visited, int depth) {
    // The visited set stops cycles between signatures that refer back to each other. Only signed
    // references or parametrised types can carry arguments, so a plain FQN decodes to nothing.
    if (!visited.add(classRef) || !(classRef.startsWith("#") || PhpType.hasParameterizedPart(classRef))) return StreamEx.empty();
    // A generic constructor signature packs the class FQN first and then one signature per call
    // argument. Each argument is completed to its first global type, or to "" if nothing
    // completes, before being matched against the constructor's @param templates.
    if (PhpGenericConstructorTypeProvider.KEY.signed(classRef)) {
      List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classRef, 2);
      final String classFQN = signatures.get(0);
      List<String> argumentsSignatures = signatures.stream()
        .skip(1)
        .map(s -> completeArgumentSignature(index, PhpParameterBasedTypeProvider.extractSignatures(s, 0)))
        .collect(Collectors.toList());
      return substituteConstructorArgumentSignatures(index, classFQN, argumentsSignatures);
    }
    // A "#π" reference packs a callee signature followed by the call's argument signatures. Each
    // function the callee resolves to has its generic return type filled from those arguments, and
    // the resulting type string is decoded again with the same visited set. With fewer than two
    // packed signatures there are no arguments to use, so nothing is returned.
    if (classRef.startsWith("#\u03c0")) {
      List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(classRef, 2);
      if (signatures.size() > 1) {
        String classFQN = signatures.get(0);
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
    // For any other reference the type is completed globally, keeping parametrised parts so that
    // argument lists survive.
    Set<@NlsSafe String> globalTypes = ((PhpIndexImpl)index).completeType(((PhpIndexImpl)index).getProject(), PhpType.from(classRef), null, depth + 1, null)
      .getTypesWithParametrisedParts();

    StreamEx<@NlsSafe String> types = StreamEx.of(globalTypes);
    // For a class-signed reference the reference itself, minus its key, is added, so parameters
    // written directly into it are read even when completion does not keep them.
    if (classRef.length() > 1 && PhpIndexImpl.isClassSignature(classRef.charAt(1))) {
      types = types.append(classRef.substring(2));
    }
    // Each type is split into a raw class name and its argument list. Types without arguments are
    // skipped, and so are types whose every argument still holds an unresolved signature. Each
    // kept pair is followed by the same arguments given to ancestors that pass all their templates
    // straight through.
    List<Pair<String, List<String>>> r = types
      .map(v -> Pair.create(PhpType.removeParametrisedType(v), PhpType.getParametrizedParts(v)))
      .filter(v -> !v.getSecond().isEmpty() && !ContainerUtil.all(v.getSecond(), t -> containsUnresolved(t)))
      // Expand extended templates in result stream
      .flatMap(decoded -> StreamEx.of(decoded).append(expandExtendedTemplates(index, decoded, new HashSet<>())))
      .collect(Collectors.toList());
    // Direct instantiations win: once any are found, the element lookup below is not attempted.
    if (!r.isEmpty()) {
      return StreamEx.of(r);
    }

    // A resolved reference that produced no instantiation has nothing more to offer. An unresolved
    // one is looked up as elements, both by its own signature and by each global FQN. Classes
    // contribute the templates of their extends, use and mixin tags, and other elements have each
    // of their types decoded recursively. A polymorphic method reached through a method signature
    // is replaced by the elements of its class part.
    if (!PhpType.isUnresolved(classRef)) return StreamEx.empty();
    return StreamEx.of(index.getBySignature(classRef))
      .append(globalTypes.stream().flatMap(fqn -> index.getAnyByFQN(fqn).stream()))
      .flatMap(e -> isPolymorphicMethod(e) && PhpTypeSignatureKey.METHOD.isSigned(classRef) ?
                    unwrapClassReference(index, classRef) :
                    Stream.of(e))
      .flatMap(e -> e instanceof PhpClass ?
                    getExtendedClassesAndSubstitutedTemplates((PhpClass)e).stream() :
                    decodeExtendedClassesAndSubsittutedTemplates(index, e, visited, depth));
  }

  /**
   * An argument may be a serialized closure parameter, so its type is parsed out first. Signatures
   * of the class, method, polymorphic-class, "#π" and both generics kinds do not count as
   * unresolved here, so arguments made only of them are still accepted.
   */
  private static boolean containsUnresolved(String type) {
    return ContainerUtil.exists(PhpExpressionImpl.getTypeFromSerializedClosureParameter(type)
                                  .getSecond().getTypesWithParametrisedParts(),
                                t -> PhpType.isUnresolved(t) &&
                                     !PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(t) &&
                                     !PhpTypeSignatureKey.CLASS.isSigned(t) &&
                                     !PhpTypeSignatureKey.METHOD.isSigned(t) &&
                                     !PhpGenericsExtendedTypeProvider.KEY.signed(t) &&
                                     !PhpGenericTypeProvider.KEY.signed(t) &&
                                     !(t.length() > 1 && t.charAt(0) == '#' && t.charAt(1) == '\u03c0'));
  }

  @Nullable
  private static String substituteTemplateTypeInPolymorphicMethod(String classRefSignature, List<String> arguments, @NotNull Function function) {
    PhpType type = function.getType();
    // No call arguments means no template can be bound, so null is returned and the caller filters
    // it out.
    if (arguments.isEmpty()) return null;
    Set<@NlsSafe String> types = type.getTypesWithParametrisedParts();
    // Only generic-keyed return types are tried; the first one that yields a substituted type is
    // used.
    return types.stream()
      .filter(PhpGenericTypeProvider.KEY::signed)
      .map(s -> resolvePolymorphicSignature(function.getProject(), types, s, classRefSignature))
      .map(s -> substituteTemplateTypeInPolymorphicMethodReturnType(function, s, arguments))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }

  /**
   * If the same raw name also appears among the return types with the polymorphic-class key, the
   * generic signature is resolved against the calling class reference; otherwise it is used
   * unchanged.
   */
  private static String resolvePolymorphicSignature(Project project, Set<@NlsSafe String> types, String resolveSignature, String classRefSignature) {
    String shortSignature = getShortSignature(resolveSignature);
    if (ContainerUtil.exists(types, s -> PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(s) && getShortSignature(s).equals(shortSignature))) {
      return PhpIndexImpl.resolveNamePolymorphicAware(project, classRefSignature, PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(resolveSignature));
    }
    else {
      return resolveSignature;
    }
  }

  @NotNull
  private static String getShortSignature(String signature) {
    // Drops the two-character key and any parameters, so two signatures of the same name but
    // different keys compare equal.
    return PhpType.removeParametrisedType(signature.substring(2));
  }

  @Nullable
  private static String substituteTemplateTypeInPolymorphicMethodReturnType(Function m, String genericType, List<String> callSignaturesArguments) {
    // The raw part loses its generic key, and each parametrised part is first converted from array
    // form and then has the function's templates replaced by the matching call argument types, one
    // union member at a time.
    String genericSignature = PhpType.removeParametrisedType(genericType);
    if (PhpGenericTypeProvider.KEY.signed(genericSignature)) {
      genericSignature = genericSignature.substring(2);
    }
    List<String> genericArgumentSignatures = PhpType.getParametrizedParts(genericType);
    if (genericArgumentSignatures.isEmpty()) return null;
    List<String> substitutedSignatures = genericArgumentSignatures
      .stream()
      .map(PhpGenericsBaseExtendedWithGenericTypeProvider::convertArraySignature) // generics type array is provided as array
      .map(signature -> mapCallArgumentToGenericTemplateInMethod(m, callSignaturesArguments, signature))
      .collect(Collectors.toList());
    if (!substitutedSignatures.isEmpty() && substitutedSignatures.get(0).equals(genericSignature)) {
      return null;
    }
    return PhpType.createParametrizedType(genericSignature, ArrayUtil.toStringArray(substitutedSignatures));
  }

  /**
   * An "\array" type is reduced to its last parametrised part, the value type, and each union
   * member of that part is pluralised once. A value part of \Foo|\Bar therefore becomes \Foo and
   * \Bar each one array dimension deeper, rejoined with "|".
   */
  private static String convertArraySignature(String signature) {
    if (PhpType.hasParameterizedPart(signature)) {
      if ("\\array".equals(PhpType.removeParametrisedType(signature))) {
        String parts = ContainerUtil.getLastItem(PhpType.getParametrizedParts(signature));
        if (parts != null) {
          return StringUtil.split(parts, "|")
            .stream()
            .map(t -> PhpType.pluralise(t, 1))
            .collect(Collectors.joining("|"));
        }
      }
    }
    return signature;
  }

  @NotNull
  private static String mapCallArgumentToGenericTemplateInMethod(Function m, List<String> callSignaturesArguments, String genericSignature) {
    // Each member of a union is substituted on its own, so "T|null" keeps "null" and replaces only
    // T.
    return StringUtil.split(genericSignature, "|")
      .stream()
      .map(s -> mapCallArgumentToGenericTemplateInMethodImpl(m, callSignaturesArguments, s))
      .collect(Collectors.joining("|"));
  }

  @Nullable
  private static String mapCallArgumentToGenericTemplateInMethodImpl(Function m, List<String> callSignaturesArguments, String s) {
    // Parameters are paired with arguments by position only up to the shorter of the two lists.
    // For each pair every doc type of the parameter is tried in order, and the first match wins.
    // When no parameter binds the template, the template string is returned unchanged.
    Parameter[] parameters = m.getParameters();
    return IntStream.range(0, Math.min(parameters.length, callSignaturesArguments.size()))
      .boxed()
      .flatMap(p -> parameters[p]
        .getDocType()
        .getTypesWithParametrisedParts()
        .stream()
        .map(t -> Pair.create(p, t)))
      .map(p -> unwrapGenericFromCallArgument(m.getProject(), callSignaturesArguments.get(p.first), p.getSecond(), s))
      .filter(Objects::nonNull)
      .findFirst().orElse(s);
  }

  /**
   * A call argument may pack several signatures; the first one that binds the template wins. The
   * parameter type is class-signed first, so it compares in the same form as signed call types.
   */
  @Nullable
  public static String unwrapGenericFromCallArgument(Project project, String callType, String paramType, String template) {
    for (String callTypeSignature : PhpParameterBasedTypeProvider.extractSignatures(callType, 0)) {
      String res = doUnwrapGenericFromCallArgument(project, callTypeSignature, PhpTypeSignatureKey.CLASS.signIfUnsigned(paramType), template);
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  @Nullable
  private static String doUnwrapGenericFromCallArgument(Project project, String callType, String paramType, String template) {
    // Array dimensions are peeled from both sides together. A parameter with more dimensions than
    // the argument cannot bind, so null is returned: for parameter T[] and argument \Foo[] both
    // lose one dimension and T binds to \Foo, while for an argument plain \Foo it fails.
    while (PhpType.isPluralType(paramType)) {
      if (!PhpType.isPluralType(callType)) return null;
      callType = PhpType.unpluralize(callType, 1);
      paramType = PhpType.unpluralize(paramType, 1);
    }
    // A direct match of the parameter to the template, or a string-like type carrying it, binds
    // the template to the whole argument type.
    if (paramType.equals(toPresentableTemplate(template)) || isTypedString(project, paramType, template)) {
      return callType;
    }
    else if (PhpType.hasParameterizedPart(paramType)) {
      String paramPrefix = PhpType.removeParametrisedType(paramType);
      if (PhpType.hasParameterizedPart(callType)) {
        String callPrefix = PhpType.removeParametrisedType(callType);
        // Matching raw classes, with or without the class key on the call side, are compared
        // argument by argument, and the first position that binds the template is used. For a Coll
        // of T parameter with a Coll of \Foo argument this gives \Foo.
        if (callPrefix.equals(paramPrefix) || PhpTypeSignatureKey.CLASS.signIfUnsigned(callPrefix).equals(paramPrefix)) {
          List<String> paramParts = PhpType.getParametrizedParts(paramType);
          List<String> callParts = PhpType.getParametrizedParts(callType);
          for (int i = 0; i < Math.min(paramParts.size(), callParts.size()); i++) {
            String unwrappedGenericPart = unwrapGenericFromCallArgument(project, callParts.get(i), paramParts.get(i), template);
            if (unwrappedGenericPart != null) {
              return unwrappedGenericPart;
            }
          }
        }
      }
      else if ("\\array".equals(paramPrefix) && PhpType.isPluralType(callType)) {
        List<String> paramParts = PhpType.getParametrizedParts(paramType);
        String elementType = PhpType.unpluralize(callType, 1);
        String valuePart = ContainerUtil.getLastItem(paramParts);
        if (valuePart != null) {
          String unwrappedGenericPart = unwrapGenericFromCallArgument(project, elementType, valuePart, template);
          if (unwrappedGenericPart != null) {
            return unwrappedGenericPart;
          }
        }
      }
    }
    else if (paramType.equals(toPresentableTemplate(PhpType.unpluralize(template)))) {
      return PhpType.pluralise(callType, 1);
    }
    return null;
  }

  private static boolean isTypedString(Project project, String paramType, String template) {
    // The parameter must carry exactly one parametrised part. It counts if that part is the
    // template and the parameter resolves globally to string, or, for any single part, if the
    // parameter starts with the class-string signature.
    String paramTypeTemplate = ContainerUtil.getOnlyItem(PhpType.getParametrizedParts(paramType));
    if (paramTypeTemplate == null) return false;
    return (paramTypeTemplate.equals(toPresentableTemplate(template)) && PhpType.global(project, paramType).equals(PhpType.STRING)) ||
           paramType.startsWith("#C\\class-string");
  }

  @NotNull
  private static String toPresentableTemplate(String template) {
    // A signed template is unwrapped first: the two-character key and one trailing character are
    // removed before the name is made presentable and signed again. Signed and unsigned inputs
    // therefore give the same result.
    if (PhpGenericsExtendedTypeProvider.KEY.signed(template)) {
      String s = PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toPresentableFQN(template.substring(2, template.length() - 1)));
      return s;
    }
    return PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toPresentableFQN(template));
  }

  @Nullable
  public static String findGenericInstantiationType(PhpType type, String className) {
    // Matches a type that instantiates className with arguments, or, when className already
    // carries arguments, a type equal to it.
    return ContainerUtil.find(type.getTypesWithParametrisedParts(), t -> {
      if (t.startsWith(className + "<")) return true;
      return className.contains("<") && t.equals(className);
    });
  }

  @NotNull
  public static PhpType substituteTypesWithMapping(PhpType fullType, final Map<String, String> mapping, int pluralizeDimensionAdjustment) {
    final PhpType result = new PhpType();
    // Each type is handled on its own. Plural dimensions are removed first and reapplied at the
    // end. Types with arguments are substituted recursively, types that are not templates are
    // returned as they were, and templates are looked up in the mapping by name.
    final List<String> types = ContainerUtil.map(fullType.getTypesWithParametrisedParts(), type -> {
      int pluralizeDimension = 0;
      if (PhpType.isPluralType(type)) {
        pluralizeDimension = PhpType.getPluralDimension(type);
        type = PhpType.unpluralize(type);
      }
      final boolean hasParameterisedParts = PhpType.hasParameterizedPart(type);
      if (hasParameterisedParts) {
        return substituteTypeWithParametrisedTypes(type, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
      }
      if (!PhpGenericsExtendedTypeProvider.KEY.signed(type)) {
        return PhpType.pluralise(type, pluralizeDimension);
      }
      return substituteSingleType(type, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
    });
    for (String type : types) {
      result.add(type);
    }
    return result;
  }

  private static String substituteSingleType(String type, Map<String, String> mapping, int pluralizeDimension, int pluralizeDimensionAdjustment) {
    // The lookup key is the type without its two-character key, one trailing dot and a leading
    // backslash.
    final String name = StringUtil.trimStart(StringUtil.trimEnd(type.substring(2), "."), "\\");
    String mapped = mapping.get(name);
    if (mapped == null) return type;
    // pluralizeDimensionAdjustment removes dimensions from the mapped type. With T mapped to \Foo
    // and an adjustment of 1, T[][] gives \Foo pluralised once. A non-plural T, or an adjustment
    // larger than the dimension, gives \mixed.
    if (pluralizeDimension != 0) {
      final int adjustedDimension = pluralizeDimension - pluralizeDimensionAdjustment;
      if (adjustedDimension >= 0) {
        return PhpType.pluralise(mapped, pluralizeDimension - pluralizeDimensionAdjustment);
      }
      return "\\mixed";
    }
    if (pluralizeDimensionAdjustment != 0) {
      return "\\mixed";
    }
    return PhpType.pluralise(mapped, pluralizeDimension);
  }

  @NotNull
  private static String substituteTypeWithParametrisedTypes(String type, Map<String, String> mapping, int pluralizeDimension, int pluralizeDimensionAdjustment) {
    String raw = PhpType.removeParametrisedType(type);
    // The raw part is substituted as well when it is itself a template, so a templated class name
    // with arguments is replaced along with its arguments.
    if (PhpGenericsExtendedTypeProvider.KEY.signed(raw) || PhpGenericTypeProvider.KEY.signed(raw)) {
      raw = substituteSingleType(raw, mapping, pluralizeDimension, pluralizeDimensionAdjustment);
    }
    List<String> parts = PhpType.getParametrizedParts(type);

    // Serialized callable parameters cannot be read as plain types, so each one is parsed,
    // substituted and serialized again instead.
    if (containsSerializedCallableParameters(parts)) {
      List<String> substitutedParts = substituteCallableParameters(parts, mapping, pluralizeDimensionAdjustment);
      return PhpType.pluralise(PhpType.createParametrizedType(raw, substitutedParts.toArray(String[]::new)),
                               pluralizeDimension);
    }
    // The arguments are substituted as one PhpType built from the parts. The adjustment is passed
    // down, and the outer plural dimension is put back on the rebuilt parametrised type.
    final PhpType partsType = PhpType.from(parts.toArray(String[]::new));
    final PhpType resType = PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(partsType, mapping, pluralizeDimensionAdjustment);
    return PhpType.pluralise(PhpType.createParametrizedType(raw, resType.getTypesWithParametrisedParts().toArray(String[]::new)),
                             pluralizeDimension);
  }

  private static boolean containsSerializedCallableParameters(List<String> parts) {
    String prefix = "#" + PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR;
    return ContainerUtil.exists(parts, p -> StringUtil.startsWith(p, prefix));
  }

  @NotNull
  private static List<String> substituteCallableParameters(List<String> parts, Map<String, String> mapping, int pluralizeDimensionAdjustment) {
    return ContainerUtil.map(parts, part -> {
      // A part that begins with the separator prefix carries a parameter name, which is
      // re-attached after substitution. Other parts keep only their joined types.
      boolean hasName = StringUtil.startsWith(part, "#" + PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR);
      Pair<String, PhpType> parsed = PhpExpressionImpl.getTypeFromSerializedClosureParameter(part);
      PhpType substituted = substituteTypesWithMapping(parsed.getSecond(), mapping, pluralizeDimensionAdjustment);
      String serialized = StringUtil.join(substituted.getTypesWithParametrisedParts(), PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR);
      return hasName ? PhpExpressionImpl.serializeAdvancedClosureParameter(parsed.getFirst(), serialized) : serialized;
    });
  }

  @NotNull
  public static Collection<String> getTemplates(PhpNamedElement function) {
    // Templates are read from the element's own doc comment. A class member with none falls back
    // to its containing class's templates; other elements simply return the empty list.
    Collection<String> templates = getTemplates(function.getDocComment());
    if (templates.isEmpty() && function instanceof PhpClassMember) {
      PhpClass containingClass = ((PhpClassMember)function).getContainingClass();
      if (containingClass != null) {
        return getTemplates(containingClass.getDocComment());
      }
    }
    return templates;
  }

  private static Stream<? extends PhpNamedElement> unwrapClassReference(PhpIndex index, String classRef) {
    // The class part of a method signature lies between its two-character key and the last dot.
    return index.getBySignature(classRef.substring(2, classRef.lastIndexOf('.'))).stream();
  }

  private static boolean isPolymorphicMethod(PhpNamedElement e) {
    if (e instanceof Method) {
      // A method counts as polymorphic when any type in its doc comment carries the
      // polymorphic-class key.
      if (ContainerUtil.exists(e.getDocType().getTypes(), PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static Stream<Pair<String, List<String>>> decodeExtendedClassesAndSubsittutedTemplates(PhpIndex index,
                                                                                                 PhpNamedElement e,
                                                                                                 Collection<String> visited,
                                                                                                 int depth) {
    // Each type of the element is decoded on its own, sharing the visited set so references that
    // loop back stop.
    return e.getType().getTypes().stream()
      .flatMap(s -> decodeExtendedClassesAndSubstitutedTemplates(index, s, visited, depth));
  }

  @NotNull
  private static StreamEx<Pair<String, List<String>>> substituteConstructorArgumentSignatures(PhpIndex index,
                                                                                              String classFQN,
                                                                                              List<String> argumentsSignatures) {

    // Every class indexed under the FQN is tried, so duplicate declarations each contribute their
    // own result.
    return StreamEx.of(index.getAnyByFQN(classFQN))
      .flatMap(c -> substituteConstructorArgumentSignatures(c, argumentsSignatures));
  }

  private static StreamEx<Pair<String, List<String>>> substituteConstructorArgumentSignatures(PhpClass clazz, List<String> argumentsSignatures) {
    // A class without a constructor cannot bind templates from call arguments. The constructor may
    // be inherited, so templates are read from the class that declares it.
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
    // The mixins collection doubles as a visited set keyed by class FQN, so a class already
    // processed, or named in it as a mixin, yields nothing.
    if (containingClass == null) return StreamEx.empty();
    String fqn = clazz.getFQN();
    if (!mixins.add(fqn)) return StreamEx.empty();
    List<String> currentClassTemplates = getTemplates(containingClass.getDocComment());
    // 1. substitute class's constructor call signature arguments
    final Pair<String, List<String>> substitutedClassTemplates =
      substituteConstructorArgumentSignatures(argumentsSignatures, fqn, currentClassTemplates, types);
    StreamEx<Pair<String, List<String>>> res = StreamEx.empty();
    if (substitutedClassTemplates != null) res = res.append(substitutedClassTemplates);

    // 2. substitute constructors in all classes extended from the original class
    PhpIndex index = PhpIndex.getInstance(clazz.getProject());
    final Stream<Pair<String, List<String>>> substitutedTemplatesFromExtendedClasses = getExtendedClassesAndSubstitutedTemplates(clazz).stream()
      .flatMap(c -> StreamEx.of(c).append(expandExtendedTemplates(index, c, new HashSet<>()))) // resolve again transitive substitutions
      .map(p -> substituteConstructorArgumentSignatures(argumentsSignatures, p.getFirst(),
                                                        updateWithTemplates(unsign(p.getSecond()), currentClassTemplates), types))
      .filter(Objects::nonNull);
    res = res.append(substitutedTemplatesFromExtendedClasses);
    return res;
  }

  private static List<String> unsign(List<String> templates) {
    return ContainerUtil.map(templates, s -> {
      return PhpGenericsExtendedTypeProvider.KEY.signed(s) ? PhpGenericsExtendedTypeProvider.unsign(s) : s;
    });
  }

  private static List<String> updateWithTemplates(List<String> templateCandidates, List<String> currentClassTemplates) {
    // Example: with current templates [T], the candidate "\T" becomes "T", while "\Foo" stays as
    // written.
    return ContainerUtil.map(templateCandidates, t -> t.startsWith("\\") && currentClassTemplates.contains(t.substring(1)) ? t.substring(1) : t);
  }

  @Nullable
  private static Pair<String, List<String>> substituteConstructorArgumentSignatures(List<String> argumentsSignatures,
                                                                                    String fqn,
                                                                                    List<String> templates,
                                                                                    List<PhpType> types) {
    // Returns null when no parameter refers to a template, or when every template position stays
    // empty because the call passed too few arguments.
    Map<Integer, PhpConstructorCallArgumentDescriptor> indices = getParametersToTemplateIndices(templates, types);
    List<String> substitutedTemplates = substituteTemplatesFromArguments(indices, argumentsSignatures);
    return !substitutedTemplates.isEmpty() && !ContainerUtil.all(substitutedTemplates, s -> StringUtil.isEmpty(s)) ?
           Pair.create(fqn, substitutedTemplates) :
           null;
  }

  private static List<String> substituteTemplatesFromArguments(Map<Integer, PhpConstructorCallArgumentDescriptor> indices, List<String> signatures) {
    if (indices.isEmpty()) return Collections.emptyList();
    // The list is sized by the highest template index used, and unfilled positions stay "". With
    // {argument 0 → template 1, dimension 0} and arguments ["\Foo"], the result is ["", "\Foo"].
    int templatesCount = indices.values().stream().map(t -> t.myTemplateIndex).max(Integer::compare).orElse(0) + 1;
    var res = IntStream.range(0, templatesCount)
      .mapToObj(s -> "")
      .collect(Collectors.toCollection(ArrayList::new));
    for (Integer argumentIndex : indices.keySet()) {
      PhpConstructorCallArgumentDescriptor descriptor = indices.get(argumentIndex);
      // Arguments missing from the call leave their template position as "".
      if (argumentIndex < signatures.size()) {
        res.set(descriptor.myTemplateIndex, unpluralize(signatures.get(argumentIndex), descriptor.myPluralDimension));
      }
    }
    return res;
  }

  private static String unpluralize(String s, int dimension) {
    // The type is reduced to its element type once per dimension, and the first remaining type is
    // kept, or "" if none. With dimension 1, an argument of \Foo[] gives \Foo.
    PhpType argumentType = PhpType.from(s);
    for (int i = 0; i < dimension; i++) {
      argumentType = argumentType.elementType();
    }
    return ContainerUtil.getFirstItem(argumentType.getTypes(), "");
  }

  private static String completeArgumentSignature(PhpIndex index, List<String> signatures) {
    // The first argument signature that completes to any global type supplies the argument; ""
    // marks an argument that could not be resolved.
    return
      signatures.stream()
        .flatMap(s -> completeSignature(index, s).stream())
        .findFirst().orElse("");
  }

  @NotNull
  private static Collection<String> completeSignature(PhpIndex index, String s) {
    if (StringUtil.isEmpty(s)) {
      return Collections.emptyList();
    }
    return new PhpType()
      .add(s)
      .global(((PhpIndexImpl)index).getProject())
      .getTypes();
  }

  @NotNull
  private static List<PhpType> getParamTagTypes(Method constructor) {
    // The position of each type in the list is later used as the call argument index. With a doc
    // comment on the constructor, its @param tags are used in tag order. Without one, the @param
    // tags of promoted-field parameters' own doc comments are used instead.
    PhpDocComment comment = constructor.getDocComment();
    if (comment != null) {
      return ContainerUtil.map(PhpGenericsTemplateIndex.getParamTags(comment),
                               t -> t.getDocType());
    }
    else {
      return StreamEx.of(constructor.getParameters())
        .filter(p -> p.isPromotedField())
        .map(p -> p.getDocComment())
        .filter(Objects::nonNull)
        .map(fieldComment -> fieldComment.getParamTags())
        .flatMap(Collection::stream)
        .map(PhpTypedElement::getDocType)
        .toList();
    }
  }

  @NotNull
  private static Map<Integer, PhpConstructorCallArgumentDescriptor> getParametersToTemplateIndices(List<String> templates,
                                                                                                   List<PhpType> types) {

    // Parameter positions whose type mentions no template are dropped, so the map may have gaps.
    return StreamEx.of(IntStream.range(0, types.size()).boxed())
      .mapToEntry(
        java.util.function.Function.identity(),
        i -> findTemplateIndexInConstructorCall(templates, types.get(i)))
      .nonNullValues()
      .toMap();
  }

  private static PhpConstructorCallArgumentDescriptor findTemplateIndexInConstructorCall(List<String> templates, PhpType paramTagType) {
    // The first type whose normalized name is one of the templates decides the template index,
    // together with that type's own plural dimension.
    for (String t : paramTagType.getTypesWithParametrisedParts()) {
      int i = templates.indexOf(normalize(t));
      if (i >= 0) {
        return new PhpConstructorCallArgumentDescriptor(i, PhpType.getPluralDimension(t));
      }
    }
    return null;
  }

  private static Stream<Pair<String, List<String>>> expandExtendedTemplates(PhpIndex index, Pair<String,List<String>> decoded, Collection<PhpClass> visited) {
    // The visited set of classes stops cycles in the class hierarchy, and every class indexed
    // under the decoded FQN is expanded.
    return index.getAnyByFQN(decoded.first).stream()
      .filter(visited::add)
      .flatMap(c -> expandExtendedTemplates(index, c, decoded, visited));
  }

  private static Stream<Pair<String, List<String>>> expandExtendedTemplates(PhpIndex index, PhpClass phpClass, Pair<String,List<String>> decoded, Collection<PhpClass> visited) {
    // Each ancestor that receives all templates unchanged gets the same arguments, and is expanded
    // again in turn, so chains of pass-through inheritance all receive the original arguments;
    // duplicate pairs are dropped.
    return StreamEx.of(extendedClassesWithFallthroughTemplates(phpClass))
      .map(extended -> Pair.create(extended, decoded.second))
      .flatMap(d -> StreamEx.of(d).append(expandExtendedTemplates(index, d, visited)))
      .distinct();
  }

  private static Stream<String> extendedClassesWithFallthroughTemplates(PhpClass c) {
    // An ancestor entry counts only when it has as many arguments as the class has templates and
    // every argument is one of those templates; order is not checked. A class with template T that
    // extends A of T therefore hands its own arguments to A.
    List<String> templates = ContainerUtil.map(PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(c.getDocComment()),
                                               t -> PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(t)));
    if (templates.isEmpty()) {
      return Stream.empty();
    }
    return PhpGenericsBaseExtendedWithGenericTypeProvider.getExtendedClassesAndSubstitutedTemplates(c).stream()
      .filter(decoded -> {
        if (templates.size() == decoded.second.size()) {
          return new HashSet<>(templates).containsAll(decoded.second);
        }
        return false;
      }).map(decoded -> decoded.getFirst());
  }

  @NotNull
  private static Collection<String> substituteTemplateType(Map<String, Set<List<String>>> classesToExtendedTemplates,
                                                           @Nullable TemplateInfo info) {
    // One substituted string is produced per argument list recorded for the member's class; a null
    // info or a class absent from the map yields an empty list.
    if (info != null && classesToExtendedTemplates.containsKey(info.myContainingClassFQN)) {
      return ContainerUtil
        .mapNotNull(classesToExtendedTemplates.get(info.myContainingClassFQN), extendedTemplates -> substituteTemplateType(info, extendedTemplates));
    }
    return Collections.emptyList();
  }

  @Nullable
  protected static String substituteTemplateType(@NotNull TemplateInfo info, List<String> extendedTemplates) {
    // Each "$i" in the template is replaced with the i-th extended template.
    // A single \IteratorAggregate argument replaces "$1".
    String template = info.myTemplate;
    if (template != null) {
      if (extendedTemplates.size() == 1 && info.myContainingClassFQN.equals("\\IteratorAggregate")) {
        template = StringUtil.replace(template, "$1", extendedTemplates.get(0));
      }
      else {
        // For example, a stored template "$1[]" with arguments [\K, \V] becomes "\V[]".
        for (int i = 0; i < extendedTemplates.size(); i++) {
          template = StringUtil.replace(template, "$" + i, extendedTemplates.get(i));
        }
      }
      return template;
    }
    return null;
  }

  @NotNull
  protected Collection<TemplateInfo> getSubstitutedTemplateInfo(T m, boolean global) {
    // A null result, such as for a member already visited, is turned into an empty list.
    return ObjectUtils.notNull(getSubstitutedTemplateInfo(m, new HashSet<>(), global), Collections.emptyList());
  }

  protected abstract PhpClass getContainingClass(T element);

  @Nullable
  protected Collection<TemplateInfo> getSubstitutedTemplateInfo(T m, Collection<T> visited, boolean global) {
    // The global flag is not used here; it is passed through only for overrides.
    return doGetSubstitutedTemplateInfo(m, visited);
  }

  @Nullable
  protected List<TemplateInfo> doGetSubstitutedTemplateInfo(T m, Collection<T> visited) {
    // The visited set makes a member that is reached twice yield null instead of being processed
    // again.
    if (!visited.add(m)) return null;
    PhpClass containingClass = getContainingClass(m);
    if (containingClass == null) return null;
    return getSubstitutedTemplateInfo(m, containingClass.getDocComment(), containingClass.getFQN());
  }

  @NotNull
  protected List<TemplateInfo> getSubstitutedTemplateInfo(T m, PhpDocComment docComment, @Nullable String containingClassFQN) {
    if (containingClassFQN == null) return Collections.emptyList();

    // A null doc comment gives no templates, and then no declared type can produce a TemplateInfo.
    final List<String> templates = getTemplates(docComment);

    return getDeclaredTypes(m)
      .stream()
      .map(t -> getTemplateInfoFromType(containingClassFQN, templates, t))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @Nullable
  private static TemplateInfo getTemplateInfoFromType(@NotNull @NlsSafe String classFQN, List<String> templates, String s) {
    // Each template is looked for both under its plain name and under its FQN form, signed as a
    // generics template, and replaced by its index. Example: with templates [TKey, TValue], a
    // declared type containing signed TValue becomes the same text with "$1" in its place. Types
    // that mention no template give null.
    if (s == null) return null;
    boolean res = false;
    for (int i = 0; i < templates.size(); i++) {
      String oldS = s;
      s = StringUtil.replace(s, PhpGenericsExtendedTypeProvider.KEY.sign(templates.get(i)), "$" + i);
      s = StringUtil.replace(s, PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(templates.get(i))), "$" + i);
      if (!oldS.equals(s)) {
        res = true;
      }
    }
    if (res) {
      return new TemplateInfo(classFQN, s);
    }
    return null;
  }

  protected abstract Collection<String> getDeclaredTypes(T element);

  protected static List<String> getTemplates(@Nullable PhpDocComment comment) {
    if (comment == null) return Collections.emptyList();
    // A LinkedHashSet keeps tag order, which defines each template's index, while dropping
    // repeated names; tags without a value are skipped.
    final LinkedHashSet<String> res = new LinkedHashSet<>();

    PhpDocUtil.processTagElementsByNames(comment, tag -> ContainerUtil.addIfNotNull(res, ((PhpDocTagImpl)tag).getCustomTagValue()), getTemplateNames());

    return new ArrayList<>(res);
  }

  public static String[] getTemplateNames() {
    // '@template', '@template-covariant' and '@template-contravariant' are treated equally,
    // each with every doc prefix provider's prefix and with '@'.
    return StreamEx.of("template", "template-covariant", "template-contravariant")
      .flatMap(s -> providers().map(e -> e.getPrefix() + s).append("@" + s))
      .toArray(ArrayUtil.EMPTY_STRING_ARRAY);
  }

  /**
   * Resolves template substitution for the given function parameter in a specific call context.
   * The method scans the receiver type for generic instantiations of the parameter's containing class
   * and fetches mapping of template parameter names to concrete type arguments.
   *
   * @param parameter the function parameter to resolve templates for
   * @param receiverType the type of the object on which the method is called or the class in which function is declared
   * @param project the current project context
   * @return a map (TemplateName -> ConcreteType), or an empty map if no templates found or context is invalid
   */
  public static @NotNull Map<String, String> resolveParameterTemplateMapping(@NotNull Parameter parameter,
                                                                            @NotNull PhpType receiverType,
                                                                            @NotNull Project project) {
    Map<String, String> mapping = new LinkedHashMap<>();
    if (receiverType.isEmpty()) {
      return mapping;
    }
    @Nullable Function function =
      PhpPsiUtil.getParentOfClass(parameter, true, Function.class);
    // Only methods have a containing class to read templates from, so a parameter of a plain
    // function yields an empty mapping.
    PhpClass containingClass = function instanceof Method method ? method.getContainingClass() : null;
    if (containingClass == null) {
      return mapping;
    }

    List<String> templateNames = getTemplates(containingClass.getDocComment());
    if (templateNames.isEmpty()) {
      return mapping;
    }

    PhpIndex index = PhpIndex.getInstance(project);
    String classFqn = containingClass.getFQN();
    // Each receiver type is decoded on its own at depth 0, and only argument lists recorded for
    // the parameter's own class are used.
    for (String signature : receiverType.getTypesWithParametrisedParts()) {
      Map<String, Set<List<String>>> instantiations =
        getExtendedClassesToSubstitutedTemplates(index, signature, 0);
      Set<List<String>> argsLists = instantiations.get(classFqn);
      if (argsLists == null) {
        continue;
      }
      for (List<String> args : argsLists) {
        applyTemplateArguments(mapping, templateNames, args, project);
        // Lookup stops early once every template has a value. Earlier lists win, because
        // applyTemplateArguments never overwrites a name already mapped.
        if (mapping.size() == templateNames.size()) {
          return mapping;
        }
      }
    }

    return mapping;
  }

  private static StreamEx<PhpDocPrefixProvider> providers() {
    // Collects the registered doc prefix providers, whose prefixes are combined with the template
    // tag names.
    return StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList().stream());
  }

  private static String normalize(@NotNull String s) {
    // Plural dimensions are removed and keys are stripped repeatedly; a generics-template key also
    // loses one trailing character. A class-string type with a template argument becomes that
    // template, and trailing dots are dropped. A signed T[] therefore normalizes to T.
    s = PhpType.unpluralize(PhpLangUtil.toPresentableFQN(s), PhpType.getPluralDimension(s));
    while (s.startsWith("#")) {
      if (PhpGenericsExtendedTypeProvider.KEY.signed(s)) {
        s = s.substring(2, s.length() - 1);
      }
      else {
        s = s.substring(2);
      }
    }
    if (s.startsWith("class-string") && PhpType.hasParameterizedPart(s)) {
      List<String> parts = PhpType.getParametrizedParts(s);
      String template = ContainerUtil.find(parts, p -> PhpGenericsExtendedTypeProvider.KEY.signed(p));
      if (template != null) {
        s = template.substring(2);
      }
    }
    s = PhpLangUtil.toPresentableFQN(s);
    return StringUtil.trimTrailing(s, '.');
  }

  @NotNull
  private static Collection<Pair<String, List<String>>> getExtendedClassesAndSubstitutedTemplates(PhpClass e) {
    // The result is cached per class and dropped on any PSI modification. The hierarchy walk stops
    // at the first class that has any extends, use, mixin or getIterator entry, so templates of
    // further ancestors are reached only through expansion elsewhere.
    return CachedValuesManager.getCachedValue(e, () -> {
      Collection<Pair<String, List<String>>> res = new ArrayList<>();
      PhpClassHierarchyUtils.processSuperWithoutMixins(e, true, false, c -> {
        Collection<Pair<String, List<String>>> templates = doGetExtendedClassesAndSubstitutedTemplates(c);
        if (!templates.isEmpty()) {
          // substitute constructors/functions for mixins
          Collection<Pair<String, List<String>>> mixinTemplates = doProcessStreamOfPhpDocTagToGetExtendedClasses(c, mixinClassesTags(c));
          // Mixin targets are placed in the visited set passed to substituteArgumentSignature, so
          // their constructors are not used to substitute templates. The mixin entry itself is
          // still added below.
          Set<String> mixins = new HashSet<>();
          for (var template : mixinTemplates) {
            mixins.add(template.first);
          }
          for (var template : templates) {
            for (PhpClass extendedClass : PhpIndex.getInstance(c.getProject()).getAnyByFQN(template.first)) {
              // The extended class's own templates act as the constructor parameter types, so the
              // entry's arguments are bound position by position to that class's templates, and
              // then passed on through its ancestors.
              var templatesTypes = ContainerUtil.map(
                PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(extendedClass), t -> PhpType.from(
                  PhpGenericsExtendedTypeProvider.KEY.sign(t)));
              res.addAll(PhpGenericsBaseExtendedWithGenericTypeProvider.substituteArgumentSignature(extendedClass,
                                                                                                    extendedClass,
                                                                                                    template.second,
                                                                                                    templatesTypes,
                                                                                                    mixins).toList());
            }
            res.add(template);
          }
          return false;
        }
        return true;
      });
      return CachedValueProvider.Result.create(res, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  private static void applyTemplateArguments(@NotNull Map<String, String> mapping,
                                             @NotNull List<String> templateNames,
                                             @NotNull List<String> arguments,
                                             @NotNull Project project) {
    // Templates and arguments are paired by position up to the shorter list. An argument that
    // normalizes to null leaves its template unmapped, and a template that already has a value
    // keeps it.
    int limit = Math.min(templateNames.size(), arguments.size());
    for (int i = 0; i < limit; i++) {
      String normalized = normalizeTemplateArgument(arguments.get(i), project);
      if (normalized != null && !mapping.containsKey(templateNames.get(i))) {
        mapping.put(templateNames.get(i), normalized);
      }
    }
  }

  private static @Nullable String normalizeTemplateArgument(@NotNull String argument, @NotNull Project project) {
    // An empty argument marks an unresolved constructor argument and binds nothing.
    if (argument.isEmpty()) {
      return null;
    }

    // Resolve the argument to global types first.
    PhpType type = PhpType.from(argument).global(project);
    // The first global candidate that is no longer a template after sanitizing is used, with all
    // plural dimensions removed. If every candidate is still a template, the raw argument is tried
    // the same way, and null results when it too is a template.
    for (String candidate : type.getTypesWithParametrisedParts()) {
      String sanitized = sanitizeTemplateCarrier(candidate);
      if (!PhpGenericsExtendedTypeProvider.KEY.signed(sanitized)) {
        return PhpType.unpluralize(sanitized);
      }
    }

    String sanitizedArgument = sanitizeTemplateCarrier(argument);
    if (!PhpGenericsExtendedTypeProvider.KEY.signed(sanitizedArgument)) {
      return PhpType.unpluralize(sanitizedArgument);
    }
    return null;
  }

  private static @NotNull String sanitizeTemplateCarrier(@NotNull String type) {
    // Strip leading "#-" prefixes, up to the following "∆" marker when there is one.
    String sanitized = type;
    while (sanitized.startsWith("#-")) {
      int markerIndex = sanitized.indexOf("\u2206");
      // A marker at the last position would leave nothing after it, so in that case, or without a
      // marker, only the two leading characters are removed.
      if (markerIndex > 0 && markerIndex < sanitized.length() - 1) {
        sanitized = sanitized.substring(markerIndex + 1);
      }
      else {
        sanitized = sanitized.substring(2);
      }
    }
    return sanitized;
  }

  @NotNull
  private static Collection<Pair<String, List<String>>> doGetExtendedClassesAndSubstitutedTemplates(PhpClass e) {
    // Instantiation entries come from the class's extends tags, the tags on its use statements and
    // its mixin tags, plus the return tags of its own getIterator method.
    return doProcessStreamOfPhpDocTagToGetExtendedClasses(
      e,
      extendedClasses(e)
        .append(usedClassesTags(e))
        .append(mixinClassesTags(e))
    );
  }

  @NotNull
  private static Collection<Pair<String, List<String>>> doProcessStreamOfPhpDocTagToGetExtendedClasses(PhpClass e, Stream<? extends PhpDocTag> stream) {
    return StreamEx.of(stream)
      .map(t -> ((PhpDocTagImpl)t).getCustomTagValue())
      .filter(Objects::nonNull)
      .append(encodedTemplateFromImplementedIteratorMethods(e))
      .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::decodeExtendedClassAndTemplate).toList();
  }

  private static Stream<String> encodedTemplateFromImplementedIteratorMethods(PhpClass c) {
    // Only a getIterator declared in this class itself is read; its return tags are encoded like
    // template tags and recorded as an IteratorAggregate instantiation.
    Method getIteratorMethod = c.findOwnMethodByName("getIterator");
    if (getIteratorMethod instanceof FunctionImpl) {
      return ((FunctionImpl)getIteratorMethod).returnTags()
        .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::encodeTemplateParts)
        .map(PhpGenericsBaseExtendedWithGenericTypeProvider::substituteExtendingClassWithIteratorAggregate)
        .filter(Objects::nonNull);
    }
    return Stream.empty();
  }

  private static String substituteExtendingClassWithIteratorAggregate(@Nullable String encoded) {
    if (encoded == null) return null;
    // Everything from the first "|" onward is kept, and the class name before it is replaced with
    // \IteratorAggregate.
    return "\\IteratorAggregate" + encoded.substring(encoded.indexOf('|'));
  }

  @NotNull
  private static StreamEx<PhpDocTag> extendedClasses(PhpClass e) {
    PhpDocComment docComment = e.getDocComment();
    if (docComment == null) return StreamEx.empty();
    // Every tag name registered for extends is searched in the class doc comment; a class without
    // a doc comment has none.
    return StreamEx.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getExtendedNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(PhpClass e) {
    // Doc comments attached to the class's use statements are searched for the registered use tag
    // names.
    return PsiTreeUtil.getStubChildrenOfTypeAsList(e, PhpUseList.class)
      .stream()
      .map(PhpPsiUtil::getDocCommentFor)
      .flatMap(PhpGenericsBaseExtendedWithGenericTypeProvider::usedClassesTags);
  }

  protected static Stream<? extends PhpDocTag> mixinClassesTags(PhpClass e) {
    PhpDocComment docComment = e.getDocComment();
    if (docComment == null) return StreamEx.empty();
    // Mixin tags are read from the class doc comment by every registered mixin tag name; a class
    // without a doc comment has none.
    return StreamEx.of(PhpGenericsTemplatesCustomDocTagValueStubProvider.getMixinNames())
      .flatMap(name -> Arrays.stream(docComment.getTagElementsByName(name)));
  }

  protected static Stream<? extends PhpDocTag> usedClassesTags(@Nullable PhpDocComment comment) {
    if (comment == null) return Stream.empty();
    return Arrays
      .stream(PhpGenericsTemplatesCustomDocTagValueStubProvider.getUsedNames())
      .flatMap(name -> Arrays.stream(comment.getTagElementsByName(name)));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // A parametrised signature is retried without its parameters, which reaches this same override
    // a second time with a plain signature. Plain signatures return null, so other providers
    // handle them.
    if (PhpType.hasParameterizedPart(expression)) {
      return getBySignature(PhpType.removeParametrisedType(expression), visited, depth, project);
    }
    return null;
  }

  @Override
  public boolean interceptsNativeSignature() {
    return true;
  }

  @Nullable
  @Override
  public PhpType getType(PsiElement element) {
    // Types are produced only through complete() from signatures, so nothing is derived directly
    // from a PSI element.
    return null;
  }
}
