/*
 * Answers PHP class-alias queries for one project from three file-based indexes. A name lookup
 * maps the lower-cased alias name to sets of alias FQNs through PhpClassAliasNameIndex. It then
 * maps each alias FQN to its files and declaration locations through PhpClassAliasToClassIndex,
 * building one PhpClassAliasImpl per location whose PSI statement is resolved lazily. The per-kind
 * name lookups go through PhpCaches caches keyed by name, while the overload that takes a scope
 * queries the indexes on every call. Kind filtering by class, interface or trait runs as a
 * predicate after all aliases are built.
 */
package com.jetbrains.php.lang.classAlias;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.caches.CostAdaptiveCache;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassAliasImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasToClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassToClassAliasIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kotlin.LazyKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassAliasIndexImpl implements PhpClassAliasIndex {

  private final Project myProject;

  public PhpClassAliasIndexImpl(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @NotNull Collection<String> getClassNames() {
    // A class here is any alias that is neither an interface nor a trait, the same predicate used
    // by getClassesByName.
    return getAliasNames(p -> !p.isInterface() && !p.isTrait());
  }

  @Override
  public @NotNull Collection<String> getInterfaceNames() {
    return getAliasNames(PhpClass::isInterface);
  }

  @Override
  public @NotNull Collection<String> getTraitNames() {
    return getAliasNames(PhpClass::isTrait);
  }

  /**
   * With a null condition the raw index keys are returned unchanged. Otherwise each key is fully
   * resolved in the project search scope through the uncached overload, and kept only if at least
   * one resulting alias passes the condition, so the cost grows with the number of alias names.
   */
  private @NotNull Collection<String> getAliasNames(@Nullable Predicate<PhpClassAlias> condition) {
    Collection<String> aliasNames = FileBasedIndex.getInstance().getAllKeys(PhpClassAliasNameIndex.KEY, myProject);
    if (!aliasNames.isEmpty()) {
      if (condition == null) {
        return aliasNames;
      }
      else {
        GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
        Collection<String> result = new SmartList<>();
        for (String alias : aliasNames) {
          if (!getAliasesByName(alias, condition, scope).isEmpty()) {
            result.add(alias);
          }
        }
        return result;
      }
    }
    return Collections.emptyList();
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getClassesByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).aliasesClassCache,
                            p -> !p.isInterface() && !p.isTrait());
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getInterfacesByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).aliasesInterfaceCache,
                            PhpClass::isInterface);
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getTraitsByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).aliasesTraitCache,
                            PhpClass::isTrait);
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getAllAliasesByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).allAliasesCache, p -> true);
  }

  /**
   * The scope is read only inside the compute function, so a cached entry reflects the search
   * scope at the moment it was first computed for that name.
   */
  private Collection<PhpClassAlias> getAliasesByName(@NotNull String name,
                                                     CostAdaptiveCache<Collection<PhpClassAlias>> cache,
                                                     @Nullable Predicate<PhpClassAlias> condition) {
    return cache.getOrCompute(name,
                              key -> getAliasesByName(key, condition, PhpIndex.getInstance(myProject).getSearchScope()));
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getAliasesByName(@NotNull String name,
                                                             @Nullable Predicate<PhpClassAlias> condition,
                                                             @NotNull GlobalSearchScope scope) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    // Keys are stored lower-cased, which makes the lookup case-insensitive. Each element of the
    // list is one set of alias FQNs recorded under that name.
    List<Set<String>> allAliases = index.getValues(PhpClassAliasNameIndex.KEY,
                                                   StringUtil.toLowerCase(name),
                                                   scope);
    if (!allAliases.isEmpty()) {
      List<PhpClassAlias> result = new SmartList<>();
      Set<String> processedAliases = new HashSet<>();
      for (Set<String> classAliases : allAliases) {
        for (String alias : classAliases) {
          // An alias FQN can appear in sets from several files. Skipping repeats means each FQN is
          // resolved once, and that single pass still collects its locations from every file found
          // next.
          if (!processedAliases.add(alias)) continue;
          Collection<VirtualFile> actualClasses = index.getContainingFiles(PhpClassAliasToClassIndex.KEY,
                                                                           StringUtil.toLowerCase(alias),
                                                                           scope);
          if (!actualClasses.isEmpty()) {
            // One processor is shared by all files of this alias. Each location yields an alias
            // object pairing the alias FQN with the original class FQN. The PSI lookup is
            // deferred: it finds the element at the stored offset and climbs to the enclosing
            // function call, stopping at a statement boundary. Returning true keeps iteration
            // going.
            FileBasedIndex.ValueProcessor<PhpClassAliasToClassIndex.DeclarationLocation> valueProcessor = (file, location) -> {
              result.add(new PhpClassAliasImpl(alias, location.originalFqn, myProject, file,
                                               LazyKt.lazy(
                                                 () -> {
                                                   PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
                                                   PsiElement element = psiFile != null ? psiFile.findElementAt(location.offset) : null;
                                                   return PhpPsiUtil.getParentByCondition(element, FunctionReference.INSTANCEOF,
                                                                                          Statement.INSTANCEOF);
                                                 })));
              return true;
            };
            // Processing values one file at a time restricts each call to that file, so every
            // location is paired with the file it came from.
            for (VirtualFile actualClass : actualClasses) {
              index.processValues(PhpClassAliasToClassIndex.KEY,
                                  StringUtil.toLowerCase(alias),
                                  actualClass,
                                  valueProcessor,
                                  scope);
            }
          }
        }
      }
      // The condition is applied to the fully built list, so every alias is constructed even when
      // most are then discarded.
      return condition != null
             ? StreamEx.of(result).filter(condition).toList()
             : result;
    }
    return Collections.emptyList();
  }

  /**
   * Reads the locations recorded for the lower-cased alias FQN and keeps only their original class
   * FQNs, collected into a set so that duplicates across files collapse.
   */
  public @NotNull Collection<String> getClassFqnsByAlias(@NotNull String fqn) {
    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    return StreamEx.of(FileBasedIndex.getInstance().getValues(PhpClassAliasToClassIndex.KEY,
                                                              StringUtil.toLowerCase(fqn), scope))
      .map(location -> location.originalFqn)
      .toSet();
  }

  @Override
  public @NotNull Collection<String> getAliasFqnsByClass(@NotNull String fqn) {
    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    // This is the reverse mapping, from a lower-cased class FQN to its alias FQNs. The values come
    // back as the index returns them, with no deduplication, unlike getClassFqnsByAlias.
    return FileBasedIndex.getInstance().getValues(PhpClassToClassAliasIndex.KEY,
                                                                                 StringUtil.toLowerCase(fqn), scope);
  }
}
