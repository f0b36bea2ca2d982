package com.jetbrains.php.lang.classAlias;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;

import java.util.Collection;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class_alias() declarations of a project: their names by kind of the aliased class, and the
 * aliases by name or by the class they stand for.
 */
public interface PhpClassAliasIndex {
  static @NotNull PhpClassAliasIndex getInstance(@NotNull Project project) {
    return project.getService(PhpClassAliasIndex.class);
  }

  @NotNull Collection<String> getClassNames();

  @NotNull Collection<String> getInterfaceNames();

  @NotNull Collection<String> getTraitNames();

  @NotNull Collection<PhpClassAlias> getClassesByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getInterfacesByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getTraitsByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getAllAliasesByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getAliasesByName(@NotNull String name, @Nullable Predicate<PhpClassAlias> condition,
                                                      @NotNull GlobalSearchScope scope);

  @NotNull Collection<String> getAliasFqnsByClass(@NotNull String fqn);
}
