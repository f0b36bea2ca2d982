/*
 * Serves a project's PHP index queries: it finds classes, interfaces, traits, functions,
 * constants, variables, namespaces and use aliases through stub and file-based indexes, and turns
 * type signatures (strings that start with '#' followed by a one-character key) into elements and
 * into complete types. completeType keeps replacing signature entries with what they resolve to. A
 * signature is resolved either by the type providers registered for its key or by getBySignature,
 * which dispatches on the same key to constant, parameter, function, class, parent or member
 * lookup and can call back into completeType. Per-project PhpCaches maps memoize signature
 * results, completed types and lookups by name and by FQN. A recursion guard, visited sets and a
 * depth limit taken from advanced settings bound that mutual recursion. When alternative resolve
 * is enabled, FQN lookups read likely source files instead of the indexes.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpIteratedAccessTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpKeyTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpOverriddenTraitMethodTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpReturnTypeContractTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider2;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider3;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderProxyTP;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericConstructorTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsArrayAccessExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpTypeProviderEx;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpYieldGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.prophecy.ProphecyInheritanceMethodTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.prophecy.ProphecyProphesizeTypeProvider;
import com.jetbrains.php.lang.psi.stubs.PhpAvailableInLanguageLevelRangeElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPathInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitFqnIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitUsageIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnitCoversIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableNameIndex;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.util.PhpStringUtil;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIndexImpl extends PhpIndex {

  private static final Logger LOG = Logger.getInstance(PhpIndex.class);

  /**
   * Read on every call, so a changed advanced setting applies to the next lookup. getBySignature
   * checks it against twice the number of '#' in a signature, and getBySignatureInternal checks it
   * against the recursion depth.
   */
  private static int getMaxDepth() {
    return AdvancedSettings.getInt("php.max.chain.resolve.depth");
  }

  private final Project project;
  /**
   * Static and keyed by signature string: if completion of a signature re-enters itself on the
   * same thread, doPreventingRecursion returns null instead of recursing, and doCompleteType
   * treats that null like an empty provider result.
   */
  private static final RecursionGuard<Object> RECURSION_GUARD = RecursionManager.createGuard("php.index");

  /**
   * Maps a class FQN to a member-signature template; getTypeMethods replaces '*' with a concrete
   * class FQN. For a class \Foo implementing \ArrayAccess the template becomes
   * "#M#C\Foo.offsetGet".
   */
  public static final Map<String, String> ARRAY_VALUE_PROVIDERS = new HashMap<>();
  public static final Map<String, String> ITERATOR_VALUE_PROVIDERS;
  public static final Map<String, String> ARRAY_KEY_PROVIDERS;

  static {
    ARRAY_VALUE_PROVIDERS.put("\\ArrayAccess", "#M#C*.offsetGet");
    // A LinkedHashMap keeps insertion order, and getTypeMethods tries entries in that order: when
    // a class matches several keys, the \Iterator entry wins over \Traversable and
    // \IteratorAggregate.
    ITERATOR_VALUE_PROVIDERS = new LinkedHashMap<>();
    ITERATOR_VALUE_PROVIDERS.put("\\Iterator", "#M#C*.current");
    ITERATOR_VALUE_PROVIDERS.put("\\Traversable", "#M#C*.__iterator");
    // Signed with the PhpIteratedAccessTP key, so completing this entry goes through that provider
    // instead of using the getIterator return type as the value type directly.
    ITERATOR_VALUE_PROVIDERS.put("\\IteratorAggregate", PhpIteratedAccessTP.TYPE_KEY.sign("#M#C*.getIterator"));
    // Also ordered, so a class that is both an \Iterator and an \IteratorAggregate gets its key
    // type from the \Iterator entry first.
    ARRAY_KEY_PROVIDERS = new LinkedHashMap<>();
    ARRAY_KEY_PROVIDERS.put("\\Iterator", "#M#C*.key");
    ARRAY_KEY_PROVIDERS.put("\\IteratorAggregate", "#Y#M#C*.getIterator");
  }

  /**
   * Short form that does not let global-namespace elements through (allowGlobal false).
   */
  @NotNull
  @Override
  public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName) {
    return filterByNamespace(elements, namespaceName, false);
  }

  /**
   * Returns the input collection itself when it is empty or no namespace is given. Otherwise it
   * returns a new HashSet of the elements accepted by PhpCompletionUtil.hasNamespace, so input
   * order is lost and elements equal by equals collapse into one.
   */
  @Override
  @NotNull
  public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements,
                                                                     @Nullable String namespaceName,
                                                                     boolean allowGlobal) {
    if (elements.isEmpty() || StringUtil.isEmpty(namespaceName)) {
      return elements;
    }
    return StreamEx.of(elements).filter(e -> PhpCompletionUtil.hasNamespace(namespaceName, allowGlobal, e)).toCollection(HashSet::new);
  }

  /**
   * The project is fixed for the instance. Every index query here runs against it, even in
   * overloads that also take a project argument.
   */
  PhpIndexImpl(Project project) {
    super();
    this.project = project;
  }

  /**
   * Entry point with depth 0 and no custom producer, so completed signatures are read from and
   * written to TYPE_COMPLETION_CACHE.
   */
  @NotNull
  @Override
  public PhpType completeType(@NotNull Project p, @NotNull PhpType type, @Nullable Set<String> visited) {
    return completeType(p, type, visited, 0, null);
  }

  /**
   * Same as the short form, but each signature is first offered to incompleteTypeCustomProducer.
   * While a producer is given, provider results are not cached and cached completions are not
   * read.
   */
  @NotNull
  public PhpType completeType(@NotNull Project p,
                              @NotNull PhpType type,
                              @Nullable Set<String> visited,
                              @Nullable Function<String, PhpType> incompleteTypeCustomProducer) {
    return completeType(p, type, visited, 0, incompleteTypeCustomProducer);
  }

  /**
   * Repeats passes while the type is incomplete. Each pass builds a new PhpType: it copies plain
   * names and replaces each '#' signature with its completion, and that result is the input of the
   * next pass, because completions can themselves contain signatures. The visited set is shared by
   * all passes and nested lookups, so a signature met again is counted as incomplete instead of
   * being expanded again.
   */
  @ApiStatus.Internal
  @NotNull
  public PhpType completeType(@NotNull Project p,
                              @NotNull PhpType type,
                              @Nullable Set<String> visited,
                              int depth,
                              @Nullable
                              final Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer) {
    PhpType completeType;
    // process type until all signature entries are resolved
    boolean hasIncomplete = false;
    int incompleteTypesCount = 0;
    while (!type.isComplete()) {
      completeType = new PhpType();
      for (String typeName : type.getTypesWithParametrisedParts()) {
        ProgressIndicatorProvider.checkCanceled();
        final String typeNameSaved = typeName;
        long t = System.currentTimeMillis();
        // Only strings longer than one character that start with '#' are signatures. A lone "#" is
        // copied like a plain type name.
        if (typeName.length() > 1 && typeName.charAt(0) == '#') {
          // Created lazily, so a caller passing null gets one fresh set, which is then shared with
          // doCompleteType and every nested lookup of this call.
          if (visited == null) {
            visited = new HashSet<>();
          }
          if (visited.add(typeName)) {
            // The entry has already been added to visited, so a dropped alternative stays dropped
            // in later passes too.
            if (isUnresolvedFunctionAlternative(type, typeName) || isBoundGenericCallAlternative(p, type, typeName)) continue;
            // A non-null answer from the custom producer replaces provider and cache completion
            // for this signature.
            if (!doAddCustomIncompleteType(incompleteTypeCustomProducer, completeType, typeName)) {
              // A null result means a type provider has already supplied the final completion. The
              // continue then skips the timing and size checks below for this entry.
              typeName = doCompleteType(p, visited, depth, completeType, typeName, typeNameSaved, incompleteTypeCustomProducer);
              if (typeName == null) {
                continue;
              }
            }
          }
          else {
            incompleteTypesCount++;
            // A repeated signature counts toward the size limit even when it adds nothing, because
            // its key makes it omittable.
            if (!incompleteSignatureCanBeOmitted(typeName)) {
              if (!hasIncomplete) {
                completeType.add("?");
                hasIncomplete = true;
              }
            }
          }
        }
        else {
          completeType.add(typeName);
        }

        // Times each entry and warns above 500 ms, listing the visited signatures (an empty list
        // when no set was ever created).
        t = System.currentTimeMillis() - t;
        if (t > 500) {
          LOG.warn("Completing type '" + typeName + "' took " + t + "ms, visited:" + ObjectUtils.notNull(visited, ContainerUtil.emptyList()));
        }

        // Once completed entries plus repeated signatures exceed 15, the rest of this pass is
        // dropped. The outer loop still runs again if what was kept is incomplete.
        if (completeType.size() + incompleteTypesCount > 15) {
          break;
        }
      }
      type = completeType;
    }
    return type;
  }

  /**
   * An unqualified call's signature names the function of its namespace and the global one PHP falls back to
   * (FunctionReferenceImpl.getSignature), and so does what is typed from the call: of two signatures that differ only
   * there, the one whose function does not exist adds nothing where the other's does.
   */
  private boolean isUnresolvedFunctionAlternative(@NotNull PhpType type, @NotNull String typeName) {
    // Finds the last "#F\" and extends end over backslashes and identifier characters. This splits
    // the signature into prefix (through "#F"), fqn and suffix. Example: "#F\App\foo" gives prefix
    // "#F", fqn "\App\foo", suffix "" and name "\foo". A sibling "#F\foo" yields other "\foo". If
    // \foo exists and \App\foo does not, the first entry is the unresolved alternative.
    int at = typeName.lastIndexOf("#F\\"), end = at + 2;
    if (at < 0) return false;
    while (end < typeName.length() && (typeName.charAt(end) == '\\' || Character.isJavaIdentifierPart(typeName.charAt(end)))) end++;
    String prefix = typeName.substring(0, at + 2), fqn = typeName.substring(at + 2, end), suffix = typeName.substring(end);
    // The name keeps its leading backslash, so the case-insensitive suffix test matches whole last
    // segments only: "\Bfoo" does not end with "\foo".
    String name = fqn.substring(fqn.lastIndexOf('\\'));
    return ContainerUtil.exists(type.getTypesWithParametrisedParts(), t -> {
      String other = t.startsWith(prefix) && t.endsWith(suffix) && t.length() > prefix.length() + suffix.length()
                     ? t.substring(prefix.length(), t.length() - suffix.length()) : "";
      // The sibling's middle part must be a plain FQN (starting with a backslash and containing no
      // '#'), and it must differ from this one.
      return !other.equals(fqn) && other.startsWith("\\") && !other.contains("#") && StringUtil.endsWithIgnoreCase(other, name) &&
             !getFunctionsByFQN(other).isEmpty();
    }) && getFunctionsByFQN(fqn).isEmpty();
  }

  /**
   * A call to a function with templates is signed as the function (#M#C\Foo.make) and as its generic call
   * (PhpGenericTypeProvider: #ᢒ(#M#C\Foo.make)(\Bar), a receiver with its type arguments), which completes to the same
   * declared type with the templates bound: where that binds them, the first adds nothing (the unbound template's bound
   * beside the type it is bound to).
   */
  private static boolean isBoundGenericCallAlternative(@NotNull Project p, @NotNull PhpType type, @NotNull String typeName) {
    // Only function and method signatures qualify. A sibling counts when it is signed with the
    // generic provider's key and has '(' at index 2. Its first inner signature, with type
    // arguments removed, must equal typeName, and the sibling must resolve to a non-empty global
    // type.
    if (!PhpTypeSignatureKey.METHOD.isSigned(typeName) && !PhpTypeSignatureKey.FUNCTION.isSigned(typeName)) return false;
    return ContainerUtil.exists(type.getTypesWithParametrisedParts(), t -> {
      if (!PhpGenericTypeProvider.KEY.signed(t) || !t.startsWith("(", 2)) return false;
      String subject = ContainerUtil.getFirstItem(PhpParameterBasedTypeProvider.extractSignatures(t, 2));
      return subject != null && typeName.equals(PhpType.removeParametrisedType(subject)) && !PhpType.global(p, t).isEmpty();
    });
  }

  /**
   * Completes one signature into completeType. It returns null when a type provider's result
   * stands for the whole signature, otherwise the unpluralised name. The order is the completion
   * cache, then providers whose key equals the signature's second character, then element lookup
   * through getBySignature. Provider results that end the method early skip the cache write below,
   * so those signatures reach the providers again on every call.
   */
  @Nullable
  private String doCompleteType(@NotNull Project p,
                                @NotNull Set<String> visited,
                                int depth, PhpType completeType,
                                String typeName,
                                String typeNameSaved, @Nullable
                                final Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer) {
    PhpType cacheInfo = PhpCaches.getInstance(p).TYPE_COMPLETION_CACHE.get(typeName);
    // A cached entry is used only without a custom producer and only when non-empty. An empty
    // cached PhpType, which is what producer-driven calls can leave behind, therefore counts as a
    // miss.
    if (incompleteTypeCustomProducer == null && cacheInfo != null && !cacheInfo.isEmpty()) {
      completeType.add(cacheInfo);
    }
    else {
      cacheInfo = new PhpType();
      Collection<PhpTypeProvider4> providers = getTypeProviders();
      boolean typeWasAdded = false;
      for (PhpTypeProvider4 provider : providers) {
        if (provider.getKey() != typeName.charAt(1)) {
          continue;
        }
        String finalTypeName = typeName;
        // The finalTypeName copy is needed because typeName is reassigned later and lambdas
        // capture only effectively final locals.
        PhpType result = RECURSION_GUARD.doPreventingRecursion(typeName, true, () -> {
          // PhpTypeProviderEx providers get the current depth. Other providers get only the
          // signature and project.
          if (provider instanceof PhpTypeProviderEx) {
            return ((PhpTypeProviderEx)provider).complete(project, finalTypeName, depth);
          }
          return provider.complete(finalTypeName, project);
        });
        // An empty or null result, including null from a prevented recursion, moves on to the next
        // provider unless the provider declares empty results complete.
        if ((result == null || result.isEmpty()) && !provider.emptyResultIsComplete()) {
          continue;
        }
        completeType.add(result);
        if (incompleteTypeCustomProducer == null) {
          cacheInfo.add(result);
        }

        // Intercepting providers add their part and let later providers and the element lookup
        // contribute as well.
        if (provider.interceptsNativeSignature()) {
          continue;
        }
        final PhpType fResult = result;
        // For a non-intercepting provider, work goes on only when some intercepting provider
        // shares its key and this result is non-empty and ambiguous. Otherwise this result ends
        // the completion.
        if (ContainerUtil.exists(providers, e -> e.getKey() == finalTypeName.charAt(1) && e.interceptsNativeSignature()) &&
            fResult != null && !fResult.isEmpty() && fResult.isAmbiguous()) {
          // allow stream of extending type providers (with intersections)
          typeWasAdded = true;
        }
        else {
          return null;
        }
      }

      // Intercepting providers have extended an ambiguous result, so the element lookup is skipped
      // and the caller is told to move on.
      if (typeWasAdded) {
        return null;
      }

      // Strips array dimensions before looking up elements. The element types are pluralised back
      // to the same dimension c0 further down.
      int c0 = PhpType.getPluralDimension(typeName);
      typeName = PhpType.unpluralize(typeName, c0);
      Collection<? extends PhpNamedElement>
        targets = getInstance(p).getBySignature(typeName, new HashSet<>(visited), depth + 1);
      if (!targets.isEmpty()) {
        // Mockery types are added before the declared types of the targets, from the same target
        // set.
        tryAddMockeryType(depth, completeType, typeName, incompleteTypeCustomProducer, cacheInfo, targets, new HashSet<>(visited));
        for (PhpNamedElement element : targets) {
          PhpType outType = new PhpType();

          PhpType elementType = element.getType();
          for (String name : elementType.getTypesWithParametrisedParts()) {
            // Per declared type entry, the order is: the custom producer, then a polymorphic type
            // found through super-member documentation, then self and static forms rewritten to
            // the class of typeName.
            if (doAddCustomIncompleteType(incompleteTypeCustomProducer, outType, name)) continue;
            String superMemberPolymorphicType = findPolymorphicTypeInHierarchy(p, name, depth, new HashSet<>());
            if (superMemberPolymorphicType != null) {
              outType.add(resolveNamePolymorphicAware(project, typeName, superMemberPolymorphicType));
              continue;
            }
            name = resolveNamePolymorphicAware(project, typeName, name);
            outType.add(name);
          }
          outType = outType.pluralise(c0);

          if (PhpTypeSignatureKey.FUNCTION.isSigned(typeName) || PhpTypeSignatureKey.METHOD.isSigned(typeName)) {
            // A call to a function or method declared void evaluates to null in PHP, so void
            // becomes null in the completed type.
            outType = PhpTypeAnalyserVisitor.replaceVoidWithNull(outType);
          }
          else if (PhpTypeSignatureKey.FIELD.isSigned(typeName) && (elementType.isEmpty() || isNonPrivateFieldWithTypeOnlyFromDefaultValue(element))) {
            // field untyped, or typed only by its default value: widen with mixed
            outType = PhpType.or(outType, PhpType.MIXED);
          }
          if (incompleteTypeCustomProducer == null) {
            cacheInfo.add(outType);
          }
          completeType.add(outType);
        }
      }
      else {
        // No element found: one "?" is added, unless the signature is omittable or an unknown is
        // already present.
        if (!incompleteSignatureCanBeOmitted(typeName) && !completeType.hasUnknown()) {
          if (incompleteTypeCustomProducer == null) {
            cacheInfo.add("?");
          }
          completeType.add("?");
        }
      }

      // Stored under typeNameSaved, the name as it came in before unpluralising, which is the key
      // the lookup above reads.
      PhpCaches.getInstance(p).TYPE_COMPLETION_CACHE.put(typeNameSaved, cacheInfo);
    }
    return typeName;
  }

  /**
   * Works only on member signatures, using classRef, the text between the two-character key and
   * the last '.'. It adds the Mockery expectation interface when a target is a non-Mockery method
   * and the receiver resolves to that interface. It adds a mocked form of the receiver type when a
   * target is a Mockery method typed as an expectation or as a mock.
   */
  private void tryAddMockeryType(int depth,
                                 PhpType completeType,
                                 String typeName,
                                 @Nullable Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer,
                                 PhpType cacheInfo,
                                 Collection<? extends PhpNamedElement> targets,
                                 Set<String> visited) {
    int dot = typeName.lastIndexOf('.');
    // A '.' before index 2, or none at all, means there is no member part. For example "#C\Foo"
    // has no dot, so nothing is added.
    if (dot < 2) {
      return;
    }
    String classRef = typeName.substring(2, dot);
    PhpType res = new PhpType();
    // The receiver classes come from completing classRef one level deeper, with the caller's
    // copied visited set.
    if (ContainerUtil.exists(targets, e -> e instanceof Method && !PhpMockeryTypeInferenceUtil.isMockeryNamespace(e.getFQN())) &&
        ContainerUtil.exists(getClasses(classRef, visited, depth + 1), c -> isMockeryExpectationInterface(c))) {
      res.add(PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE);
    }
    if (ContainerUtil.exists(targets, e -> isMockeryMethodWithType(e, PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE))) {
      res.add(PhpMockeryTypeInferenceUtil.getMockedType(project, PhpType.from(classRef), "\\Mockery\\ExpectationInterface"));
    }
    if (ContainerUtil.exists(targets, e -> isMockeryMethodWithType(e, PhpMockeryTypeInferenceUtil.MOCKERY_MOCK))) {
      res.add(PhpMockeryTypeInferenceUtil.getMockedType(project, PhpType.from(classRef), "\\Mockery\\MockInterface"));
    }
    if (!res.isEmpty()) {
      if (incompleteTypeCustomProducer == null) {
        cacheInfo.add(res);
      }
      completeType.add(res);
    }
  }

  /**
   * Needs all three: a Method, declared in the Mockery namespace, whose type can be converted from
   * the given Mockery type.
   */
  private boolean isMockeryMethodWithType(PhpNamedElement e, PhpType type) {
    return e instanceof Method && PhpMockeryTypeInferenceUtil.isMockeryNamespace(e.getFQN()) &&
           type.isConvertibleFromGlobal(project, e.getType());
  }

  /**
   * A class qualifies only when its FQN is in the Mockery namespace and the expectation interface
   * type can be converted from it.
   */
  private boolean isMockeryExpectationInterface(PhpClass c) {
    return PhpMockeryTypeInferenceUtil.isMockeryNamespace(c.getFQN()) &&
           PhpMockeryTypeInferenceUtil.MOCKERY_EXPECTATION_INTERFACE.isConvertibleFromGlobal(project, PhpType.from(c.getFQN()));
  }

  /**
   * True only for FieldImpl fields that are neither private nor static, have a default value and
   * have no declared type. doCompleteType then adds mixed to the completion of such a field.
   */
  public static boolean isNonPrivateFieldWithTypeOnlyFromDefaultValue(PhpNamedElement field) {
    return field instanceof FieldImpl && !((FieldImpl)field).getModifier().isPrivate() && !((FieldImpl)field).getModifier().isStatic() &&
           ((FieldImpl)field).hasDefaultValue() && PhpVariableInferredTypeAnalyzerProcessor.isDeclaredTypeEmpty(field);
  }

  /**
   * Returns true only when a producer is present and gives a non-null type, which is then added. A
   * null answer falls back to normal completion.
   */
  private static boolean doAddCustomIncompleteType(@Nullable final Function<@NotNull String, @Nullable PhpType> incompleteTypeCustomProducer,
                                                   PhpType completeType,
                                                   String typeName) {
    if (incompleteTypeCustomProducer != null) {
      PhpType customIncompleteType = incompleteTypeCustomProducer.apply(typeName);
      if (customIncompleteType != null) {
        completeType.add(customIncompleteType);
        return true;
      }
    }
    return false;
  }

  /**
   * Searches breadth-first: names are polled from the head and appended at the tail. Each name
   * signed as DOC_OF_SUPER_MEMBER is resolved as the SUPER_MEMBER signature with the same body
   * after its two-character key. The first polymorphic-class entry among a super member's types is
   * returned; otherwise those types are queued. A name already in visited ends the whole search
   * with null, not just that branch.
   */
  @Nullable
  private static String findPolymorphicTypeInHierarchy(@NotNull Project p, @NotNull String initialName, int depth, Set<String> visited) {
    Deque<String> names = new ArrayDeque<>();
    names.addFirst(initialName);
    while (true) {
      if (names.isEmpty()) {
        return null;
      }
      String name = names.poll();
      if (!visited.add(name)) {
        return null;
      }
      if (!PhpTypeSignatureKey.DOC_OF_SUPER_MEMBER.isSigned(name)) {
        continue;
      }
      // The same visited set is passed to getBySignature, so signatures marked during lookup also
      // count as seen here.
      for (PhpNamedElement superMember : getInstance(p)
        .getBySignature(PhpTypeSignatureKey.SUPER_MEMBER.sign(name.substring(2)), visited, depth + 1)) {
        Set<@NlsSafe String> superMemberTypes = superMember.getType().getTypes();
        String polymorphicType = ContainerUtil.find(superMemberTypes, PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
        if (polymorphicType != null) {
          return polymorphicType;
        }
        names.addAll(superMemberTypes);
      }
    }
  }

  /**
   * Completes a one-entry type made from classRef (an FQN or a nested signature) and looks up
   * every resulting name as a class, interface or trait. An unresolved "?" entry finds nothing,
   * because getByFQN rejects names that start with '?'.
   */
  private Collection<PhpClass> getClasses(@NotNull String classRef, @Nullable Set<String> visited, int depth) {
    PhpType global = new PhpType().add(classRef);
    try {
      global = ((PhpIndexImpl)PhpIndex.getInstance(project)).completeType(project, global, visited, depth, null);
    }
    catch (StackOverflowError e) {
      String message = "SOE in PhpType.global.getClasses @ " + global;
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.error(message);
      }
      else {
        LOG.warn(message);
      }
      return Collections.emptyList();
    }

    Collection<PhpClass> classes = new HashSet<>();
    for (String type : global.getTypes()) {
      classes.addAll(getAnyByFQN(type));
    }
    return classes;
  }

  /**
   * Unsigns the class and trait names, then walks the hierarchy of each class with that FQN. The
   * first super class whose traits match traitName becomes the result, carrying the given type
   * arguments. Returns null when the class is unknown or no super class matches. One visited set
   * serves all classes, so a name checked once is not checked again.
   */
  @Nullable
  public static String resolveSelfClassInTrait(Project project,
                                               String rawClassName,
                                               Collection<String> parametrisedParts,
                                               String rawTraitName) {
    String className = PhpTypeSignatureKey.CLASS.unsign(rawClassName);
    String traitName = PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.unsign(rawTraitName);

    Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(className);
    if (classes.isEmpty()) {
      return null;
    }
    Ref<String> superClassWithTrait = new Ref<>();
    HashSet<String> visited = new HashSet<>();
    for (PhpClass phpClass : classes) {
      PhpClassHierarchyUtils.processSupers(phpClass, true, true, superClass -> {
        if (isMyTrait(superClass, traitName, visited)) {
          superClassWithTrait.set(superClass.getFQN());
          return false;
        }
        return true;
      });
      if (!superClassWithTrait.isNull()) {
        String name = superClassWithTrait.get();
        return PhpType.createParametrizedType(name, parametrisedParts);
      }
    }
    return null;
  }

  /**
   * visited holds class FQNs and trait names together. A repeated FQN returns false, which ends
   * cycles in trait use.
   */
  private static boolean isMyTrait(@NotNull PhpClass me, @NotNull String traitName, @NotNull Collection<? super String> visited) {
    if (!visited.add(me.getFQN())) {
      return false;
    }
    String[] myTraits = me.getTraitNames();
    for (String candidateName : myTraits) {
      // The name is added to visited before it is compared, so a trait name seen earlier in the
      // walk no longer matches.
      if (visited.add(candidateName) && candidateName.equals(traitName)) {
        return true;
      }
    }
    for (String candidateName : myTraits) {
      Collection<PhpClass> candidateTraits = PhpIndex.getInstance(me.getProject()).getTraitsByFQN(candidateName);
      for (PhpClass candidate : candidateTraits) {
        if (isMyTrait(candidate, traitName, visited)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A polymorphic or self-in-trait name is replaced by the class part of typeName: from the
   * earlier of "#M" and "#P", plus two characters, up to the last '.'. Example: typeName
   * "#M#C\Foo.create" gives "#C\Foo", a signature that is completed in a later pass. Type
   * arguments and the plural dimension are carried over.
   */
  public static String resolveNamePolymorphicAware(Project project, String typeName, String name) {
    if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(name) || PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(name)) {
      int c = PhpType.getPluralDimension(name);
      final Collection<String> parametrisedParts = PhpType.hasParameterizedPart(name) ?
                                                   PhpType.getParametrizedParts(name) :
                                                   Collections.emptyList();
      int index = typeName.lastIndexOf('.');
      int indexOfMethod = typeName.indexOf("#M");
      int indexOfProperty = typeName.indexOf("#P");

      // Picks whichever of "#M" and "#P" comes first, or the one that exists when only one is
      // found.
      int indexOfMemberSig = indexOfMethod < 0 ? indexOfProperty : indexOfProperty < 0 ? indexOfMethod : Math.min(indexOfMethod, indexOfProperty);
      // Without a '.' or a member key, the class part runs to the end of typeName. With no member
      // key it starts at index 2, so "#C\Foo" yields "\Foo".
      if (index < 0 || indexOfMemberSig < 0) {
        index = typeName.length();
      }
      String className = typeName.substring(Math.max(indexOfMemberSig, 0) + 2, index);
      // For self-in-trait, the class that actually uses the trait is preferred. If none is found,
      // the class part from typeName is used as for static.
      if (PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.isSigned(name)) {
        String selfClassName = resolveSelfClassInTrait(project, className, parametrisedParts, name);
        if (selfClassName != null) {
          return selfClassName;
        }
      }
      name = PhpType.createParametrizedType(className, parametrisedParts);
      name = PhpType.pluralise(name, c);
    }
    else if (PhpType.hasParameterizedPart(name)) {
      List<String> parametrizedParts = PhpType.getParametrizedParts(name);
      final String type = PhpType.removeParametrisedType(name);
      List<String> resolvedParts =
        ContainerUtil.map(parametrizedParts, part -> resolveNamePolymorphicAware(project, typeName, part));
      name = PhpType.createParametrizedType(type, resolvedParts);
    }
    return name;
  }

  /**
   * Logs an error on every call while duplicate keys exist (the report itself is cached). Returns
   * the extension list in registration order; the first matching provider in that order wins in
   * doCompleteType and getBySignatureInternal.
   */
  @NotNull
  public Collection<PhpTypeProvider4> getTypeProviders() {
    String message = getDuplicatedProvidersErrorMessage(project);
    if (StringUtil.isNotEmpty(message)) {
      LOG.error(message);
    }
    return PhpTypeProvider4.EP_NAME.getExtensionList();
  }

  @NotNull
  private static String getDuplicatedProvidersErrorMessage(@NotNull Project project) {
    // Cached on the project and recomputed when the tracker's count changes.
    return CachedValuesManager.getManager(project)
      .getCachedValue(project, () -> getDuplicatedProvidersErrorMessage());
  }

  /**
   * Groups providers by key. A key is reported when its group has more than one distinct class
   * name after the array-access generic provider and intercepting providers are excluded. Each
   * such key gets one line of the message, and an empty string means no duplicates.
   */
  private static CachedValueProvider.Result<String> getDuplicatedProvidersErrorMessage() {
    String r = StreamEx.of(PhpTypeProvider4.EP_NAME.getExtensionList())
      .groupingBy(f -> f.getKey())
      .values()
      .stream()
      .map(v -> Pair.create(v.get(0).getKey(), getUniqueClassNames(v)))
      .filter(p -> p.second.size() > 1)
      .map(p -> String.format("Duplicate type providers with key '%s': %s", p.first, StringUtil.join(p.second, ",")))
      .collect(Collectors.joining("\n"));
    return new CachedValueProvider.Result<>(r, PhpTypeProvidersKeysModificationTracker.INSTANCE);
  }

  /**
   * A LinkedHashSet of class names, so two registrations of one class count once and the report
   * keeps registration order.
   */
  private static Collection<String> getUniqueClassNames(List<PhpTypeProvider4> typeProviders) {
    return typeProviders.stream()
      .filter(t -> !(t instanceof PhpGenericsArrayAccessExtendedWithGenericTypeProvider))
      .filter(t -> !t.interceptsNativeSignature())
      .map(t -> t.getClass().getName())
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Cached on the project under the caller's key and dropped on any change to the VFS structure.
   * Callers must use a distinct key per FQN, since the key alone identifies the cached value.
   */
  @Override
  public Collection<PhpClass> getLibClassesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key) {
    return CachedValuesManager.getManager(getProject()).getCachedValue(
      getProject(), key,
      () -> CachedValueProvider.Result.create(getClassesByFQN(fqn),
                                              VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS),
      false);
  }

  /**
   * Interface counterpart of getLibClassesCached, with the same key and invalidation rules.
   */
  @Override
  public Collection<PhpClass> getLibInterfacesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key) {
    return CachedValuesManager.getManager(getProject()).getCachedValue(
      getProject(), key,
      () -> CachedValueProvider.Result.create(getInterfacesByFQN(fqn),
                                              VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS),
      false);
  }

  /**
   * True when the signature contains any of the listed key markers anywhere, when its own key (the
   * character at index 1) belongs to one of the listed providers, or when it is an array-key
   * signature. Such signatures add no "?" when they stay unresolved.
   */
  public static boolean incompleteSignatureCanBeOmitted(@NotNull String typeName) {
    return typeName.contains("#Ё") || typeName.contains("#π") || typeName.contains("#a") || typeName.contains("#l") ||
           typeName.contains("#" + PhpUnitMockBuilderProxyTP.BUILDER_TYPE_KEY.getKey()) ||
           typeName.contains("#" + PhpGenericsExtendedTypeProvider.KEY.getKey()) ||
           typeName.startsWith("#") && PhpOptionalCompletionTP.TYPE_KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpGenericConstructorTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpGenericTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && ProphecyProphesizeTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && ProphecyInheritanceMethodTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpYieldGenericTypeProvider.KEY.is(typeName.charAt(1)) ||
           typeName.startsWith("#") && PhpReturnTypeContractTP.KEY.is(typeName.charAt(1)) ||
           PhpKeyTypeProvider.isArrayKeySignature(typeName);
  }

  /**
   * Looked up in lower case. With alternative resolve enabled no namespaces are returned, because
   * the stub index is not queried.
   */
  @Override
  public Collection<PhpNamespace> getNamespacesByName(String name) {
    if (name == null || name.length() == 0) return Collections.emptySet();

    if (shouldUseSlowResolve()) return ContainerUtil.emptyList();

    return getElements(PhpNamespaceIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(), PhpNamespace.class);
  }

  private boolean shouldUseSlowResolve() {
    return DumbService.getInstance(project).isAlternativeResolveEnabled();
  }

  /**
   * Collects namespaces at any depth below the parent, not only direct children. The HashSet
   * merges FQNs declared in several files.
   */
  @NotNull
  @Override
  public Collection<String> getAllChildNamespacesFqns(@NotNull String parentNamespaceFqn) {
    final Set<String> result = new HashSet<>();
    final String parentKey = StringUtil.toLowerCase(parentNamespaceFqn);
    StubIndex.getInstance().processAllKeys(PhpNamespaceIndex.KEY, project, childKey -> {
      // The keys are lower-cased FQNs: a prefix test in lower case, the length check excluding the parent itself. Each child
      // is named by its namespaces' own FQNs.
      if (childKey.length() > parentKey.length() && childKey.startsWith(parentKey)) {
        for (PhpNamespace namespace : getNamespacesByName(childKey)) {
          result.add(namespace.getFQN());
        }
      }
      return true;
    });
    return result;
  }

  /**
   * The prefix matcher filters keys while they are gathered, and a null matcher accepts every key.
   * filterKeys then drops keys that no file in the search scope holds, since processAllKeys may
   * report keys without current values.
   */
  @NotNull
  @Override
  public Collection<String> getAllConstantNames(@Nullable PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, processor, project);
    return filterKeys(processor.getResults(), PhpConstantNameIndex.KEY);
  }

  /**
   * Same prefix collection and scope filtering as for constants, over variable names.
   */
  @NotNull
  @Override
  public Collection<String> getAllVariableNames(@Nullable PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpVariableNameIndex.KEY, processor, project);
    return filterKeys(processor.getResults(), PhpVariableNameIndex.KEY);
  }

  /**
   * Same prefix collection and scope filtering as for constants, over function names.
   */
  @NotNull
  @Override
  public Collection<String> getAllFunctionNames(@Nullable PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, processor, project);
    return filterKeys(processor.getResults(), PhpFunctionNameIndex.KEY);
  }

  /**
   * Class names from the index, filtered by scope, followed by alias class names. Names present in
   * both appear twice.
   */
  @NotNull
  @Override
  public Collection<String> getAllClassNames(@Nullable PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpClassNameIndex.KEY, processor, project);
    List<String> result = filterKeys(processor.getResults(), PhpClassNameIndex.KEY);
    if (result.isEmpty()) {
      return getClassAliasesNames();
    }
    else {
      return ContainerUtil.concat(result, new ArrayList<>(getClassAliasesNames()));
    }
  }

  /**
   * FQN keys are returned without the scope filter used for short names.
   */
  @NotNull
  @Override
  public Collection<String> getAllClassFqns(@Nullable PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor uniquesProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpClassFqnIndex.KEY, uniquesProcessor, project);
    return uniquesProcessor.getResults();
  }

  @NotNull
  @Override
  public Collection<String> getAllInterfacesFqns(@Nullable PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor uniquesProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
    FileBasedIndex.getInstance().processAllKeys(PhpInterfaceFqnIndex.KEY, uniquesProcessor, project);
    return uniquesProcessor.getResults();
  }

  /**
   * Uses the stub index instead of the file-based one, also without scope filtering.
   */
  public Collection<String> getAllTraitsFqns(PrefixMatcher prefixMatcher) {
    final CollectFilteredUniquesProcessor uniquesProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
    StubIndex.getInstance().processAllKeys(PhpTraitFqnIndex.KEY, project, uniquesProcessor);
    return uniquesProcessor.getResults();
  }

  @NotNull
  @Override
  public Collection<String> getClassAliasesNames() {
    return PhpClassAliasIndex.getInstance(project).getClassNames();
  }

  @NotNull
  @Override
  public Collection<String> getInterfaceAliasesNames() {
    return PhpClassAliasIndex.getInstance(project).getInterfaceNames();
  }

  public Collection<String> getTraitsAliasesNames() {
    return PhpClassAliasIndex.getInstance(project).getTraitNames();
  }

  /**
   * Index keys plus alias interface names, both added to the collection returned by getAllKeys.
   */
  @NotNull
  @Override
  public Collection<String> getAllInterfaceNames() {
    Collection<String> result = StubIndex.getInstance().getAllKeys(PhpInterfaceIndex.KEY, project);
    result.addAll(PhpClassAliasIndex.getInstance(project).getInterfaceNames());
    return result;
  }

  @NotNull
  @Override
  public Collection<String> getAllTraitNames() {
    Collection<String> result = StubIndex.getInstance().getAllKeys(PhpTraitIndex.KEY, project);
    result.addAll(PhpClassAliasIndex.getInstance(project).getTraitNames());
    return result;
  }

  /**
   * The index stores one set per file under the lower-cased parent name. A single set is returned
   * as is, and several are merged into a new HashSet.
   */
  @NotNull
  @Override
  public Collection<String> getChildNamespacesByParentName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    List<Set<String>> values = FileBasedIndex.getInstance()
      .getValues(PhpNamespaceInheritanceIndex.KEY, StringUtil.toLowerCase(name), getSearchScope());
    if (values.isEmpty()) {
      return Collections.emptySet();
    }
    if (values.size() == 1) {
      return values.get(0);
    }
    Set<String> strings = new HashSet<>();
    for (Set<String> value : values) {
      strings.addAll(value);
    }
    return strings;
  }

  /**
   * Same merging as getChildNamespacesByParentName, but the name is used as given, not
   * lower-cased.
   */
  @NotNull
  @Override
  public Collection<String> getTraitUsagesByFQN(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    List<Set<String>> values = FileBasedIndex.getInstance().getValues(PhpTraitUsageIndex.KEY, name, getSearchScope());
    if (values.isEmpty()) {
      return Collections.emptySet();
    }
    if (values.size() == 1) {
      return values.get(0);
    }
    Set<String> strings = new HashSet<>();
    for (Set<String> value : values) {
      strings.addAll(value);
    }
    return strings;
  }

  /**
   * Lower-cased lookup of use statements by the name they refer to.
   */
  @NotNull
  @Override
  public Collection<PhpUse> getUseAliasesByReferenceName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    return getElements(PhpUseReferenceNameIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(), PhpUse.class);
  }

  /**
   * Lower-cased lookup of use statements by their own name.
   */
  @Override
  public Collection<PhpUse> getUseAliasesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    return getElements(com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(), PhpUse.class);
  }

  /**
   * Resolves s as a signature. Classes are kept; typed elements have their types completed and
   * each resulting name looked up as any class kind. Other element kinds throw.
   */
  @Override
  public Collection<PhpClass> getClasses(@Nullable Set<String> visited, @NotNull String s) {
    if (visited == null) visited = new HashSet<>();
    Collection<? extends PsiElement> reference = getBySignature(s, visited, 0);
    Collection<PhpClass> results = new SmartList<>();
    for (PsiElement c : reference) {
      if (c instanceof PhpClass) {
        results.add((PhpClass) c);
      } else if (c instanceof com.jetbrains.php.lang.psi.elements.PhpTypedElement) {
        PhpType t = ((com.jetbrains.php.lang.psi.elements.PhpTypedElement) c).getType();

        PhpType tc = completeType(project, t, visited);

        Set<String> ts = tc.getTypes();

        for (String t0 : ts) {
          if (c instanceof PhpClassMember) {
            // $this in methods and fields are a special case, its expected to point to the current class even in inherited members
            while("$this".equals(t0) || "static".equals(t0)) {
              // Example: s "#M#C\Foo.bar" with t0 "$this": s becomes "#C\Foo", which resolves to
              // Foo, and t0 becomes the first global type of Foo. With no '.' left the loop breaks
              // and t0 keeps its value.
              int l = s.lastIndexOf('.');
              if (l < 0) break;
              s = s.substring(2, l);
              Collection<? extends PhpNamedElement> CLC = getBySignature(s, null, 0);
              if (CLC.size() > 0)
                t0 = ContainerUtil.getFirstItem(CLC.iterator().next().getType().global(project).getTypes());
            }
          }
          results.addAll(getAnyByFQN(t0));
        }
      } else {
        // Any element that is neither a class nor typed is treated as an invalid index state and
        // reported with its text and the signature.
        throw new RuntimeException("Unknown type in " + c + " " + (c != null ? c.getText() : null) + " for " + s);
      }
    }
    return results;
  }

  /**
   * No copy of the index implements this; written from its declaration: $this and static stand for
   * clazz, when it is known, and the type is then completed like completeType does.
   */
  @Override
  public PhpType completeThis(@NotNull PhpType phpType, @Nullable String clazz, @NotNull Set<String> visited) {
    // With no class given, or no $this or static entry, phpType itself is completed unchanged.
    PhpType type = phpType;
    if (clazz != null && (phpType.getTypes().contains(PhpType._THIS) || phpType.getTypes().contains(PhpType._STATIC))) {
      type = new PhpType();
      for (String t : phpType.getTypes()) {
        type.add(PhpType._THIS.equals(t) || PhpType._STATIC.equals(t) ? clazz : t);
      }
    }
    return completeType(project, type, visited);
  }

  /**
   * Splits at the last backslash: "\A\B\FOO" gives the name "FOO" and the namespace "\A\B\". A
   * name without a backslash is matched against the global namespace "\".
   */
  @NotNull
  @Override
  public Collection<Constant> getConstantsByFQN(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    int i = name.lastIndexOf('\\');

    Collection<Constant> elements = getConstantsByName(name.substring(i + 1));
    elements = filterByNamespace(elements, i >= 0 ? name.substring(0, i + 1) : "\\");
    return elements;
  }

  /**
   * Concatenates hits from the case-sensitive index and the lower-cased index, each cached
   * separately. The ArrayList does not remove a constant found by both.
   */
  @NotNull
  @Override
  public Collection<Constant> getConstantsByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    PhpCaches caches = PhpCaches.getInstance(project);
    Map<String, Collection<Constant>> cache = caches.caseSensitiveConstantsCache;
    Collection<Constant> sensitive = getCached(name, cache, () -> StubIndex
      .getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, getSearchScope(), Constant.class));
    Collection<Constant> insensitive = getCached(StringUtil.toLowerCase(name), caches.caseInsensitiveConstantsCache,
                                                 () -> StubIndex
      .getElements(PhpConstantIndex.KEY, StringUtil.toLowerCase(name), project, getSearchScope(), Constant.class));

    ArrayList<Constant> constants = new ArrayList<>(sensitive);
    constants.addAll(insensitive);
    return constants;
  }

  /**
   * The containsKey check lets cached values of any kind be returned, including empty ones. A null
   * from the supplier is returned but not stored, so that name is queried again next time.
   */
  private static <T> Collection<T> getCached(String key, Map<String, Collection<T>> cache, Supplier<Collection<T>> supplier) {
    if (cache.containsKey(key)) {
      return cache.get(key);
    }
    else {
      Collection<T> result = supplier.get();
      if (result != null) {
        cache.put(key, result);
      }
      return result;
    }
  }

  /**
   * Variable names are case-sensitive: the name is the cache and index key exactly as given.
   */
  @NotNull
  @Override
  public Collection<Variable> getVariablesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    Collection cached = getCached(name, PhpCaches.getInstance(project).globalVariablesCache,
                                  () -> getElements(PhpVariableIndex.KEY, name, project, getSearchScope(), Variable.class));
    return cached;
  }

  /**
   * Function names are lower-cased for both the cache key and the index, so lookup ignores case as
   * PHP function calls do.
   */
  @Override
  @NotNull
  public Collection<com.jetbrains.php.lang.psi.elements.Function> getFunctionsByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    Collection cached = getCached(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).functionsCache,
                                  () -> getElements(PhpFunctionIndex.KEY, StringUtil.toLowerCase(name), project,
                                                    getSearchScope(), com.jetbrains.php.lang.psi.elements.Function.class));
    return cached;
  }

  @Override
  @NotNull
  public Collection<com.jetbrains.php.lang.psi.elements.Function> getFunctionsByFQN(@Nullable String name) {
    // Type arguments are removed first, so a name carrying parametrised parts finds the plain
    // function.
    name = sanitizeParameters(name);
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    int i = name.lastIndexOf('\\');

    Collection<com.jetbrains.php.lang.psi.elements.Function> elements = getFunctionsByName(name.substring(i + 1));
    elements = filterByNamespace(elements, i >= 0 ? name.substring(0, i + 1) : "\\");
    return elements;
  }

  /**
   * Looked up lower-cased through the interface cache. Aliases with the same short name are added
   * unless a real interface has the same FQN.
   */
  @NotNull
  @Override
  public Collection<PhpClass> getInterfacesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    StubIndexKey<String, PhpClass> key = PhpInterfaceIndex.KEY;
    Collection<PhpClass> result = getByName(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).interfaceCache, key);

    return addAllWithUniqueFqn(result, getAliasesByName(name, key));
  }

  /**
   * Trait counterpart of getInterfacesByName, using the trait cache and trait aliases.
   */
  @Override
  public Collection<PhpClass> getTraitsByName(String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    StubIndexKey<String, PhpClass> key = PhpTraitIndex.KEY;
    Collection<PhpClass> result = getByName(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).traitCache, key);
    return addAllWithUniqueFqn(result, getAliasesByName(name, key));
  }

  /**
   * Class counterpart: the lower-cased name goes through the class cache, and then class aliases
   * are added.
   */
  @NotNull
  @Override
  public Collection<PhpClass> getClassesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }
    StubIndexKey<String, PhpClass> key = PhpClassIndex.KEY;
    Collection<PhpClass> result = getByName(StringUtil.toLowerCase(name), PhpCaches.getInstance(project).classCache, key);

    return addAllWithUniqueFqn(result, getAliasesByName(name, key));
  }

  @NotNull
  @Override
  public Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope) {
    if (name == null) {
      return Collections.emptyList();
    }
    return getElements(PhpClassIndex.KEY, StringUtil.toLowerCase(name), project, scope, PhpClass.class);
  }

  /**
   * Functions that are FunctionImpl instances are kept only when their language-level range
   * includes the project's level. Elements of other types are returned as the index gives them.
   */
  @NotNull
  private static <T extends PhpNamedElement> Collection<T> getElements(
    StubIndexKey<String, T> key,
    String name,
    Project project,
    GlobalSearchScope scope,
    Class<T> aClass
  ) {
    Collection<T> elements = StubIndex.getElements(key, name, project, scope, aClass);
    if (com.jetbrains.php.lang.psi.elements.Function.class.isAssignableFrom(aClass)) {
      return ContainerUtil.filter(elements,
                                  e -> !(e instanceof FunctionImpl) ||
                                       suitsPhpStormStubsLanguageLevel(project, (FunctionImpl)e));
    }

    return elements;
  }

  /**
   * Both bounds are inclusive and a missing bound is open. With from-level A and to-level B, an
   * element is kept when A ≤ current ≤ B; with only A, any level from A up is accepted.
   */
  public static boolean suitsPhpStormStubsLanguageLevel(
    Project project,
    @NotNull PhpAvailableInLanguageLevelRangeElement element
  ) {
    final PhpLanguageLevel currentLevel = PhpLanguageLevel.current(project);
    String from = element.getAvailableInLanguageLevelFrom();
    String to = element.getAvailableInLanguageLevelTo();
    PhpLanguageLevel fromLevel = from != null ? PhpLanguageLevel.parse(from) : null;
    PhpLanguageLevel toLevel = to != null ? PhpLanguageLevel.parse(to) : null;
    return (fromLevel == null || currentLevel.isAtLeast(fromLevel)) && (toLevel == null || toLevel.isAtLeast(currentLevel));
  }

  /**
   * Tries classes, then interfaces, then traits, and returns the first kind with exactly one hit.
   * Two classes and one interface with that name yield the interface; no unique hit in any kind
   * yields null.
   */
  @Override
  @Nullable
  public PhpClass getClassByName(@Nullable String name) {
    if (name == null) {
      return null;
    }
    Collection<PhpClass> classes = getClassesByName(name);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }
    classes = getInterfacesByName(name);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }
    classes = getTraitsByName(name);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }
    return null;
  }

  @Override
  @NotNull
  public Collection<PhpClass> getDirectSubclasses(@Nullable String fqn) {
    if (fqn == null) {
      return Collections.emptyList();
    }
    // Keyed by the lower-cased FQN after toFQN, so differently written spellings of one class
    // share an entry.
    Collection collection = PhpCaches.getInstance(project).directSubclassesCache
      .computeIfAbsent(StringUtil.toLowerCase(PhpLangUtil.toFQN(fqn)),
                       this::getDirectSubclassesInner);
    return collection;
  }

  /**
   * The inheritance index is keyed by lower-cased parent FQN. Classes that extend any alias of the
   * class are added to the same result.
   */
  @NotNull
  private Collection<PhpClass> getDirectSubclassesInner(String fqn) {
    Collection<PhpClass> result = getElements(PhpInheritanceIndex.KEY, fqn, project, getSearchScope(), PhpClass.class);
    for (String aliasFqn : PhpClassAliasIndex.getInstance(project).getAliasFqnsByClass(fqn)) {
      result.addAll(getElements(PhpInheritanceIndex.KEY, StringUtil.toLowerCase(aliasFqn), project, getSearchScope(), PhpClass.class));
    }
    return result;
  }

  /**
   * Transitive subclasses, cached by the lower-cased FQN. The cache holds an unmodifiable view of
   * the set returned to the first caller.
   */
  @NotNull
  @Override
  public Collection<PhpClass> getAllSubclasses(@Nullable String fqn) {
    String lowerCaseFQN = StringUtil.toLowerCase(fqn);

    Collection<PhpClass> result = PhpCaches.getInstance(project).subclassCache.get(lowerCaseFQN);
    if (result != null) {
      return result;
    }

    result = fillAllSubclasses(fqn, new LinkedHashSet<>());
    PhpCaches.getInstance(project).subclassCache.put(lowerCaseFQN, Collections.unmodifiableCollection(result));
    return result;
  }

  /**
   * Depth-first. visited doubles as the result, in discovery order, and a class reached twice is
   * expanded once, which also stops cycles.
   */
  private Collection<PhpClass> fillAllSubclasses(String fqn, @NotNull Collection<PhpClass> visited) {
    for (PhpClass aDirect : getDirectSubclasses(fqn)) {
      if (visited.add(aDirect)) {
        fillAllSubclasses(aDirect.getFQN(), visited);
      }
    }
    return visited;
  }

  @Override
  public GlobalSearchScope getSearchScope() {
    // All scope takes in libraries as well as project files, so library classes and functions are
    // found too.
    return GlobalSearchScope.allScope(project);
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s) {
    return getBySignature(s, null, 0);
  }

  /**
   * Rejects a signature when twice its '#' count exceeds the limit. With the limit at 10, a
   * signature with six '#' (12 > 10) returns empty without a lookup. The cache key is the
   * signature alone, so whatever the first computation returns under its own visited set and depth
   * is what later calls get.
   */
  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s, @Nullable Set<String> visited, int depth) {
    if (StringUtil.countChars(s, '#') * 2 > getMaxDepth()) {
      LOG.trace("MAX_DEPTH(" + getMaxDepth() + ") has been exceeded for signature: <<<" + s + ">>>");
      return Collections.emptySet();
    }

    Collection<? extends PhpNamedElement> result = PhpCaches.getInstance(project).SIGNATURES_CACHE.get(s);
    if (result == null) {
      result = Collections.unmodifiableCollection(getBySignatureInternal(s, visited, depth));
      PhpCaches.getInstance(project).SIGNATURES_CACHE.put(s, result);
    }
    return result;
  }

  /**
   * Dispatches on the key, the character at index 1, in this order: constant, parameter, function,
   * class kinds, parent, members, then type providers of versions 4, 3 and 2. The first provider
   * with a non-empty result wins.
   */
  @NotNull
  @Override
  protected Collection<? extends PhpNamedElement> getBySignatureInternal(@NotNull String s, @Nullable Set<String> visited, int depth) {
    if (depth > getMaxDepth()) {
      LOG.warn("getBySignature recursion hit level " + getMaxDepth() + " @ <<<" + s + ">>>");
      return Collections.emptySet();
    }

    if (visited == null) {
      visited = new HashSet<>();
    }

    if (s.length() == 0) {
      return Collections.emptySet();
    }

    if (s.length() < 2 || s.charAt(0) != '#') {
      LOG.warn("Invalid Signature '" + s + "'");
      return Collections.emptySet();
    }

    // entityName is everything after the two-character key.
    final String entityName = s.substring(2);
    final char key = s.charAt(1);
    if (PhpTypeSignatureKey.CONSTANT.is(key)) {
      return getConstantsByFQN(entityName);
    }

    // The entity is the function's signature followed by two characters, the last a single digit.
    // For example an entity ending in "…2" resolves its first part as a function and takes
    // parameter 2. Non-functions are logged and skipped, and a missing parameter adds nothing.
    if (PhpTypeSignatureKey.PARAMETER.is(key)) {
      String innerEntitySig = entityName.substring(0, entityName.length() > 2 ? entityName.length() - 2 : 0);
      Collection<? extends PsiElement> elements = getBySignature(innerEntitySig, visited, depth + 1);
      ArrayList<PhpNamedElement> params = new ArrayList<>();
      for (PsiElement element : elements) {
        if (element instanceof com.jetbrains.php.lang.psi.elements.Function) {
          //noinspection SpellCheckingInspection
          int n = entityName.charAt(entityName.length() - 1) - '0';
          ContainerUtil.addIfNotNull(params, ((com.jetbrains.php.lang.psi.elements.Function)element).getParameter(n));
        }
        else {
          LOG.warn("Function expected in " + s + ", got " + element);
        }
      }
      return params;
    }

    if (PhpTypeSignatureKey.FUNCTION.is(key)) {
      return getFunctionsByFQN(entityName);
    }

    if (isClassSignature(key)) {
      // A class signature over a nested signature ("#C#M#C\\Foo.bar") stands for the classes of that signature's type.
      Collection<PhpClass> classes = entityName.startsWith("#") ? getClasses(entityName, visited, depth + 1) : getAnyByFQN(entityName);
      // For the self-in-trait key, each trait is replaced by the classes using it plus the trait
      // itself. The result is a Set, which removes duplicates.
      if (PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.is(key)) {
        Collection collection =
          classes.stream().flatMap(c -> c.isTrait() ? StreamEx.of(PhpOverriddenTraitMethodTP.traitUsages(c)).append(c) : Stream.of(c)).collect(
            Collectors.toSet());
        return collection;
      }
      return classes;
    }

    // Resolves the inner signature. When that signature has no "#C…." class part, the result is
    // the super classes of the classes found. Otherwise each member is mapped to its parent
    // members, using the class part as the call site.
    if (PhpTypeSignatureKey.PARENT.is(key)) {
      Collection<? extends PhpNamedElement> elementsBySignature = getBySignature(entityName, visited, depth + 1);
      String callSiteClassFqn = extractClassFqn(entityName);
      if (callSiteClassFqn == null) {
        List list = StreamEx.of(elementsBySignature).select(PhpClass.class).map(PhpClass::getSuperClass).nonNull().toList();
        return list;
      }
      Collection collection = StreamEx.of(elementsBySignature).select(PhpClassMember.class)
        .flatMap(member -> findParentMembers(member, callSiteClassFqn).stream()).nonNull().collect(Collectors.toList());
      return collection;
    }

    // The class part lies between the key and the last '.', and the member name has its type
    // arguments removed. An abstract class without the member falls back to its only concrete
    // descendant.
    if (PhpTypeSignatureKey.FIELD.is(key) || PhpTypeSignatureKey.METHOD.is(key) || PhpTypeSignatureKey.CLASS_CONSTANT.is(key)) {
      int dot = s.lastIndexOf('.');
      if (dot < 2) {
        reportInvalidMemberSignature(s);
        return Collections.emptySet();
      }

      String classRef = s.substring(2, dot);
      String name = sanitizeParameters(s.substring(dot + 1));
      // Passes null, so class resolution starts with a fresh visited set instead of the caller's.
      Collection<PhpClass> classes = getClasses(classRef, null, depth + 1);
      Set<PhpNamedElement> result = new HashSet<>();
      for (PhpClass phpClass : classes) {
        Collection<? extends PhpNamedElement> members = getMembers(phpClass, name, key);
        result.addAll(members);
        if (members.isEmpty() && phpClass.isAbstract()) {
          PhpClass onlyChild = getOnlyConcreteChild(phpClass, new HashSet<>());
          if (onlyChild != null) {
            result.addAll(getMembers(onlyChild, name, key));
          }
        }
      }
      return result;
    }

    // Keys not handled above go to the registered providers.
    for (PhpTypeProvider4 provider : getTypeProviders()) {
      if (provider.getKey() != key) {
        continue;
      }
      Collection<? extends PhpNamedElement> result = provider.getBySignature(entityName, visited, depth + 1, project);
      if (result != null && result.size() > 0) {
        return result;
      }
    }

    for (PhpTypeProvider3 provider : PhpTypeProvider3.EP_NAME.getExtensionList()) {
      if (provider.getKey() != key) {
        continue;
      }
      Collection<? extends PhpNamedElement> result = provider.getBySignature(entityName, visited, depth + 1, project);
      if (result != null && result.size() > 0) {
        return result;
      }
    }

    for (PhpTypeProvider2 provider : PhpTypeProvider2.EP_NAME.getExtensionList()) {
      if (provider.getKey() != key) {
        continue;
      }
      Collection<? extends PhpNamedElement> result = provider.getBySignature(entityName, project);
      if (result != null && result.size() > 0) {
        return result;
      }
    }

    return Collections.emptySet();
  }

  /**
   * The member lookup of getBySignatureInternal, for callers that already hold the classes and the
   * key.
   */
  @NotNull
  public static Set<PhpNamedElement> getMembers(char key, String name, Collection<PhpClass> classes) {
    Set<PhpNamedElement> result = new HashSet<>();
    for (PhpClass phpClass : classes) {
      Collection<? extends PhpNamedElement> members = getMembers(phpClass, name, key);
      result.addAll(members);
      if (members.isEmpty() && phpClass.isAbstract()) {
        PhpClass onlyChild = getOnlyConcreteChild(phpClass, new HashSet<>());
        if (onlyChild != null) {
          result.addAll(getMembers(onlyChild, name, key));
        }
      }
    }
    return result;
  }

  public static void reportInvalidMemberSignature(@NotNull String s) {
    // only logged in internal, headless or unit test mode
    if (ApplicationManager.getApplication().isInternal() || ApplicationManager.getApplication().isHeadlessEnvironment() ||
        ApplicationManager.getApplication().isUnitTestMode()) {
      LOG.warn("Invalid Signature " + s);
    }
  }

  /**
   * True for the four class-kind keys that getBySignatureInternal resolves to classes.
   */
  public static boolean isClassSignature(char key) {
    return PhpTypeSignatureKey.SELF_CLASS.is(key) || PhpTypeSignatureKey.CLASS.is(key) || PhpTypeSignatureKey.POLYMORPHIC_CLASS.is(key) ||
           PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.is(key);
  }

  /**
   * Follows a chain while each class has exactly one direct subclass, and returns the first that
   * is neither abstract nor an interface. Example: abstract A → abstract B → concrete C yields C.
   * A class with none or several direct subclasses, or a repeated class, yields null.
   */
  @Nullable
  private static PhpClass getOnlyConcreteChild(@Nullable PhpClass phpClass, Collection<PhpClass> visited) {
    if (phpClass == null || !visited.add(phpClass)) {
      return null;
    }
    PhpClass onlyChild = ContainerUtil.getOnlyItem(PhpIndex.getInstance(phpClass.getProject()).getDirectSubclasses(phpClass.getFQN()));
    return onlyChild != null && !onlyChild.isAbstract() && !onlyChild.isInterface() ? onlyChild : getOnlyConcreteChild(onlyChild, visited);
  }

  /**
   * A field name with no matching field falls back to the magic __get method. Class constants try
   * enum cases first for enums, then the constant lookup (flag true). Methods are found by name.
   * Any other key yields nothing.
   */
  @NotNull
  private static Collection<? extends PhpNamedElement> getMembers(@NotNull PhpClass phpClass, String name, char key) {
    if (PhpTypeSignatureKey.FIELD.is(key)) {
      @SuppressWarnings("unchecked") Collection<Field> member = PhpClassImpl.findFieldsByName(phpClass, name, false, null);
      if (!member.isEmpty()) {
        return member;
      }
      PhpClassMember m = phpClass.findMethodByName("__get");
      Collection collection = m != null ? Collections.singleton(m) : ContainerUtil.emptyList();
      return collection;
    }
    else if (PhpTypeSignatureKey.CLASS_CONSTANT.is(key)) {
      if (phpClass.isEnum()) {
        @SuppressWarnings("unchecked") Set<PhpNamedElement> enumCases = PhpClassImpl.tryResolveEnumCases(phpClass, name);
        if (!enumCases.isEmpty()) {
          return enumCases;
        }
      }
      @SuppressWarnings("unchecked") Collection<Field> member = PhpClassImpl.findFieldsByName(phpClass, name, true, null);
      return member;
    }
    else if (PhpTypeSignatureKey.METHOD.is(key)) {
      return phpClass.findMethodsByName(name);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Takes the text from the first "#C", plus two characters, to the last '.': "#M#C\Foo.bar" gives
   * "\Foo". Null when either marker is missing.
   */
  private static String extractClassFqn(String name) {
    int classSignature = name.indexOf("#C");
    int methodSeparatorIndex = name.lastIndexOf('.');
    return classSignature >= 0 && methodSeparatorIndex >= 0 ? name.substring(classSignature + 2, methodSeparatorIndex) : null;
  }

  /**
   * A member declared in the call-site class, or in no class, is replaced by super members; the
   * processor returns false after the first one it is given. A member from another class, for
   * example one that is inherited, is returned as is.
   */
  private static Collection<PhpClassMember> findParentMembers(PhpClassMember member, @Nullable String callSiteClassFqn) {
    PhpClass containingClass = member.getContainingClass();
    if (containingClass == null || PhpLangUtil.equalsClassNames(containingClass.getFQN(), callSiteClassFqn)) {
      Collection<PhpClassMember> res = new HashSet<>();
      PhpClassHierarchyUtils.processSuperMembers(member, (classMember, subClass, baseClass) -> {
        res.add(classMember);
        return false;
      });
      return res;
    }
    return Collections.singleton(member);
  }

  /**
   * For each class of the signature it collects lower-cased FQNs of its hierarchy. Then, in map
   * order, the first entry whose key is among them and whose template (with '*' replaced by the
   * class FQN) resolves to methods is the result. Example: \Foo implementing \Iterator with
   * ITERATOR_VALUE_PROVIDERS gives "#M#C\Foo.current".
   */
  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> getTypeMethods(@NotNull String classSign,
                                                              @Nullable Set<String> visited,
                                                              Map<String, String> providers, int depth) {
    Set<String> allSupers = new HashSet<>();
    for (PhpClass phpClass : getClasses(classSign, visited, depth + 1)) {
      PhpClassHierarchyUtils.processSupers(
        phpClass,
        true,
        true,
        aClass -> allSupers.add(StringUtil.toLowerCase(aClass.getFQN()))
      );

      for (Map.Entry<String, String> arrayClass : providers.entrySet()) {
        if (allSupers.contains(StringUtil.toLowerCase(arrayClass.getKey()))) {
          String name = arrayClass.getValue().replace("*", phpClass.getFQN());
          Collection<? extends PhpNamedElement> methods = getBySignature(name);
          if (!methods.isEmpty()) {
            return methods;
          }
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Reads files instead of indexes: classes in candidate files whose FQN matches (ignoring case as
   * class names do) and whose kind fits the key.
   */
  @NotNull
  private Collection<PhpClass> tryFindClassesInDumbMode(String fqn, StubIndexKey<String, PhpClass> key) {
    Collection<PhpClass> result = new HashSet<>();
    processPossibleFiles(fqn, file -> addClassesFromFile(file, fqn, key, result));
    return result;
  }

  /**
   * "\App\Model\User" becomes "App/Model/User.php" using the platform separator, searched under
   * every content source root. A name in the global namespace also scans every file under the
   * runtime library roots. A processor returning false stops the scan.
   */
  private void processPossibleFiles(String fqn, Processor<PhpFile> processor) {
    String possibleFileName = StringUtil.replace(PhpLangUtil.toPresentableFQN(fqn), "\\", File.separator) + ".php";
    PsiManager manager = PsiManager.getInstance(project);
    for (VirtualFile root : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
      VirtualFile possibleClassFile = findFileWithName(possibleFileName, root);
      if (possibleClassFile != null) {
        PsiFile psiFile = manager.findFile(possibleClassFile);
        if (psiFile instanceof PhpFile && !processor.process((PhpFile)psiFile)) return;
      }
    }

    if (PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn))) {
      for (VirtualFile stubExtensionFile : getStubExtensionsFiles()) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(stubExtensionFile);
        if (psiFile instanceof PhpFile && !processor.process((PhpFile)psiFile)) return;
      }
    }
  }

  /**
   * Lists every non-directory file under the runtime library roots recursively. Nothing is cached,
   * so each call walks the tree again.
   */
  private Collection<VirtualFile> getStubExtensionsFiles() {
    Collection<VirtualFile> result = new HashSet<>();

    for (VirtualFile root : PhpRuntimeLibraryRootsProvider.getLibraryRoots(project)) {
      VfsUtilCore.iterateChildrenRecursively(root,null, file -> {
        if (!file.isDirectory()) {
          result.add(file);
        }

        return true;
      });
    }
    return result;
  }

  /**
   * Returns true so that processPossibleFiles goes on to the remaining candidate files.
   */
  private static boolean addClassesFromFile(PhpFile file, String classFQN, StubIndexKey<String, PhpClass> classKey,
                                            Collection<PhpClass> result) {
    Collection<PhpClass> classes = PhpPsiUtil.findClasses(file, c -> PhpLangUtil.equalsClassNames(classFQN, c.getFQN()) &&
                                                                     isTypeMatchesKey(c, classKey));
    result.addAll(classes);
    return true;
  }

  /**
   * Interfaces match only the interface key and traits only the trait key. Everything else matches
   * the class key.
   */
  private static boolean isTypeMatchesKey(PhpClass aClass, StubIndexKey<String, PhpClass> key) {
    if (aClass.isInterface()) return key == PhpInterfaceIndex.KEY;
    if (aClass.isTrait()) return key == PhpTraitIndex.KEY;
    return key == PhpClassIndex.KEY;
  }

  /**
   * Tries the relative path, then drops leading directories one at a time: "App/Model/User.php",
   * then "Model/User.php", then "User.php". Returns null when no separator is left.
   */
  private static VirtualFile findFileWithName(String fileName, VirtualFile root) {
    VirtualFile path = root.findFileByRelativePath(fileName);
    if (path != null) return path;
    int i = fileName.indexOf(File.separator);
    if (i < 0) return null;
    return findFileWithName(fileName.substring(i + 1), root);
  }

  /**
   * Null and empty values pass through unchanged.
   */
  private static String toFqn(String possibleFQN) {
    if (StringUtil.isEmpty(possibleFQN)) return possibleFQN;
    return PhpLangUtil.toFQN(possibleFQN);
  }

  /**
   * Rejects empty names, non-extendable primitives, signatures, plural types and names starting
   * with '?'. Alternative resolve bypasses the cache. Otherwise the result is cached by FQN, and
   * empty results are cached as well.
   */
  @NotNull
  private Collection<PhpClass> getByFQN(String fqn, Map<String, Collection<PhpClass>> cache, StubIndexKey<String, PhpClass> key) {
    if (StringUtil.isEmpty(fqn) || PhpType.isNotExtendablePrimitiveType(fqn) || fqn.startsWith("#") || PhpType.isPluralType(fqn) ||
        StringUtil.startsWithChar(fqn, '?')) {
      return Collections.emptySet();
    }

    if (shouldUseSlowResolve()) {
      return tryFindClassesInDumbMode(fqn, key);
    }

    Collection<PhpClass> result = cache.get(fqn);
    if (result != null) {
      return result;
    }

    // Example: "\App\User" is looked up by the short name "user" and filtered by the namespace
    // "\App\". The short name is cached in the same map as the FQN.
    String name = PhpLangUtil.toShortName(fqn);

    if (name.length() != 0) {
      result = getByName(StringUtil.toLowerCase(name), cache, key);
    }
    if (result != null && result.size() > 0) {
      result = filterByNamespace(result, getNamespace(fqn));
    }
    else {
      result = Collections.emptySet();
    }

    cache.put(fqn, result);
    return result;
  }

  /**
   * Keeps the trailing backslash: "\App\User" gives "\App\" and "User" gives "\".
   */
  @NotNull
  public static String getNamespace(String fqn) {
    int i = fqn.lastIndexOf('\\');
    return i >= 0 ? fqn.substring(0, i + 1) : "\\";
  }

  /**
   * The index result is cached as it comes. An empty result is answered with a shared empty list,
   * whether it is fresh or cached.
   */
  @NotNull
  private Collection<PhpClass> getByName(@NotNull String name,
                                         @NotNull Map<String, Collection<PhpClass>> cache,
                                         @NotNull StubIndexKey<String, PhpClass> key) {
    Collection<PhpClass> elements = cache.get(name);
    if (elements != null) {
      return elements;
    }
    elements = getElements(key, name, project, getSearchScope(), PhpClass.class);
    cache.put(name, elements);
    if (elements.isEmpty()) {
      return Collections.emptyList();
    }
    return elements;
  }

  /**
   * No aliases while indexes are unavailable. A null key returns aliases of every kind.
   */
  private Collection<PhpClassAlias> getAliasesByName(@NotNull String name, @Nullable StubIndexKey<String, PhpClass> key) {
    if (DumbService.isDumb(project)) {
      return ContainerUtil.emptyList();
    }
    else if (key == PhpClassIndex.KEY) {
      return PhpClassAliasIndex.getInstance(project).getClassesByName(name);
    }
    else if (key == PhpInterfaceIndex.KEY) {
      return PhpClassAliasIndex.getInstance(project).getInterfacesByName(name);
    }
    else if (key == PhpTraitIndex.KEY) {
      return PhpClassAliasIndex.getInstance(project).getTraitsByName(name);
    }
    else if (key == null) {
      return PhpClassAliasIndex.getInstance(project).getAllAliasesByName(name);
    }
    else {
      return ContainerUtil.emptyList();
    }
  }

  /**
   * Copies into a HashSet only when there are aliases. Aliases whose FQN equals a real element's
   * FQN, compared ignoring case, are skipped. The result is an unmodifiable view.
   */
  private static Collection<PhpClass> addAllWithUniqueFqn(Collection<PhpClass> elements, Collection<PhpClassAlias> aliases) {
    if (!aliases.isEmpty()) {
      elements = new HashSet<>(elements);
      Set<String> fqns = CollectionFactory.createCaseInsensitiveStringSet(elements.size());
      for (PhpClass phpClass : elements) {
        fqns.add(phpClass.getFQN());
      }
      for (PhpClassAlias alias : aliases) {
        if (!fqns.contains(alias.getFQN())) {
          elements.add(alias);
        }
      }
    }
    return Collections.unmodifiableCollection(elements);
  }

  @Override
  @NotNull
  public Collection<PhpClass> getClassesByFQN(String fqn) {
    StubIndexKey<String, PhpClass> key = PhpClassIndex.KEY;
    Collection<PhpClass> result = getClassesByFQNInternal(fqn, key);
    return addAliases(fqn, key, result);
  }

  /**
   * An intersection such as "\A&\B" is split, and the lookups for "\A" and "\B" are merged into
   * one set.
   */
  @NotNull
  public Collection<PhpClass> getClassesByFQNInternal(String fqn, StubIndexKey<String, PhpClass> key) {
    fqn = sanitizeParameters(fqn);
    if (fqn != null && fqn.contains("&")) {
      Collection collection =
        StringUtil.split(fqn, "&").stream().flatMap(f -> getByFqnCacheAware(f, key).stream()).collect(Collectors.toSet());
      return collection;
    }
    return getByFqnCacheAware(fqn, key);
  }

  @NotNull
  private Collection<PhpClass> getByFqnCacheAware(String fqn, StubIndexKey<String, PhpClass> key) {
    Map<String, Collection<PhpClass>> cache = getCache(key);
    return getByFQN(toFqn(fqn), cache, key);
  }

  /**
   * Only the class, interface and trait keys have caches. Any other key throws.
   */
  private Map<String, Collection<PhpClass>> getCache(StubIndexKey<String, PhpClass> key) {
    if (key == PhpClassIndex.KEY) {
      return PhpCaches.getInstance(project).classCache;
    }
    else if (key == PhpInterfaceIndex.KEY) {
      return PhpCaches.getInstance(project).interfaceCache;
    }
    else if (key == PhpTraitIndex.KEY) {
      return PhpCaches.getInstance(project).traitCache;
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Aliases are found by short name and kept when their namespace matches the FQN's. An empty fqn
   * leaves the result untouched.
   */
  private Collection<PhpClass> addAliases(String fqn,
                                          @Nullable StubIndexKey<String, PhpClass> key,
                                          Collection<PhpClass> result) {
    if (StringUtil.isEmpty(fqn)) {
      return result;
    }

    String name = PhpLangUtil.toShortName(fqn);
    Collection<PhpClassAlias> aliases = filterByNamespace(getAliasesByName(name, key), getNamespace(fqn));
    return addAllWithUniqueFqn(result, aliases);
  }

  @Override
  @NotNull
  public Collection<PhpClass> getInterfacesByFQN(String fqn) {
    StubIndexKey<String, PhpClass> key = PhpInterfaceIndex.KEY;
    Collection<PhpClass> result = getClassesByFQNInternal(fqn, key);
    return addAliases(fqn, key, result);
  }

  @Override
  @NotNull
  public Collection<PhpClass> getTraitsByFQN(String fqn) {
    StubIndexKey<String, PhpClass> key = PhpTraitIndex.KEY;
    Collection<PhpClass> result = getClassesByFQNInternal(fqn, key);
    return addAliases(fqn, key, result);
  }

  /**
   * Adds a leading backslash when missing, then concatenates classes, interfaces and traits
   * without removing duplicates, plus aliases of every kind.
   */
  @Override
  public @NotNull
  Collection<PhpClass> getAnyByFQN(String fqn) {
    if (!StringUtil.startsWithChar(fqn, '\\')) fqn = "\\" + fqn;
    Collection<PhpClass> classes = getClassesByFQNInternal(fqn, PhpClassIndex.KEY);
    Collection<PhpClass> interfaces = getClassesByFQNInternal(fqn, PhpInterfaceIndex.KEY);
    Collection<PhpClass> traits = getClassesByFQNInternal(fqn, PhpTraitIndex.KEY);
    Collection<PhpClass> result = new SmartList<>();
    result.addAll(classes);
    result.addAll(interfaces);
    result.addAll(traits);
    return addAliases(fqn, null, result);
  }

  /**
   * Removes type arguments so a generic name matches plain index keys. Null passes through.
   */
  @Contract("!null -> !null")
  @Nullable
  private static String sanitizeParameters(@Nullable String fqn) {
    if (fqn != null && PhpType.hasParameterizedPart(fqn)) {
      return PhpType.removeParametrisedType(fqn);
    }

    return fqn;
  }

  /**
   * Index entries are stored under the class path of the covered class, searched in project scope.
   * Each entry names a class, and only classes that are test classes are kept.
   */
  @Override
  @NotNull
  public Collection<PhpClass> getCoveringTestClasses(@NotNull Project project, @NotNull String targetClassFqn) {
    Collection collection = FileBasedIndex.getInstance().getValues(PhpUnitCoversIndex.KEY, PhpPathInfo.byClass(targetClassFqn),
                                                                   GlobalSearchScope.projectScope(project)).stream()
      .flatMap(Collection::stream)
      .flatMap(s -> getClassesByFQN(s.getClassFQN()).stream())
      .filter(PhpUnitUtil::isTestClass)
      .collect(Collectors.toList());
    return collection;
  }

  /**
   * Only methods declared in the test class itself that are test methods.
   */
  @NotNull
  private List<Method> getTestMethods(@NotNull String classFqn, @NotNull String methodName) {
    List list = StreamEx.of(getClassesByFQN(classFqn))
      .map(testClass -> testClass.findOwnMethodByName(methodName))
      .nonNull()
      .filter(PhpUnitUtil::isTestMethod).toList();
    return list;
  }

  /**
   * Collects index entries for every covering path of the method and maps each to test methods
   * found by class FQN and method name.
   */
  @Override
  @NotNull
  public Collection<Method> getCoveringTestMethods(@NotNull Project project, @NotNull Method method) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);

    List list = StreamEx.of(getCoveringPaths(method))
      .flatMap(path -> ContainerUtil.flatten(index.getValues(PhpUnitCoversIndex.KEY, path, scope)).stream())
      .toFlatList(path -> getTestMethods(path.getClassFQN(), path.getMethodName()));
    return list;
  }

  /**
   * For the method's class: an access path with flag true for every access level other than the
   * method's own, then a path for the method by name, its own access with flag false, and the
   * whole class.
   */
  @NotNull
  public static List<PhpPathInfo> getCoveringPaths(@NotNull Method method) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) {
      return Collections.emptyList();
    }

    String classFQN = containingClass.getFQN();
    String methodAccess = method.getAccess().toString();

    List<PhpPathInfo> result = Arrays.stream(PhpModifier.Access.values()).map(PhpModifier.Access::toString)
      .filter(a -> !StringUtil.equals(methodAccess, a))
      .map(a -> PhpPathInfo.byAccess(classFQN, a, true)).toList();
    result =
      ContainerUtil.append(result, PhpPathInfo.byMethod(classFQN, method.getName()), PhpPathInfo.byAccess(classFQN, methodAccess, false),
                           PhpPathInfo.byClass(classFQN));
    return result;
  }

  @Override
  public Collection<PhpClass> getTraitUsages(final PhpClass me) {
    // Cached on the trait element and recomputed after any PSI change.
    return CachedValuesManager.getCachedValue(me, () -> CachedValueProvider.Result.create(getTraitUsageInternal(me), PsiModificationTracker.MODIFICATION_COUNT));
  }

  /**
   * Each using FQN is looked up both as a class and as a trait, since traits can use traits.
   */
  @NotNull
  private Collection<PhpClass> getTraitUsageInternal(final PhpClass me) {
    final Collection<PhpClass> usages = new ArrayList<>();
    final Collection<String> traitUsagesByName = getTraitUsagesByFQN(me.getFQN());
    for (String usage : traitUsagesByName) {
      usages.addAll(getClassesByFQN(usage));
      usages.addAll(getTraitsByFQN(usage));
    }
    return usages;
  }

  /**
   * Direct users are added, and traits among them are followed recursively. Then the supers of me
   * not yet visited are added. visited ignores case and is shared across the recursion, so each
   * FQN is visited once.
   */
  @Override
  public Collection<PhpClass> getNestedTraitUsages(PhpClass me, @Nullable Collection<String> _visited) {
    Collection<PhpClass> result = new SmartList<>();

    Collection<String> visited = _visited != null ? _visited : PhpStringUtil.createCaseInsensitiveSet();

    String fqn = me.getFQN();
    if (!visited.add(fqn)) {
      return result;
    }

    Collection<PhpClass> direct = getTraitUsages(me);
    for (PhpClass aDirect : direct) {
      result.add(aDirect);

      if (aDirect.isTrait()) {
        Collection<PhpClass> usages = getNestedTraitUsages(aDirect, visited);
        result.addAll(usages);
      }
    }

    PhpClassHierarchyUtils.processSupers(me, false, true, aClass -> {
      if (visited.add(aClass.getFQN())) {
        result.add(aClass);
      }
      return true;
    });

    return result;
  }

  /**
   * Same traversal order as getNestedTraitUsages. A false from the processor stops the trait part
   * and returns false; in the super class walk it only ends that walk.
   */
  @Override
  public boolean processNestedTraitUsages(PhpClass me,
                                          @Nullable Collection<String> _visited,
                                          Processor<? super PhpClass> processor) {
    Collection<String> visited = _visited != null ? _visited : PhpStringUtil.createCaseInsensitiveSet();

    String fqn = me.getFQN();
    if (!visited.add(fqn)) {
      return true;
    }

    Collection<PhpClass> direct = getTraitUsages(me);
    for (PhpClass aDirect : direct) {
      if (!processor.process(aDirect)) return false;

      if (aDirect.isTrait() && !processNestedTraitUsages(aDirect, visited, processor)) {
        return false;
      }
    }

    PhpClassHierarchyUtils.processSupers(me, false, true, aClass -> {
      if (!visited.add(aClass.getFQN()) || processor.process(aClass)) {
        return true;
      }

      return false;
    });

    return true;
  }

  @Override
  protected List<String> filterKeys(Collection<String> keys, final ID id) {
    // Keeps only keys that some file in the search scope still holds.
    return ContainerUtil.filter(keys, key -> belongToProject(id, key));
  }

  private boolean belongToProject(@NotNull ID id, @NotNull String key) {
    return !FileBasedIndex.getInstance().getContainingFiles(id, key, getSearchScope()).isEmpty();
  }


  public Project getProject() {
    return project;
  }

  private static class PhpTypeProvidersKeysModificationTracker implements ModificationTracker {
    private static final PhpTypeProvidersKeysModificationTracker INSTANCE = new PhpTypeProvidersKeysModificationTracker();

    /**
     * The provider count is the modification count, so adding or removing a provider refreshes the
     * duplicate report, while swapping one for another keeps the same count.
     */
    @Override
    public long getModificationCount() {
      return PhpTypeProvider4.EP_NAME.getExtensionList().size();
    }
  }

  /**
   * A CollectUniquesProcessor that collects only strings the prefix matcher accepts, or every
   * string when the matcher is null.
   */
  public static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
    private final PrefixMatcher myPrefixMatcher;

    public CollectFilteredUniquesProcessor(PrefixMatcher prefixMatcher) {
      myPrefixMatcher = prefixMatcher;
    }

    @Override
    public boolean process(String s) {
      if (myPrefixMatcher != null && !myPrefixMatcher.prefixMatches(s)) {
        // Returns true for rejected keys so that key enumeration continues.
        return true;
      }
      return super.process(s);
    }
  }

}
