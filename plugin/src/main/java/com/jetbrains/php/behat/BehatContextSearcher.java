/*
 * Collects the PHP files that hold Behat context classes. It starts at the context interface
 * supplied by BehatUtil and walks all its subclasses recursively. For each subclass it adds the
 * files of every indexed class with the same fully qualified name, and it gathers the traits those
 * classes use. Trait files are added after the walk, and only for traits that are still valid.
 * Files build up in one set per instance, filtered by the optional condition.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatContextSearcher {

  /**
   * Trait calls run from depth 0, and recursion continues only while depth is below 10. Traits are
   * therefore gathered through eleven nesting levels, and the deepest level's own traits are
   * ignored.
   */
  private static final int MAX_TRAIT_INVESTIGATION_DEPTH = 10;

  @NotNull
  private final Project myProject;
  @Nullable
  private final Condition<PsiFile> myFileFilter;

  @NotNull
  private final Set<PsiFile> myContextFiles;

  public BehatContextSearcher(@NotNull Project project) {
    this(project, null);
  }

  public BehatContextSearcher(@NotNull Project project, @Nullable Condition<PsiFile> fileFilter) {
    myProject = project;
    myFileFilter = fileFilter;
    myContextFiles = new THashSet<PsiFile>();
  }

  @NotNull
  public Set<PsiFile> findContextFiles() {
    final Set<PhpClass> traits = new THashSet<PhpClass>();
    final PhpClass contextInterface = BehatUtil.getContextInterface(myProject);
    if (contextInterface != null) {
      findFilesByContextClass(contextInterface, traits);
    }

    for (PhpClass trait : traits) {
      if (trait.isValid()) {
        addFile(trait);
      }
    }

    return myContextFiles;
  }

  private void findFilesByContextClass(@NotNull PhpClass clazz, @NotNull Set<PhpClass> traits) {
    if (clazz.isValid()) {
      addFile(clazz);
      findFilesBySubclasses(clazz, traits);
    }
  }

  private void findFilesBySubclasses(@NotNull PhpClass clazz, @NotNull Set<PhpClass> traits) {
    if (!clazz.isValid()) {
      return;
    }

    // Each subclass is also recursed into, so one class can be reached along several paths. The
    // file set removes the duplicates.
    final Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getAllSubclasses(clazz);
    for (PhpClass subclass : subclasses) {
      if (subclass.isValid()) {
        final Project project = clazz.getProject();
        // Looking classes up by FQN pulls in every class with that name, so each duplicate
        // definition contributes its own file.
        final Collection<PhpClass> allSubClasses = PhpIndex.getInstance(project).getAnyByFQN(subclass.getFQN());
        for (PhpClass aClass : allSubClasses) {
          addFile(aClass);
          collectTraits(aClass, traits, 0);
        }
        findFilesBySubclasses(subclass, traits);
      }
    }
  }

  private static void collectTraits(@NotNull final PhpClass clazz, @NotNull final Set<PhpClass> allTraits, final int depth) {
    PhpClass[] traits = clazz.getTraits();
    for (PhpClass trait : traits) {
      // The contains check stops trait cycles and repeated work. Recursion goes only into entries
      // that really are traits.
      if (!allTraits.contains(trait)) {
        allTraits.add(trait);
        if (depth < MAX_TRAIT_INVESTIGATION_DEPTH) {
          if (trait.isTrait()) {
            collectTraits(trait, allTraits, depth + 1);
          }
        }
      }
    }
  }

  private void addFile(@NotNull PhpClass trait) {
    PsiFile file = trait.getContainingFile();
    // A null filter accepts every file.
    if (myFileFilter == null || myFileFilter.value(file)) {
      myContextFiles.add(file);
    }
  }
}
