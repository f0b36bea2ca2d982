/*
 * Answers PHP class-alias queries for a project from three file-based indexes: alias short names
 * to alias FQNs, alias FQNs to declaration locations holding the original class FQN, and class
 * FQNs to alias FQNs. The per-kind name getters memoize calls to the public getAliasesByName
 * through maps from PhpCaches. The name-listing getters call it once per index key. Every key is
 * lowercased before lookup, so queries are case-insensitive.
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
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kotlin.LazyKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassAliasIndexImpl implements  PhpClassAliasIndex {
  private final Project myProject;

  public PhpClassAliasIndexImpl(@NotNull  Project project) {
    myProject = project;
  }

  @Override
  public @NotNull  Collection<String> getClassNames() {
    return getAliasNames(c -> (!c.isInterface() && !c.isTrait()));
  }

  @Override
  public @NotNull  Collection<String> getInterfaceNames() {
    return getAliasNames(PhpClass::isInterface);
  }

  @Override
  public @NotNull  Collection<String> getTraitNames() {
    return getAliasNames(PhpClass::isTrait);
  }

  /**
   * Keeps an index key only if at least one alias resolved for it in the project scope passes the
   * predicate; a null predicate returns the raw keys. Nothing here is cached, so cost grows with
   * the number of indexed names.
   */
  private @NotNull  Collection<String> getAliasNames(@Nullable Predicate<PhpClassAlias> predicate) {
    Collection<String> allKeys = FileBasedIndex.getInstance().getAllKeys(PhpClassAliasNameIndex.KEY, myProject);
    if (allKeys.isEmpty()) {
      return Collections.emptyList();
    }

    if (predicate == null) {
      return allKeys;
    }

    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    Collection<String> result = new SmartList<>();
    for (String key : allKeys) {
      Collection<PhpClassAlias> aliases = getAliasesByName(key, predicate, scope);
      if (!aliases.isEmpty()) {
        result.add(key);
      }
    }
    return result;
  }

  @Override
  public @NotNull  Collection<PhpClassAlias> getClassesByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).aliasesClassCache, c -> (!c.isInterface() && !c.isTrait()));
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getInterfacesByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).aliasesInterfaceCache, PhpClass::isInterface);
  }

  @Override
  public @NotNull  Collection<PhpClassAlias> getTraitsByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).aliasesTraitCache, PhpClass::isTrait);
  }

  @Override
  public @NotNull  Collection<PhpClassAlias> getAllAliasesByName(@NotNull String name) {
    return getAliasesByName(name, PhpCaches.getInstance(myProject).allAliasesCache, alias -> true);
  }

  /**
   * A name missing from the map is resolved and stored. Since an empty result is an empty
   * collection, not null, misses are remembered too. Each kind has its own map.
   */
  private Collection<PhpClassAlias> getAliasesByName(@NotNull String name, Map<String, Collection<PhpClassAlias>> cache, @Nullable Predicate<PhpClassAlias> predicate) {
    Collection<PhpClassAlias> aliases = cache.get(name);
    if (aliases != null) {
      return aliases;
    }
    aliases = getAliasesByName(name, predicate, PhpIndex.getInstance(myProject).getSearchScope());
    cache.put(name, aliases);
    return aliases;
  }

  @Override
  public @NotNull Collection<PhpClassAlias> getAliasesByName(@NotNull String name,
                                                             @Nullable Predicate<PhpClassAlias> predicate,
                                                             @NotNull GlobalSearchScope scope) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    // Keys are stored lowercased, so Foo\Bar and foo\bar read the same entry; each value is one
    // file's set of alias FQNs under that name.
    List<Set<String>> values = index.getValues(PhpClassAliasNameIndex.KEY, StringUtil.toLowerCase(name), scope);
    if (values.isEmpty()) {
      return Collections.emptyList();
    }

    List<PhpClassAlias> result = new SmartList<>();
    // An alias FQN can appear in several files' sets; resolving it twice would add duplicate
    // elements.
    Set<String> processedAliases = new HashSet<>();
    for (Set<String> aliases : values) {
      for (String alias : aliases) {
        if (!processedAliases.add(alias)) {
          continue;
        }
        Collection<VirtualFile> files = index.getContainingFiles(PhpClassAliasToClassIndex.KEY, StringUtil.toLowerCase(alias), scope);
        if (files.isEmpty()) {
          continue;
        }

        // Each declaration location becomes one alias element whose PSI call is found only when
        // the lazy value is read: the leaf at the stored offset is walked up to the enclosing
        // FunctionReference, stopping at a Statement.
        FileBasedIndex.ValueProcessor<PhpClassAliasToClassIndex.DeclarationLocation> processor = (file, locationData) -> {
          result.add(new PhpClassAliasImpl(alias, locationData.originalFqn, myProject, file, LazyKt.lazy(() -> {
            PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
            PsiElement element = psiFile == null ? null : psiFile.findElementAt(locationData.offset);
            return (FunctionReference)PhpPsiUtil.getParentByCondition(element, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
          })));
          return true;
        };

        for (VirtualFile file : files) {
          index.processValues(PhpClassAliasToClassIndex.KEY, StringUtil.toLowerCase(alias), file, processor, scope);
        }
      }
    }

    // Filtering runs after all elements are built; for example, PhpClass::isInterface keeps only
    // interface aliases.
    return predicate != null ? StreamEx.of(result).filter(predicate).toList() : result;
  }

  @Override
  public @NotNull  Collection<String> getClassFqnsByAlias(@NotNull String fqn) {
    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    // Several declarations of one alias can point at the same class; the set drops repeated
    // original FQNs.
    return StreamEx.of(FileBasedIndex.getInstance().getValues(PhpClassAliasToClassIndex.KEY, StringUtil.toLowerCase(fqn), scope))
      .map(loc -> loc.originalFqn)
      .toSet();
  }

  @Override
  public @NotNull  Collection<String> getAliasFqnsByClass(@NotNull String fqn) {
    GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
    // Reads the reverse index directly with the lowercased class FQN; the values are not
    // deduplicated here.
    return FileBasedIndex.getInstance().getValues(PhpClassToClassAliasIndex.KEY, StringUtil.toLowerCase(fqn), scope);
  }
}
