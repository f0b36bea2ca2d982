/*
 * Moves the classes of dropped files and folders in two passes over one shared set of usages.
 * findUsages collects, for each class that has settings, its declaration, its references and its
 * text matches, and `add` records which settings each usage belongs to. performMainRefactoring
 * runs the first rewrite step on each recorded usage. performPostRefactoring runs the second step,
 * then moves the PHP files and the non-PHP files, removes dropped folders left empty, and
 * optimizes imports in the rewritten files. A usage that `add` did not record is never rewritten,
 * because both perform methods look up its settings first.
 */
package com.jetbrains.php.refactoring.move.dnd;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.move.PhpMoveClassSettings;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassUsageInfo;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassUsageInfoProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Moves the classes of dropped files and folders: each class into its own target namespace (references rewritten as
 * the move-class refactoring rewrites them), each file into its target folder, the non-PHP files beside them too; the
 * dropped folders left empty are removed.
 */
public class PhpMoveClassesDragAndDropProcessor extends PhpBaseRefactoringProcessor {
  private final List<PsiDirectory> mySourceDirectories;
  private final List<PhpClass> myClasses;
  /**
   * Settings keyed by the class FQN as getFQN returns it; a dropped class with no entry here is
   * neither rewritten nor moved.
   */
  private final Map<String, PhpMoveClassSettings> myClassFqnToSettings;
  /**
   * Each non-PHP file with the base folder and relative path it moves to; these files get no
   * reference rewriting.
   */
  private final Map<PsiFile, PhpFileCreationInfo> myNonPhpFilesToMove;
  private final GlobalSearchScope myScope;
  private final boolean mySearchInComments;
  private final boolean mySearchTextOccurrences;
  /** The file each class stands in now, and its settings; taken before the move rewrites the classes. */
  private final Map<PsiFile, PhpMoveClassSettings> myFileToSettings = new LinkedHashMap<>();
  /**
   * Keyed by object identity, so each usage found keeps its own settings even if two usages
   * compare equal; only usages that passed through `add` have an entry.
   */
  private final Map<UsageInfo, PhpMoveClassSettings> myUsageToSettings = new IdentityHashMap<>();

  public PhpMoveClassesDragAndDropProcessor(@NotNull Project project,
                                            @NotNull List<PsiDirectory> sourceDirectories,
                                            @NotNull List<PhpClass> classes,
                                            @NotNull Map<String, PhpMoveClassSettings> classFqnToSettings,
                                            @NotNull Map<PsiFile, PhpFileCreationInfo> nonPhpFilesToMove,
                                            @NotNull GlobalSearchScope scope,
                                            boolean searchInComments,
                                            boolean searchTextOccurrences) {
    super(project);
    mySourceDirectories = sourceDirectories;
    myClasses = classes;
    myClassFqnToSettings = classFqnToSettings;
    myNonPhpFilesToMove = nonPhpFilesToMove;
    myScope = scope;
    mySearchInComments = searchInComments;
    mySearchTextOccurrences = searchTextOccurrences;
    for (PhpClass clazz : classes) {
      PhpMoveClassSettings settings = classFqnToSettings.get(clazz.getFQN());
      // putIfAbsent lets the first listed class of a file decide where that file goes: for a file
      // holding classes A then B, both with settings, the file follows A's settings.
      if (settings != null) myFileToSettings.putIfAbsent(clazz.getContainingFile(), settings);
    }
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return myClasses.toArray(PsiElement.EMPTY_ARRAY);
      }

      @Override
      public String getProcessedElementsHeader() {
        return getCommandName();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> result = new ArrayList<>();
    for (PhpClass clazz : myClasses) {
      PhpMoveClassSettings settings = myClassFqnToSettings.get(clazz.getFQN());
      // A class without settings, or one made invalid since the drop, adds no usages at all.
      if (settings == null || !clazz.isValid()) continue;
      // The scope holder is found once per class and shared by its declaration usage and all its
      // reference usages.
      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
      add(result, PhpMoveClassUsageInfoProvider.createDeclarationUsageInfo(scopeHolder, settings), settings);
      ReferencesSearch.search(clazz, myScope).forEach(reference -> {
        add(result, PhpMoveClassUsageInfoProvider.createReferenceUsageInfo(scopeHolder, settings, reference), settings);
      });
      String fqn = clazz.getFQN();
      String namespace = settings.getDestinationNamespace();
      // The new qualified name is the destination namespace, a backslash, then the short name; an
      // empty namespace gives just the name, e.g. "App\Model" and "User" give "App\Model\User",
      // while "" and "User" give "User".
      findNonCodeUsages(clazz, PhpLangUtil.toName(fqn), (StringUtil.isEmpty(namespace) ? "" : namespace + "\\") + clazz.getName(), result,
                        mySearchInComments, mySearchTextOccurrences);
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  private void add(@NotNull List<UsageInfo> result, PhpMoveClassUsageInfo usage, @NotNull PhpMoveClassSettings settings) {
    // A provider may return null for a declaration or reference it cannot handle; such a usage is
    // dropped and gets no settings entry.
    if (usage == null) return;
    result.add(usage);
    myUsageToSettings.put(usage, settings);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      PhpMoveClassSettings settings = myUsageToSettings.get(usage);
      if (usage instanceof PhpMoveClassUsageInfo && settings != null) {
        // Every recorded usage gets its first step before any usage gets its second step in
        // performPostRefactoring.
        PhpMoveClassUsageInfo.runFirstStep((PhpMoveClassUsageInfo)usage, myProject, settings.getDestinationNamespace(),
                                           settings.getClassForRefactoring());
      }
      else if (usage instanceof NonCodeUsageInfo) {
        // Text and comment matches are not rewritten here; they are only handed to the inherited
        // collection.
        myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
      }
    }
  }

  @Override
  protected void performPostRefactoring(UsageInfo[] usages) {
    // A set, so a file returned by several second steps has its imports optimized only once.
    Set<PsiFile> affectedFiles = new HashSet<>();
    for (UsageInfo usage : usages) {
      PhpMoveClassSettings settings = myUsageToSettings.get(usage);
      if (usage instanceof PhpMoveClassUsageInfo && settings != null) {
        PsiFile file = PhpMoveClassUsageInfo.runSecondStep((PhpMoveClassUsageInfo)usage, myProject, settings.getDestinationNamespace(),
                                                           settings.getClassForRefactoring());
        if (file != null) affectedFiles.add(file);
      }
    }
    // Files are moved only after all reference rewrites; a file moves only when both its base
    // folder and its file path are set.
    for (Map.Entry<PsiFile, PhpMoveClassSettings> entry : myFileToSettings.entrySet()) {
      PhpMoveClassSettings settings = entry.getValue();
      if (settings.getBaseDirectory() != null && settings.getFilePath() != null) {
        moveFile(entry.getKey(), settings.getBaseDirectory(), settings.getFilePath());
      }
    }
    for (Map.Entry<PsiFile, PhpFileCreationInfo> entry : myNonPhpFilesToMove.entrySet()) {
      moveFile(entry.getKey(), entry.getValue().getBaseDirectory(), entry.getValue().getRelativePath());
    }
    // Runs after all file moves, so folders those moves have emptied are found empty.
    for (PsiDirectory directory : mySourceDirectories) {
      deleteIfEmpty(directory);
    }
    // Moves and deletions can leave some collected files invalid, so those are dropped before
    // import optimization.
    affectedFiles.removeIf(file -> !file.isValid());
    optimizeImports(affectedFiles);
  }

  /** Moves the file into the folder of the relative path (its last segment is the file name) under the base folder. */
  private static void moveFile(@NotNull PsiFile file, @NotNull PsiDirectory baseDirectory, @NotNull String relativePath) {
    // A file already invalidated, e.g. deleted during an earlier step, is skipped.
    if (!file.isValid()) return;
    PsiDirectory target = PhpFileCreator.createDirectory(StringUtil.split(relativePath, "/"), baseDirectory);
    // No move when the file already sits in the target folder.
    if (!target.equals(file.getContainingDirectory())) {
      MoveFilesOrDirectoriesUtil.doMoveFile(file, target);
    }
  }

  private static void deleteIfEmpty(@NotNull PsiDirectory directory) {
    if (!directory.isValid()) return;
    // Depth-first: subfolders are handled before their parent, so in a/b with b empty, b is
    // deleted first and then a, now with no files or subfolders, is deleted too.
    for (PsiDirectory subdirectory : directory.getSubdirectories()) {
      deleteIfEmpty(subdirectory);
    }
    if (directory.getFiles().length == 0 && directory.getSubdirectories().length == 0) {
      directory.delete();
    }
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpBundle.message("refactoring.move.classes.dnd.name");
  }
}
