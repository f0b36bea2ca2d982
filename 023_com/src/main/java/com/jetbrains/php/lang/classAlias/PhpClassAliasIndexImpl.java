/*
 * Answers class-alias queries for a project from file-based indexes. A name lookup reads alias
 * FQNs from PhpClassAliasNameIndex, then uses PhpClassAliasToClassIndex to find each declaring
 * file and offset, where a PhpClassAliasImpl is built or reused from the project-wide PhpCaches
 * alias cache. The class, interface and trait getters all collect the aliases first and then apply
 * a kind predicate. Name listing runs a full alias lookup for each index key so that the same
 * predicate can be applied. Keys are lowercased before every value lookup.
 */
package com.jetbrains.php.lang.classAlias;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kotlin.LazyKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassAliasIndexImpl implements PhpClassAliasIndex {

    private final @NotNull Project myProject;

    public PhpClassAliasIndexImpl(@NotNull Project project) {myProject = project;}

    @Override
    public @NotNull Collection<String> getClassNames() {
        // Plain classes are aliases that are neither interfaces nor traits.
        return getAliasNames(it -> !it.isInterface() && !it.isTrait());
    }

    @Override
    public @NotNull Collection<String> getInterfaceNames() {
        return getAliasNames(PhpClass::isInterface);
    }

    @Override
    public @NotNull Collection<String> getTraitNames() {
        return getAliasNames(PhpClass::isTrait);
    }

    private @NotNull Collection<String> getAliasNames(@Nullable Predicate<PhpClassAlias> filter) {
        final Collection<String> names = FileBasedIndex.getInstance().getAllKeys(PhpClassAliasNameIndex.KEY, myProject);

        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        // With no filter the raw key set is returned, without resolving whether any alias behind a
        // key still exists.
        if (filter == null) {
            return names;
        }

        // keeping only names having aliases accepted by the filter
        final Collection<String> classes = ContainerUtil.newSmartList();
        // Each key costs a complete getAliasesByName resolution, so listing is proportional to
        // keys times declarations.
        for (String name : names) {
            if (!getAliasesByName(name, filter).isEmpty()) {
                classes.add(name);
            }
        }

        return classes;
    }

    @Override
    public @NotNull Collection<PhpClassAlias> getClassesByName(@NotNull String name) {
        return getAliasesByName(name, it -> !it.isInterface() && !it.isTrait());
    }

    @Override
    public @NotNull Collection<PhpClassAlias> getInterfacesByName(@NotNull String name) {
        return getAliasesByName(name, PhpClass::isInterface);
    }

    @Override
    public @NotNull Collection<PhpClassAlias> getTraitsByName(@NotNull String name) {
        return getAliasesByName(name, PhpClass::isTrait);
    }

    /**
     * Defaults the scope to the PhpIndex search scope so the kind-specific getters see the same
     * files as other PHP lookups.
     */
    private Collection<PhpClassAlias> getAliasesByName(@NotNull String name, @Nullable Predicate<PhpClassAlias> filter) {
        return getAliasesByName(name, filter, PhpIndex.getInstance(myProject).getSearchScope());
    }

    @Override
    public @NotNull Collection<PhpClassAlias> getAliasesByName(@NotNull String name,
                                                               @Nullable Predicate<PhpClassAlias> filter,
                                                               @NotNull GlobalSearchScope scope) {
        final FileBasedIndex index = FileBasedIndex.getInstance();

        // collecting fqns of aliases with the given name
        final List<Set<String>> values = index.getValues(PhpClassAliasNameIndex.KEY, name.toLowerCase(), scope);
        // getValues yields one set per file containing the key, for example name "foo" mapping to
        // both \A\Foo and \B\Foo.
        if (values.isEmpty()) {
            return Collections.emptyList();
        }

        final List<PhpClassAlias> classes = ContainerUtil.newSmartList();
        for (Set<String> fqns : values) {
            for (String fqn : fqns) {
                // locating declarations of the alias to resolve the aliased class
                final Collection<VirtualFile> files = index.getContainingFiles(PhpClassAliasToClassIndex.KEY, fqn.toLowerCase(), scope);
                if (!files.isEmpty()) {
                    // Built per FQN because the lambda captures fqn for the alias it constructs.
                    FileBasedIndex.ValueProcessor<PhpClassAliasToClassIndex.DeclarationLocation> collector = (file, location) -> {
                        final Map<String, PhpClassAlias> cache = PhpCaches.getInstance(myProject).classAliasCache;
                        // The key identifies one declaration, for example
                        // "/src/a.php:120:\Orig\Cls", so repeated lookups reuse the same alias
                        // instance.
                        final String key = file.getPath() + ':' + location.offset + ':' + location.originalFqn;
                        classes.add(cache.computeIfAbsent(key, __ ->
                                new PhpClassAliasImpl(fqn, location.originalFqn, myProject, file, LazyKt.lazy(() -> {
                                    final PsiFile psi = PsiManager.getInstance(myProject).findFile(file);
                                    final PsiElement item = psi != null ? psi.findElementAt(location.offset) : null;
                                    return (FunctionReference) PhpPsiUtil.getParentByCondition(item, true, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
                                }))));
                        // Returning true keeps the index processing further values.
                        return true;
                    };

                    for (VirtualFile file : files) {
                        // Values are read file by file so the collector receives the VirtualFile
                        // it needs for the cache key and lazy PSI lookup.
                        index.processValues(PhpClassAliasToClassIndex.KEY, fqn.toLowerCase(), file, collector, scope);
                    }
                }
            }
        }

        // Filtering happens after construction, so aliases rejected here still sit in the shared
        // cache.
        return filter != null ? StreamEx.of(classes).filter(filter).toList() : classes;
    }

    /**
     * Several declarations of one alias may name different originals; toSet removes duplicates
     * among them.
     */
    public @NotNull Collection<String> getClassFqnsByAlias(@NotNull String fqn) {
        final GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
        return StreamEx.of(FileBasedIndex.getInstance().getValues(PhpClassAliasToClassIndex.KEY, fqn.toLowerCase(), scope))
                .map(it -> it.originalFqn)
                .toSet();
    }

    @Override
    public @NotNull Collection<String> getAliasFqnsByClass(@NotNull String fqn) {
        final GlobalSearchScope scope = PhpIndex.getInstance(myProject).getSearchScope();
        return FileBasedIndex.getInstance().getValues(PhpClassToClassAliasIndex.KEY, fqn.toLowerCase(), scope);
    }
}
