/*
 * Resolves PHP member accesses such as `$a->b`, `A::b` or `parent::b` to the declarations they
 * name, and works out their types and deferred type signatures. Local resolution uses only the
 * qualifier's local type, this file's top-level definitions and the enclosing class. Global
 * resolution looks up the qualifier's classes in `PhpIndex`, walks trait users, `class-string`
 * arguments and subclasses, and caches its result per element. Result types replace
 * `$this`/`static` with the containing class and substitute generic templates from the qualifier's
 * instantiation. Deep `->` chains are measured and cut off at a fixed depth so that resolution
 * stays bounded.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IdempotenceChecker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public abstract class MemberReferenceImpl extends PhpBaseMemberReference implements MemberReference {
  /**
   * Skipped when collecting subclasses: `lookInSubclasses` returns nothing for it, and
   * `subclasses` filters it out of the qualifier types.
   */
  private static final String STD_CLASS = "\\stdClass";

  /**
   * Caches the static `resolveLocal(PhpBaseMemberReference)` result for each reference, with the
   * reference itself as the dependency, so repeated `resolveLocal()` calls reuse one set.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<Collection<? extends PhpNamedElement>, PhpBaseMemberReference>
    RESOLVE_LOCAL_PROVIDER = new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.MemberReference.resolveLocal", (given) ->
    CachedValueProvider.Result.create(resolveLocal(given), given));

  /**
   * Default qualifier typing, the qualifier's global type. `resolveInHierarchy` compares providers
   * against this exact instance to decide whether a result may be cached.
   */
  final static Function<PhpExpression, PhpType> CLASS_REFERENCE_TYPE_PROVIDER = PhpTypedElement::getGlobalType;

  /**
   * Caches `doGetDepth` per expression; `getDepth` and `chainIsTooDeep` read it.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<Integer, PhpExpression> DEPTH_PROVIDER = new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.MemberReference.depth", (given) ->
    CachedValueProvider.Result.create(doGetDepth(given), given));

  protected MemberReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull PhpModifier.State getReferenceType() {
    PhpExpression ref = getClassReference();
    if (ref != null) {
      // The Variable and FieldReference checks keep `$parent` or `$x->parent`, whose name is also
      // "parent", from counting as the keyword.
      if (!(ref instanceof Variable) && !(ref instanceof FieldReference) && "parent".equals(ref.getName())) {
        return PhpModifier.State.PARENT;
      }

      // Whitespace between the qualifier and `::` is skipped, so `A ::b` is still STATIC.
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(ref, true);
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
        return PhpModifier.State.STATIC;
      }
    }

    return PhpModifier.State.DYNAMIC;
  }

  @Override
  public boolean hasNullSafeDereference() {
    // Walks down the qualifier chain. For `$a?->b->c`, the link `c` has `->` after `$a?->b`, so
    // the walk moves to `$a?->b`, where `?` follows `$a`, and returns true.
    MemberReference current = this;
    while (current instanceof MemberReferenceImpl memberReference) {
      if (memberReference.isNullSafeDereference()) {
        return true;
      }
      PhpExpression reference = current.getClassReference();
      // A qualifier that is not a member access ends the chain with no null-safe link found.
      if (!(reference instanceof MemberReference)) return false;
      current = (MemberReference) reference;
    }
    // Reached only when the chain meets a MemberReference of another implementation, which answers
    // for the rest of the chain.
    return current.hasNullSafeDereference();
  }

  public boolean isNullSafeDereference() {
    PhpExpression reference = this.getClassReference();
    // True when the first non-whitespace token after this reference's own qualifier is `?`, that
    // is, the `?->` form. It tests only this link; `hasNullSafeDereference` covers the chain.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference, true), PhpTokenTypes.opQUEST);
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, RESOLVE_LOCAL_PROVIDER);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    return getType(resolveLocal());
  }

  /**
   * Works in two passes. The first collects each element's type strings and, for class members,
   * turns `$this` and `static` into the member's containing class, so a method in `\A` returning
   * `static` yields `\A`. The second pass sees a `static` only from non-member elements. With a
   * ClassReference qualifier, that `static` stops the pass and returns the names gathered so far
   * plus the qualifier's local type.
   */
  protected @NotNull PhpType getType(Collection<? extends PhpNamedElement> phpNamedElements) {
    PhpType resultType = new PhpType();
    for (PhpNamedElement element : phpNamedElements) {
      PhpType type = getResolvedElementType(element);
      Collection<String> types = type.getTypesWithParametrisedParts();

      for (String s : types) {
        if (!"$this".equals(s) && !"static".equals(s) || !(element instanceof PhpClassMember)) {
          resultType.add(s);
        }
        else {
          resultType.add(((PhpClassMember)element).getContainingClass());
        }
      }
    }

    PhpExpression classReference = getClassReference();
    PhpType outType = new PhpType();

    for (String name : resultType.getTypesWithParametrisedParts()) {
      if (name.equals("static") && classReference instanceof ClassReference) {
        return outType.add(((ClassReference)classReference).resolveLocalType());
      }

      outType.add(name);
    }

    return outType;
  }

  /**
   * If possible, replace template types in resulting type with actual ones
   */
  protected @NotNull PhpType getResolvedElementType(PhpNamedElement resolvedElement) {
    // Only methods are rewritten. The qualifier's type is searched for a generic instantiation of
    // the method's class, and that class's template names are mapped to the actual arguments and
    // substituted into the return type. Any other case returns the declared type unchanged.
    PhpType baseType = resolvedElement.getType();
    if (resolvedElement instanceof Method) {
      Method method = (Method)resolvedElement;
      PhpClass containingClass = method.getContainingClass();
      PhpExpression classReference = getClassReference();
      if (containingClass != null && classReference != null) {
        // A PhpReference qualifier is typed by local resolution only; other expressions use
        // `getType()`.
        PhpType classReferenceType = classReference instanceof PhpReference ? ((PhpReference)classReference).resolveLocalType() : classReference.getType();
        String instantiation = PhpGenericsBaseExtendedWithGenericTypeProvider.findGenericInstantiationType(classReferenceType, containingClass.getFQN());
        if (instantiation != null) {
          Map<String, String> mapping = PhpClassImpl.createGenericMappingFromInstantiation(containingClass, instantiation);
          PhpType type = PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(baseType, mapping, 0);
          return type;
        }
      }
    }

    return baseType;
  }

  /**
   * Local resolution works only for a PhpReference qualifier; any other qualifier, or none, yields
   * an empty set. `$this` resolves in the enclosing non-trait class. Otherwise each type of the
   * qualifier's elements is matched against this file's top-level definitions, or against the
   * anonymous class it names, and every non-trait class found is searched for the member.
   */
  static @NotNull Collection<? extends PhpNamedElement> resolveLocal(@NotNull PhpBaseMemberReference reference) {
    Set<PhpNamedElement> result = new HashSet<>();
    PhpExpression classReference = reference.getClassReference();

    if (classReference instanceof PhpReference) {
      // Chains of depth 100 or more resolve to nothing, which bounds the recursion through
      // qualifiers.
      if (chainIsTooDeep(classReference)) {
        return Collections.emptySet();
      }

      if (PhpLangUtil.isThisReference(classReference)) {
        Set<? extends PhpNamedElement> c = resolveThisReference(reference);
        // Null means there is no enclosing class or it is a trait; resolution then falls through
        // to the general type-based path.
        if (c != null) {
          result.addAll(c);
          return result;
        }
      }

      Collection<? extends PhpNamedElement> phpNamedElements;

      // A variable is its own named element, so its type drives the lookup without resolving it
      // further.
      if (classReference instanceof Variable) {
        phpNamedElements = Collections.singleton((Variable) classReference);
      } else {
        phpNamedElements = ((PhpReference)classReference).resolveLocal();
      }

      for (PhpNamedElement element : phpNamedElements) {
        PhpType type = element.getType();
        Collection<String> types = type.getTypes();
        PsiFile file = reference.getContainingFile();
        // Outside a PhpFile there are no top-level definitions, and the element contributes
        // nothing.
        if (file instanceof PhpFile) {
          MultiMap<String, PhpNamedElement>  defs = ((PhpFile)file).getTopLevelDefs();
          for (String fqn : types) {
            /* only non-trait classes among the top level definitions matter here */
            Collection<PhpNamedElement> aClasses = fqn.startsWith("__anonymous@") ?
                                                   Collections.singleton(PhpCompletionContributor.findAnonymousClass(reference, fqn)) :
                                                   defs.get(fqn);
            for (PhpNamedElement aClass : aClasses) {
              if (aClass instanceof PhpClass && !((PhpClass)aClass).isTrait()) {
                Set<? extends PhpNamedElement> elements = reference.resolveMember((PhpClass)aClass, true);
                result.addAll(elements);
              }
            }
          }
        }
      }
    }
    return result;
  }

  @Nullable
  public static Set<? extends PhpNamedElement> resolveThisReference(@NotNull PhpBaseMemberReference reference) {
    // Returns null, not an empty set, when there is no enclosing class or it is a trait, so
    // callers can tell "not applicable" from "no member".
    PhpClass aClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    if (aClass != null && !aClass.isTrait()) {
      return reference.resolveMember(aClass, true);
    }
    return null;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    return resolveGlobal(CLASS_REFERENCE_TYPE_PROVIDER);
  }

  public static Collection<? extends PhpNamedElement> resolveInHierarchy(@NotNull MemberReference memberReference) {
    return resolveInHierarchy((PhpBaseMemberReference)memberReference, CLASS_REFERENCE_TYPE_PROVIDER);
  }

  /**
   * Only the default provider's results are cached, and the cache is dropped on any change to the
   * PSI modification count.
   */
  public static Collection<? extends PhpNamedElement> resolveInHierarchy(@NotNull PhpBaseMemberReference memberReference,
                                                                         Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    if (classReferenceTypeProvider != CLASS_REFERENCE_TYPE_PROVIDER) {
      // results of other type providers are not cached
      return resolveInHierarchyInner(memberReference, classReferenceTypeProvider);
    } else {
      return CachedValuesManager.getCachedValue(memberReference, () -> {
        return CachedValueProvider.Result.createSingleDependency(resolveInHierarchyInner(memberReference, classReferenceTypeProvider),
                                                                 PsiModificationTracker.MODIFICATION_COUNT);
      });
    }
  }

  private static Collection<? extends PhpNamedElement> resolveInHierarchyInner(@NotNull PhpBaseMemberReference memberReference,
                                                                               Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    PhpExpression classReference = memberReference.getClassReference();
    // The provider is applied even to a null qualifier, but its types are then ignored by the next
    // line, which uses an empty set.
    PhpType classReferenceType = classReferenceTypeProvider.apply(classReference).filterPlurals().filter(PhpType.ARRAY);
    Collection<String> classReferenceTypes = classReference != null ? classReferenceType.getTypesWithParametrisedParts() : Collections.emptySet();
    // Writes the reference, qualifier and computed types to the idempotence trace when that
    // logging is on.
    if (classReference != null && IdempotenceChecker.isLoggingEnabled()) {
      IdempotenceChecker.logTrace(String.format("Resolve member reference: %s\nClass reference: %s\n Class type: %s", memberReference.getText(), classReference.getText(), classReferenceTypes));
    }
    return resolveInHierarchyInner(memberReference, classReferenceTypes, classReferenceType);
  }

  /**
   * Each qualifier FQN is handled by one of three branches. If it names the enclosing class, the
   * member is resolved there; a trait with no result falls back to the classes that use it. If it
   * is a `class-string` with an instantiation, the first class named by the type argument is used.
   * Otherwise candidate classes come from the index, local classes and anonymous classes.
   */
  private static Collection<? extends PhpNamedElement> resolveInHierarchyInner(PhpBaseMemberReference memberReference, Collection<String> classReferenceTypes, PhpType classReferenceType) {
    Project project = memberReference.getProject();
    Set<PhpNamedElement> result = new HashSet<>();
    PhpClass aClass = PhpPsiUtil.getParentOfClass(memberReference, true, PhpClass.class);

    for (String fqn : classReferenceTypes) {
      String genericInstantiationType = PhpGenericsBaseExtendedWithGenericTypeProvider.findGenericInstantiationType(classReferenceType, fqn);
      if (aClass != null && PhpLangUtil.equalsClassNames(aClass.getFQN(), fqn)) {
        result.addAll(memberReference.resolveMemberWithGenerics(aClass, false, genericInstantiationType));
        if (result.isEmpty() && aClass.isTrait()) {
          // Counts the trait users visited, so the walk stops after 1000 of them.
          AtomicInteger count = new AtomicInteger(0); // we don't want indefinite loop here
          PhpIndex.getInstance(project).processNestedTraitUsages(aClass, null, (traitUser) -> {
            Set<? extends PhpNamedElement> elements = memberReference.resolveMemberWithGenerics(traitUser, false, genericInstantiationType);
            result.addAll(elements);
            // Returning false stops the walk, which happens once 100 elements are gathered or the
            // 1000th user has been processed.
            return result.size() < 100 && count.incrementAndGet() < 1000;
          });
        }
        continue;
      }

      if (fqn.startsWith("\\class-string") && genericInstantiationType != null) {
        // The first parametrized part of the instantiation is taken as the class name, and only
        // the first index match for it is searched.
        List<String> parts = PhpType.getParametrizedParts(genericInstantiationType);
        if (!parts.isEmpty()) {
          String className = parts.get(0);
          Collection<PhpClass> classes = PhpIndex.getInstance(memberReference.getProject()).getAnyByFQN(className);
          if (!classes.isEmpty()) {
            result.addAll(memberReference.resolveMemberWithGenerics(classes.iterator().next(), false, genericInstantiationType));
          }
        }
        continue;
      }

      Collection<PhpClass> classes = findClasses(memberReference, fqn);
      // When the enclosing class is among the candidates, only it is searched, so members visible
      // from inside it win over the other same-named classes.
      if (aClass != null && classes.contains(aClass)) {
        result.addAll(memberReference.resolveMemberWithGenerics(aClass, false, genericInstantiationType));
      }
      else {
        for (PhpClass phpClass : classes) {
          if (tryToAddMembersFromContextClass(memberReference, result, aClass, phpClass)) {
            continue;
          }
          result.addAll(memberReference.resolveMemberWithGenerics(phpClass, false, genericInstantiationType));
        }
      }
    }

    return PhpReferenceImpl.extendedResolve2(memberReference, result);
  }

  /**
   * When `PhpClassHierarchyUtils.isSuperClass(aClass, phpClass, false)` holds and every member the
   * enclosing class resolves is private, those members are added in place of the candidate's. The
   * method returns true, and the caller then skips the candidate.
   */
  private static boolean tryToAddMembersFromContextClass(PhpBaseMemberReference memberReference, Set<PhpNamedElement> result, PhpClass aClass, PhpClass phpClass) {
    // Switch to context if possible:
    //   Alfa $alfa
    //   $alfa->willItVarInline()
    //
    //   class Alfa { public function willItVarInline() { return "x"; } }
    //   class Beta extends Alfa { private function willItVarInline() { return 42; } }
    if (aClass != null && PhpClassHierarchyUtils.isSuperClass(aClass, phpClass, false)) {
      Set<? extends PhpNamedElement> elementsFromContextClass = memberReference.resolveMember(aClass, true);
      // The emptiness check matters because `ContainerUtil.all` is true for an empty set, which
      // would otherwise add nothing yet skip the candidate.
      if (!elementsFromContextClass.isEmpty() && ContainerUtil.all(elementsFromContextClass,
                                                                   element -> (element instanceof PhpClassMember) &&
                                                                              (((PhpClassMember) element).getModifier().isPrivate()))) {
        result.addAll(elementsFromContextClass);
        return true;
      }
    }
    return false;
  }

  /**
   * Delegates resolving member to subclasses in case the qualifier is not resolvable to a particular class (not applicable for static usages).
   *
   * @param memberReference reference that tries to look in subclasses
   * @param classFqn fqn of the class that defines the member being resolved, can be either interface or class
   */
  public static Stream<? extends PhpNamedElement> lookInSubclasses(Project project, @NotNull MemberReference memberReference, @NotNull String classFqn) {
    return lookInSubclasses(project, (PhpBaseMemberReference)memberReference, classFqn);
  }

  /**
   * Returns nothing for a static ClassReference that cannot resolve in subclasses, for other
   * implementations and for stdClass. If every global type of the qualifier is a plain class,
   * subclasses of those types are searched; otherwise subclasses of `classFqn` are searched. When
   * every class found for `classFqn` is an interface, the subclasses' superclasses and traits join
   * in, and each class is searched once.
   */
  static Stream<? extends PhpNamedElement> lookInSubclasses(Project project, @NotNull PhpBaseMemberReference memberReference, @NotNull String classFqn) {
    PhpExpression classReference = memberReference.getClassReference();
    if (memberReference.isStatic() && classReference instanceof ClassReference
        && !PhpLangUtil.canBeResolvedInSubclasses(classReference)) {
      return Stream.empty();
    }
    if (!(memberReference instanceof MemberReferenceImpl) || PhpLangUtil.equalsClassNames(STD_CLASS, classFqn)) {    // stdClass has no methods by definition
      return Stream.empty();
    }

    PhpIndex index = PhpIndex.getInstance(project);
    PhpType classReferenceType = (classReference != null) ? classReference.getGlobalType() : PhpType.EMPTY;
    // `ContainerUtil.and` is true for an empty type set, so a qualifier with no types takes this
    // branch, has no subclasses and yields an empty stream.
    boolean classReferenceResolveOnlyToClasses = ContainerUtil.and(classReferenceType.getTypes(), (type) -> isPlainClass(index, type));
    Collection<PhpClass> classesByFQN = index.getAnyByFQN(classFqn);
    // The emptiness check stops an unknown `classFqn` from counting as all-interfaces.
    boolean allInterfaces = !classesByFQN.isEmpty() && ContainerUtil.all(classesByFQN, PhpClass::isInterface);
    StreamEx<PhpClass> subclasses = classReferenceResolveOnlyToClasses ? subclasses(index, classReferenceType.getTypes()) : subclasses(index, Collections.singleton(classFqn));
    // for an interface, also look in the super classes and traits of its subclasses
    if (allInterfaces) {
      subclasses = withSuperClasses(subclasses);
    }
    return subclasses
      .distinct()
      .flatMap(subclass -> memberReference.resolveMember(subclass, true).stream())
      .distinct();
  }

  /**
   * Gathers into one set what `processSuperClasses` reports for each subclass, plus the traits of
   * each newly added class. When a class is already in the set, the processor returns false, which
   * ends that subclass's walk.
   */
  private static StreamEx<PhpClass> withSuperClasses(Stream<PhpClass> subclasses) {
    Collection<PhpClass> res = new HashSet<>();
    subclasses.forEach(subclass ->
                         PhpClassHierarchyUtils.processSuperClasses(subclass, true, true, superClass -> {
                           if (res.add(superClass)) {
                             PhpClassHierarchyUtils.processSuperTraits(superClass, res::add);
                             return true;
                           }
                           return false;
                     }));
    return StreamEx.of(res);
  }

  /**
   * stdClass is dropped here as well, so it never feeds `getAllSubclasses`.
   */
  private static StreamEx<PhpClass> subclasses(PhpIndex index, @NotNull Set<@NlsSafe String> fqns) {
    return StreamEx.of(fqns)
              .filter(t -> !PhpLangUtil.equalsClassNames(STD_CLASS, t))
              .flatMap(fqn -> subClasses(index, fqn));
  }

  /**
   * For a trait FQN, the classes using the trait are added, since they carry its members.
   */
  private static Stream<PhpClass> subClasses(PhpIndex index, String fqn) {
    Stream<PhpClass> subclasses = index.getAllSubclasses(fqn).stream();
    Collection<PhpClass> traits = index.getTraitsByFQN(fqn);
    if (!traits.isEmpty()) {
      return Stream.concat(subclasses, traits.stream().flatMap(t -> index.getTraitUsages(t).stream()));
    }
    return subclasses;
  }

  /**
   * Also true when the index has no class for the FQN, because `and` over an empty collection is
   * true.
   */
  private static boolean isPlainClass(PhpIndex index, String fqn) {
    return ContainerUtil.and(index.getAnyByFQN(fqn), (c) -> !c.isInterface() && !c.isTrait());
  }

  /**
   * An `__anonymous@` name carries an offset in this file: for `__anonymous@120`, the class at
   * offset 120 is taken, and a non-numeric suffix makes `parseInt` throw. Local classes of the
   * reference are joined with the index or anonymous result.
   */
  private static @NotNull @Unmodifiable Collection<PhpClass> findClasses(@NotNull PhpBaseMemberReference reference, @NotNull String fqn) {
    Collection<PhpClass> classes;
    if (fqn.startsWith("__anonymous@")) {
      PhpClass phpClass = PsiTreeUtil.findElementOfClassAtOffset(reference.getContainingFile(), Integer.parseInt(fqn.substring("__anonymous@".length())), PhpClass.class, true);
      classes = phpClass != null ? Collections.singletonList(phpClass) : ContainerUtil.emptyList();
    } else {
      classes = PhpIndex.getInstance(reference.getProject()).getAnyByFQN(fqn);
    }
    return ContainerUtil.union(PhpLangUtil.getLocalClasses(reference, fqn), classes);
  }

  public static int getDepth(PhpExpression reference) {
    // A missing qualifier has depth 0.
    if (reference == null) {
      return 0;
    }
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(reference, DEPTH_PROVIDER);
  }

  /**
   * Counts the member-access links under the given expression: `$a->b` gives 1 and `$a->b->c`
   * gives 2. The pre-increment stops the loop at 102, so the value never exceeds 102 however long
   * the chain is.
   */
  private static int doGetDepth(PhpExpression reference) {
    int d = 0;
    while (reference instanceof MemberReference && ++d <= 101) {
      reference = ((MemberReference)reference).getClassReference();
    }
    return d;
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    PhpExpression reference = getClassReference();

    if (reference instanceof ClassReference && PhpLangUtil.isParentReference(reference)) {
      // use containing class declaration, rather than Type of the reference
      com.jetbrains.php.lang.psi.elements.Function method = PhpPsiUtil.getParentOfClass(reference, com.jetbrains.php.lang.psi.elements.Function.class);
      PhpClass containingClass = (method instanceof Method) ? ((Method) method).getContainingClass() : null;
      if (containingClass != null) {
        String rs = PhpTypeSignatureKey.CLASS.sign(containingClass.getFQN());
        return Collections.singletonList(PhpTypeSignatureKey.PARENT.sign(getTypeSignatureKey().sign(rs + "." + getName())));
      }
    }
    Collection<String> result = new ArrayList<>();
    if (reference != null) {
      // don't add signatures of forms $x.foo or (new X).bar for heavy complex types
      Set<String> types = reference.getType().getTypesWithParametrisedParts();
      for (String type : types) {
        if (PhpParameterBasedTypeProvider.estimateComplexity(type) > PhpIndexImpl.getMaxDepth() || PhpType.isNotExtendablePrimitiveType(type)) {
          continue;
        }
        if (type.startsWith("\\class-string")) {
          for (String part : PhpType.getParametrizedParts(type)) {
            result.add(getTypeSignatureKey().sign(part + "." + getName()));
          }
        }
        else {
          String rs = PhpTypeSignatureKey.CLASS.signIfUnsigned(type);
          // `extractClassReference` treats the first two characters as the key prefix, so a
          // signature of two characters or fewer holds no class.
          if (rs.length() > 2) {
            result.add(
              isFluentMethodCall(rs) // return static/$this
              ? rs
              : getTypeSignatureKey().sign(rs + "." + getName())
            );
          }
        }
      }
      if (reference instanceof Variable && mayHaveDynamicClassFQN(this)) {
        for (String dynamicClassFQN : ClassReferenceImpl.inferDynamicClassReferenceFQNs((Variable)reference)) {
          result.add(PhpOptionalCompletionTP.TYPE_KEY.sign(getTypeSignatureKey().sign(dynamicClassFQN + '.' + getName())));
        }
      }
    }
    return result;
  }

  /**
   * Looks up method's return type and checks if it resolves to the types specified in {@code signature}
   */
  private boolean isFluentMethodCall(String signature) {
    if (!isSignedByCurrentMemberReference(signature)) {
      return false;
    }
    String inner = extractClassReference(signature);
    if (!(PhpTypeSignatureKey.METHOD.isSigned(inner)) || !isSignedByCurrentMemberReference(inner)) {
      return false;
    }
    String innerClassSignature = extractClassReference(inner);
    String innerClassFqn = innerClassSignature.length() > 2 ? innerClassSignature.substring(2) : innerClassSignature;
    final PsiFile file = getContainingFile();
    if (file instanceof PhpFile) {
      for (PhpNamedElement def : ((PhpFile)file).getTopLevelDefs().get(innerClassFqn)) {
        if (def instanceof PhpClass) {
          PhpClass phpClass = (PhpClass)def;
          Method method = phpClass.findOwnMethodByName(getName());
          if (method != null) {
            PhpReturnType returnType = (PhpReturnType)method.getTypeDeclaration();
            if (returnType != null) {
              PhpType declared = returnType.getType();
              if (declared.isEmpty()) {
                return false;
              }
              else {
                return ContainerUtil.exists(declared.getTypes(), (t) -> PhpTypeSignatureKey.SELF_CLASS.isSigned((String)t) || PhpLangUtil.equalsClassNames(PhpType.removeParametrisedType((String)t), phpClass.getFQN()));
              }
            }
            return false;
          }
        }
      }
    }
    return false;
  }

  private static @NotNull String extractClassReference(String signature) {
    // Returns the text between the two-character prefix and the last dot, for example `\A` from a
    // signature ending in `\A.foo`.
    return signature.substring(2, signature.lastIndexOf('.'));
  }

  private boolean isSignedByCurrentMemberReference(String rs) {
    // Besides the key, the text after the last dot must equal this member's name exactly.
    return getTypeSignatureKey().isSigned(rs) && rs.substring(rs.lastIndexOf('.') + 1).equals(getName());
  }

  /**
   * Each concrete member kind supplies the key used to sign its own `type.name` signatures.
   */
  protected abstract PhpTypeSignatureKey getTypeSignatureKey();

  /**
   * True for static access through a variable other than `$this`, as in `$cls::foo()`.
   */
  public static boolean mayHaveDynamicClassFQN(@NotNull PhpBaseMemberReference memberReference) {
    PhpExpression classReference = memberReference.getClassReference();
    return classReference instanceof Variable && !PhpLangUtil.isThisReference(classReference)
           && memberReference.isStatic();
  }

  public static boolean chainIsTooDeep(PhpExpression classReference) {
    // The limit of 100 is below the most `doGetDepth` can return, 102, so very long chains are
    // always caught.
    return getDepth(classReference) >= 100;
  }
}
