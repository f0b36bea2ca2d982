/*
 * Lets PHP files and directories be dragged into another project directory while their classes'
 * namespaces are updated. canMove filters the dragged items: each must be a non-vendor content
 * file or a non-empty, non-source-root directory. At least one of them must hold a file whose only
 * definition is a single class that follows PSR naming, or that can follow it once a PSR root is
 * detected. canMove also stores on the first element whether success depended only on that root
 * detection. doMove reads the stored flag for statistics and rejects duplicate names. It then
 * either runs PhpMoveClassesDragAndDropProcessor directly with a suggested namespace or falls back
 * to PhpMoveClassesDragAndDropDialog.
 */
package com.jetbrains.php.refactoring.move.dnd;

import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.move.PhpMoveDelegateBase;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceDialog;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveDragAndDropCounter;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.PhpNamespaceByFilesProvider;
import com.jetbrains.php.roots.PhpNamespaceByParentDirContentsProvider;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.roots.PhpSourceRootTemplate;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class PhpMoveClassesDragAndDropHandlerDelegate extends PhpMoveDelegateBase {
  /**
   * User-data key that carries the PSR-detection flag from canMove to doMove, where it is logged
   * through PhpMoveDragAndDropCounter.
   */
  private static final Key<Boolean> FUS_MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION = Key.create("php.move.succeeded.psr.roots.detection");

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, final @Nullable PsiReference reference) {
    // The registry flag defaults to true, so this delegate is active unless that registry key is
    // turned off.
    if (!Registry.is("php.enable.move.classes.dnd", true)) return false;

    // During indexing the PSI lookups below would be unreliable, so the drop is refused.
    if (targetContainer == null || DumbService.isDumb(targetContainer.getProject())) {
      return false;
    }
    if (!isValidTarget(targetContainer, elements)) {
      return false;
    }

    boolean hasSingleClassPhpFiles = false;
    HashSet<PhpSourceRootTemplate> detectedRoots = new HashSet<>();
    //stays true only if no moved file matched its PSR namespace without source root detection
    Ref<Boolean> moveSucceededOnlyBecauseOfPsrRootsDetection = Ref.create(Boolean.TRUE);
    for (PsiElement element : elements) {
      if (!(element instanceof PsiFileSystemItem)) {
        return false;
      }
      if (element instanceof PsiDirectory && ProjectRootsUtil.isSourceRoot((PsiDirectory)element)) {
        return false;
      }
      // An empty directory has no class to move, so it is refused before the content scan.
      if (element instanceof PsiDirectory && element.getChildren().length == 0) {
        return false;
      }
      VirtualFile vFile = ((PsiFileSystemItem)element).getVirtualFile();
      if (!ProjectRootManager.getInstance(element.getProject()).getFileIndex().isInContent(vFile)) return false;
      // Anything inside a directory named vendor is refused.
      if (VfsUtilCore.findContainingDirectory(vFile, "vendor") != null) return false;
      // The compound assignment always evaluates the call, so every element is scanned and adds
      // its detected roots even after an earlier element already matched.
      hasSingleClassPhpFiles |= hasSingleClassPhpFiles(element, detectedRoots, moveSucceededOnlyBecauseOfPsrRootsDetection);
    }
    //if more than one template is detected, we consider the situation impossible
    if (!hasSingleClassPhpFiles || detectedRoots.size() > 1) {
      return false;
    }
    elements[0].putUserData(FUS_MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION, moveSucceededOnlyBecauseOfPsrRootsDetection.get());
    return super.canMove(elements, targetContainer, reference);
  }

  @VisibleForTesting
  static boolean hasSingleClassPhpFiles(PsiElement element, HashSet<PhpSourceRootTemplate> detectedRoots) {
    return hasSingleClassPhpFiles(element, detectedRoots, null);
  }

  private static boolean hasSingleClassPhpFiles(PsiElement element,
                                                HashSet<PhpSourceRootTemplate> detectedRoots,
                                                Ref<Boolean> moveSucceededOnlyBecauseOfPsrRootsDetection) {
    // Breadth-first walk over subdirectories; visited guards against revisiting a directory, and
    // the walk stops at the first valid file, so later files add nothing to detectedRoots or the
    // flag.
    if (element instanceof PsiDirectory) {
      Queue<PsiDirectory> queue = new ArrayDeque<>();
      Set<PsiDirectory> visited = new HashSet<>();
      queue.offer((PsiDirectory)element);
      while (!queue.isEmpty()) {
        PsiDirectory dir = queue.poll();
        for (PsiElement child : dir.getChildren()) {
          if (child instanceof PsiFile && isValidSingleClassFile(child, detectedRoots, moveSucceededOnlyBecauseOfPsrRootsDetection)) {
            return true;
          }
          if (child instanceof PsiDirectory && visited.add((PsiDirectory)child)) {
            queue.offer((PsiDirectory)child);
          }
        }
      }
      return false;
    }
    return isValidSingleClassFile(element, detectedRoots, moveSucceededOnlyBecauseOfPsrRootsDetection);
  }

  @Override
  public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
    if (targetElement instanceof PsiDirectory) {
      // A directory target only has to lie in project content; other targets are judged by the
      // base class.
      return ProjectRootManager.getInstance(targetElement.getProject())
        .getFileIndex()
        .isInContent(((PsiDirectory)targetElement).getVirtualFile());
    }

    return super.isValidTarget(targetElement, sources);
  }

  public static boolean isValidSingleClassFile(@Nullable PsiElement element, @NotNull Set<PhpSourceRootTemplate> detectedRoots) {
    return isValidSingleClassFile(element, detectedRoots, null);
  }

  private static boolean isValidSingleClassFile(@Nullable PsiElement element,
                                                @NotNull Set<PhpSourceRootTemplate> detectedRoots,
                                                @Nullable Ref<Boolean> moveSucceededOnlyBecauseOfPsrRootDetection) {
    PhpFile file = ObjectUtils.tryCast(element, PhpFile.class);
    if (file == null) {
      return false;
    }
    Collection<PhpNamedElement> fileDefs = file.getTopLevelDefs().values();
    List<PhpNamedElement> namespaces = ContainerUtil.filter(fileDefs, PhpNamespace.INSTANCEOF);
    // A valid file has at most one namespace and exactly one class. The size check below allows
    // only use statements besides them: namespace App, one use and class Bar gives 3 definitions
    // against 1+1+1 and passes, while an added function makes 4 and fails.
    if (namespaces.size() > 1) {
      return false;
    }
    List<PhpNamedElement> classes = ContainerUtil.filter(fileDefs, PhpClass.INSTANCEOF);
    if (classes.size() != 1) {
      return false;
    }
    int usesCount = ContainerUtil.count(fileDefs, PhpUse.INSTANCEOF);
    if (fileDefs.size() > classes.size() + namespaces.size() + usesCount) {
      return false;
    }
    PhpNamedElement namespace = ContainerUtil.getOnlyItem(namespaces);
    // A direct PSR match clears the shared flag, so the move no longer counts as succeeding only
    // because of root detection.
    if (isValidPsrNamespace(file, namespace, ContainerUtil.getOnlyItem(classes))) {
      ObjectUtils.consumeIfNotNull(moveSucceededOnlyBecauseOfPsrRootDetection, ref -> ref.set(Boolean.FALSE));
      return true;
    }
    // A class in the global namespace that fails the name check has no namespace to detect a root
    // from.
    if (namespace == null) {
      return false;
    }
    // Otherwise a PSR root template is inferred from the file location and namespace FQN; it is
    // added to detectedRoots so that canMove can refuse conflicting templates.
    PhpSourceRootTemplate psrRoot = PhpPsrNamespaceRootDetector.detectPsrRoot(file.getProject(), file, namespace.getFQN());
    if (psrRoot == null) {
      return false;
    }
    detectedRoots.add(psrRoot);
    return true;
  }

  private static boolean isValidPsrNamespace(PhpFile file,
                                             @Nullable PhpNamedElement namespace,
                                             @NotNull final PhpNamedElement clazz) {
    String name = file.getName();
    int dotIndex = name.indexOf('.');
    // A name without a dot, or one starting with a dot, has no usable base name and fails.
    if (dotIndex <= 0) {
      return false;
    }
    // The part before the first dot must match the class name: Foo.php or Foo.test.php both give
    // Foo for class Foo.
    if (!PhpLangUtil.equalsClassNames(name.substring(0, dotIndex), clazz.getNameCS())) {
      return false;
    }
    // A class in the global namespace passes on the file-name match alone.
    if (namespace == null) {
      return true;
    }
    List<String> psrBasedNamespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(file.getContainingDirectory());
    // The namespace FQN is compared in presentable form against the namespaces the PSR provider
    // suggests for the file's directory.
    return psrBasedNamespaces.contains(PhpLangUtil.toPresentableFQN(namespace.getFQN()));
  }

  /**
   * Collects the first top-level class of each PHP file under the element, recursing into
   * directories into a set. Other files are appended to nonPhpFiles, and non-file elements yield
   * nothing.
   */
  static @NotNull Collection<PhpClass> extractClasses(@Nullable PsiElement element, List<PsiFile> nonPhpFiles) {
    if (element instanceof PsiDirectory) {
      return Arrays.stream(element.getChildren())
        .flatMap(fileOrDir -> extractClasses(fileOrDir, nonPhpFiles).stream())
        .collect(Collectors.toSet());
    }

    if (!(element instanceof PhpFile)) {
      if (element instanceof PsiFile) {
        nonPhpFiles.add((PsiFile)element);
      }
      return Collections.emptyList();
    }

    PhpClass clazz = ObjectUtils
      .tryCast(ContainerUtil.find(((PhpFile)element).getTopLevelDefs().values(), PhpClass.INSTANCEOF), PhpClass.class);
    return clazz != null ? Collections.singletonList(clazz) : Collections.emptyList();
  }

  @Override
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.move.classes.dnd.name");
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    if (!(targetContainer instanceof PsiDirectory)) return;
    List<PsiFileSystemItem> elementsToMove = ContainerUtil.filterIsInstance(elements, PsiFileSystemItem.class);
    // canMove admitted only file system items, so the filter is expected to keep every element.
    assert elements.length == elementsToMove.size();

    // Case-insensitive, so dragging A.php and a.php together is refused, since they would collide
    // in the target directory.
    Set<String> resultNames = CollectionFactory.createCaseInsensitiveStringSet();
    for (PsiFileSystemItem element : elementsToMove) {
      if (!resultNames.add(element.getName())) {
        String message = RefactoringBundle.getCannotRefactorMessage(
          PhpBundle.message("refactoring.move.classes.dnd.files.with.the.same.name.error"));
        CommonRefactoringUtil.showErrorMessage(RefactoringBundle.message("move.title"), message, null, project);
        return;
      }
    }
    // The flag was stored on elements[0] by canMove for the same drop.
    PhpMoveDragAndDropCounter.getMOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION()
      .log(project, elements[0].getUserData(FUS_MOVE_SUCCEEDED_BECAUSE_OF_PSR_DETECTION));

    String suggestedNamespace = suggestNamespace(project, (PsiDirectory)targetContainer);
    // With no suggestion, the dialog opens with an empty namespace for the user to fill in.
    if (StringUtil.isEmpty(suggestedNamespace)) {
      new PhpMoveClassesDragAndDropDialog(project, elementsToMove, "", ((PsiDirectory)targetContainer).getVirtualFile()).show();
    } else {
      try {
        // With a suggestion the move runs without a dialog, using the settings for searching
        // comments, strings and text occurrences.
        PhpMoveClassesDragAndDropProcessor processor =
          PhpMoveClassesDragAndDropDialog.createProcessor(project,
                                                     elementsToMove,
                                                     PhpLangUtil.toPresentableFQN(suggestedNamespace),
                                                     ((PsiDirectory)targetContainer).getVirtualFile().getPresentableUrl(),
                                                     PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS,
                                                     PhpRefactoringSettings.getInstance().MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES);
        processor.run();
      } catch (PhpFilePathValidationException e) {
        // If the target path fails validation, the dialog opens prefilled with the suggested
        // namespace so the user can correct it.
        new PhpMoveClassesDragAndDropDialog(project, elementsToMove, suggestedNamespace, ((PsiDirectory)targetContainer).getVirtualFile()).show();
      }
    }
  }

  @Nullable
  private static String suggestNamespace(@NotNull Project project, @NotNull PsiDirectory targetContainer) {
    // Insertion order keeps the PSR suggestions ahead of the file-based ones and drops duplicates.
    LinkedHashSet<String> suggestedNamespaces = new LinkedHashSet<>();
    suggestedNamespaces.addAll(PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(targetContainer));
    suggestedNamespaces.addAll(PhpNamespaceByFilesProvider.INSTANCE.suggestNamespaces(targetContainer));

    // The first non-empty suggestion is used only if it is a valid namespace name for the
    // project's PHP language level.
    String suggestedNonGlobalNamespace = ContainerUtil.find(suggestedNamespaces, namespace -> StringUtil.isNotEmpty(namespace));
    if (suggestedNonGlobalNamespace != null &&
        PhpNameUtil.isValidNamespaceFullName(suggestedNonGlobalNamespace, PhpLanguageLevel.current(project))) {
      return suggestedNonGlobalNamespace;
    }

    // With no content source roots configured, PSR roots are detected under a cancellable modal
    // progress, computed inside a read action.
    if (ProjectRootManager.getInstance(targetContainer.getProject()).getContentSourceRoots().length == 0) {
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(
        () -> ReadAction.compute(() -> PhpNamespaceByPsrProvider.suggestNamespaceWithPsrRootsDetection(targetContainer)),
        PhpBundle.message("actions.detect.namespace.roots.progress.title"), true, project);
    } else {
      // Otherwise the first namespace inferred from the parent directory's contents is used, or
      // null when there is none.
      return ContainerUtil.getFirstItem(PhpNamespaceByParentDirContentsProvider.INSTANCE.suggestNamespaces(targetContainer));
    }
  }

  /**
   * Path of the class's containing directory, as computed by
   * PhpMoveNamespaceDialog.getRelativePath from the moved element's parent directory.
   */
  static @Nullable String getRelativePath(PsiFileSystemItem element, PhpClass aClass) {
    VirtualFile file = aClass.getContainingFile().getVirtualFile();
    return PhpMoveNamespaceDialog.getRelativePath(element.getVirtualFile().getParent(), file.getParent().getPath());
  }
}
