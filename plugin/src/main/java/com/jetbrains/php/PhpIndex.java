/*
 * Abstract per-project index of PHP named elements (classes, interfaces, traits, functions,
 * constants, variables, namespaces and use aliases) that callers query by short name, fully
 * qualified name, signature or name filter. getInstance returns the implementation the project
 * holds as a component, and every lookup is left abstract for that implementation. The only logic
 * with a body here is subclass traversal: processAllSubclasses walks getDirectSubclasses
 * depth-first and shares one visited collection across the whole walk. subclassExists builds on
 * that walk by turning a predicate into the processor's stop signal.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.Processor;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpIndex {

  @NotNull
  public static PhpIndex getInstance(@NotNull Project project) {
    // The result is whatever object the project returns for the PhpIndex class key, so every
    // static entry point shares one index instance per project.
    return project.getComponent(PhpIndex.class);
  }

  @NotNull
  protected abstract Collection<? extends PhpNamedElement> getBySignatureInternal(@NotNull String newSignature, @Nullable Set<String> implementations, int limit);

  @NotNull
  public abstract Collection<? extends PhpNamedElement> getBySignature(@NotNull String newSignature, @Nullable Set<String> implementations, int limit);

  @NotNull
  public abstract Collection<? extends PhpNamedElement> getBySignature(@NotNull String newSignature);

  public abstract GlobalSearchScope getSearchScope();

  @Nullable
  public abstract PhpClass getClassByName(@Nullable String fqn);

  @NotNull
  public abstract Collection<PhpClass> getClassesByName(@Nullable String fqn);

  @NotNull
  public abstract Collection<PhpClass> getInterfacesByName(@Nullable String fqn);

  public abstract Collection<PhpClass> getTraitsByName(String fqn);

  /**
   * Don't pass predefined class names here.
   */
  public abstract Collection<PhpClass> getClasses(@Nullable Set<String> namespaces, @NotNull String name);

  @NotNull
  public abstract Collection<PhpClass> getClassesByFQN(String name);

  @NotNull
  public abstract Collection<PhpClass> getInterfacesByFQN(String name);

  @NotNull
  public abstract Collection<PhpClass> getTraitsByFQN(String name);

  @NotNull
  public abstract Collection<PhpClass> getAnyByFQN(String name);

  public abstract Collection<PhpClass> getTraitUsages(PhpClass phpClass);

  public abstract Collection<PhpClass> getNestedTraitUsages(PhpClass phpClass, @Nullable Collection<String> processedTraitNames);

  @NotNull
  public abstract Collection<String> getTraitUsagesByFQN(@Nullable String fqn);

  @NotNull
  public abstract Collection<String> getAllClassNames(@Nullable PrefixMatcher nameFilter);

  protected abstract Collection<String> filterKeys(Collection<String> strings, ID index);

  @NotNull
  public abstract Collection<String> getChildNamespacesByParentName(@Nullable String namespaceName);

  @NotNull
  public abstract <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName);

  /**
   * See {@link #filterByNamespace(java.util.Collection, String)} as alternative.
   */
  @NotNull
  public abstract <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName, boolean isFQN);

  @NotNull
  public abstract Collection<Function> getFunctionsByFQN(@Nullable String name);

  @NotNull
  public abstract Collection<Function> getFunctionsByName(@Nullable String name);

  /**
   * Returns collection of matched variables
   */
  @NotNull
  public abstract Collection<Variable> getVariablesByName(@Nullable String name);

  @NotNull
  public abstract Collection<Constant> getConstantsByFQN(@Nullable String fqn);

  @NotNull
  public abstract Collection<Constant> getConstantsByName(@Nullable String name);

  /**
   * Returns collection of matched use aliases
   */
  @NotNull
  public abstract Collection<PhpUse> getUseAliasesByReferenceName(@Nullable String name);

  public abstract Collection<PhpUse> getUseAliasesByName(@Nullable String name);

  /**
   * Returns all possible subclasses of the {@code fqn}
   */
  @NotNull
  public abstract Collection<PhpClass> getAllSubclasses(@Nullable String fqn);

  /**
   * Returns only direct subclasses of the {@code fqn}
   */
  @NotNull
  public abstract Collection<PhpClass> getDirectSubclasses(@Nullable String fqn);

  /**
   * Passes each subclass of the {@code fqn}, direct or not, to the processor until it returns false (then this returns
   * false); classes already in {@code visited} are skipped with their subclasses, and each class passed is added to it.
   */
  public boolean processAllSubclasses(@NotNull String fqn, @NotNull Collection<PhpClass> visited, @NotNull Processor<? super PhpClass> processor) {
    // Only direct subclasses come from the index here; indirect ones are reached by recursing on
    // each subclass's FQN below.
    for (PhpClass subclass : getDirectSubclasses(fqn)) {
      // Collection.add returns false when the class is already present, so a class reached again
      // through another path is skipped together with its subtree. Its subtree was already walked
      // from the first visit, and this also keeps a cyclic hierarchy from recursing forever.
      if (!visited.add(subclass)) continue;
      // The walk is pre-order: the processor sees a class before its descendants. A false from the
      // processor or from any nested call short-circuits the || and is returned straight up,
      // ending the walk. For A with direct subclasses B and C, where D extends B, the order is B,
      // D, C; if the processor returns false for D, C is never visited and the call returns false.
      if (!processor.process(subclass) || !processAllSubclasses(subclass.getFQN(), visited, processor)) return false;
    }
    // True means every reachable subclass was processed without a stop, including the case where
    // the class has no subclasses at all.
    return true;
  }

  public boolean processAllSubclasses(@NotNull String fqn, @NotNull Processor<? super PhpClass> processor) {
    // A fresh HashSet starts each top-level walk with nothing visited, so duplicate detection
    // depends on PhpClass equals and hashCode.
    return processAllSubclasses(fqn, new java.util.HashSet<>(), processor);
  }

  /** Whether some direct or indirect subclass of the class passes the condition. */
  public boolean subclassExists(@NotNull PhpClass aClass, @NotNull java.util.function.Predicate<? super PhpClass> condition) {
    // The processor returns the negated condition, so the walk stops at the first matching
    // subclass and returns false, which the outer negation turns into true. If nothing matches, or
    // there are no subclasses, the walk returns true and this returns false. With subclasses B and
    // D and a condition true only for D, B continues the walk, D stops it, and the result is true.
    return !processAllSubclasses(aClass.getFQN(), subclass -> !condition.test(subclass));
  }

  @NotNull
  public abstract Collection<String> getAllInterfaceNames();

  @NotNull
  public abstract Collection<String> getAllTraitNames();

  @NotNull
  public abstract Collection<String> getAllFunctionNames(@Nullable PrefixMatcher nameFilter);

  @NotNull
  public abstract Collection<String> getAllVariableNames(@Nullable PrefixMatcher nameFilter);

  @NotNull
  public abstract Collection<String> getAllConstantNames(@Nullable PrefixMatcher nameFilter);

  public abstract Collection<PhpNamespace> getNamespacesByName(String name);

  public abstract PhpType completeType(@NotNull Project project, @NotNull PhpType type, @NotNull Set<String> visited);

  public abstract PhpType completeThis(@NotNull PhpType phpType, @Nullable String clazz, @NotNull Set<String> visited);

  // Members the chosen PhpIndexImpl implements and callers use, which this copy of the index lacked.

  public abstract Collection<PhpClass> getLibClassesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key);

  public abstract Collection<PhpClass> getLibInterfacesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key);

  public abstract Collection<String> getAllChildNamespacesFqns(@NotNull String parentNamespaceFqn);

  public abstract Collection<String> getAllClassFqns(@Nullable PrefixMatcher prefixMatcher);

  public abstract Collection<String> getAllInterfacesFqns(@Nullable PrefixMatcher prefixMatcher);

  public abstract Collection<String> getClassAliasesNames();

  public abstract Collection<String> getInterfaceAliasesNames();

  public abstract Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope);

  public abstract Collection<? extends PhpNamedElement> getTypeMethods(@NotNull String classSign, @Nullable Set<String> visited,
                                                                       Map<String, String> providers, int depth);

  @NotNull
  public abstract Collection<PhpClass> getCoveringTestClasses(@NotNull Project project, @NotNull String targetClassFqn);

  @NotNull
  public abstract Collection<Method> getCoveringTestMethods(@NotNull Project project, @NotNull Method method);

  public abstract boolean processNestedTraitUsages(PhpClass me, @Nullable Collection<String> _visited, Processor<? super PhpClass> processor);
}
