/*
 * Finds directories that should become PHP namespace source roots by matching directory names
 * against the namespace declared in a file, and registers them as source folders with a package
 * prefix. detectNamespaceRoots walks the whole namespace tree from PhpIndex through
 * processNamespaces, tryToRegisterSourceRoot and detectPsrRoot, collecting PhpSourceRootTemplate
 * values into a shared set. It then offers them in a module settings dialog.
 * detectNewRootDirectory checks a single file and shows a notification whose action calls
 * addSourceRoot. The addSourceRoots overloads write templates into a root model and remove the
 * templates they placed from the passed collection.
 */
package com.jetbrains.php.roots;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.webcore.resourceRoots.WebIdeProjectStructureWithSourceConfigurable;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;

public class PhpPsrNamespaceRootDetector {

  /**
   * Upper bound on how many leading namespace segments may remain unmatched by directory names
   * when detectPsrRoot accepts a root; with 1, at most one leading segment becomes the prefix.
   */
  public static final int MIN_NAMESPACE_PREFIX = 1;

  /**
   * Recursive depth-first walk: each name is appended to parentNamespaceName to form a full name,
   * and its declarations are checked before its children. processedDirectories is shared across
   * the recursion, so only the first qualifying file per directory URL is tried, even when
   * detection for that file fails.
   */
  private static void processNamespaces(@NotNull Project project, @NotNull PhpIndex index,
                                        @NotNull Collection<String> namespaceNames,
                                        @NotNull Set<String> processedDirectories,
                                        @NotNull String parentNamespaceName,
                                        @NotNull Set<PhpSourceRootTemplate> roots) {
    for (String namespaceName : namespaceNames) {
      // The helper namespace and everything below it are skipped, because the child recursion is
      // also bypassed.
      if (PhpLangUtil.equalsClassNames("___PHPSTORM_HELPERS", namespaceName)) continue;
      String namespaceFqn = parentNamespaceName + namespaceName;
      Collection<PhpNamespace> namespaces = index.getNamespacesByName(namespaceFqn);
      if (!namespaces.isEmpty()) {
        for (PhpNamespace namespace : namespaces) {
          PsiFile file = namespace.getContainingFile();
          if (file.isValid() && file instanceof PhpFile) {
            VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(file.getVirtualFile());
            // Only files outside any existing source root are considered, so directories that are
            // already configured are never proposed again.
            if (root == null) {
              PsiDirectory directory = file.getContainingDirectory();
              String url = directory.getVirtualFile().getUrl();
              if (!processedDirectories.contains(url)) {
                processedDirectories.add(url);
                tryToRegisterSourceRoot(project, (PhpFile)file, roots);
              }
            }
          }
        }
      }
      // Child lookup needs a trailing separator, e.g. "\A" becomes "\A\" before its children are
      // queried and passed on as the new parent.
      if (!namespaceFqn.endsWith("\\")) {
        namespaceFqn = namespaceFqn + "\\";
      }
      Collection<String> childNamespaces = index.getChildNamespacesByParentName(namespaceFqn);
      processNamespaces(project, index, childNamespaces, processedDirectories, namespaceFqn, roots);
    }
  }

  /**
   * Only files that declare exactly one non-empty namespace are used, because a single namespace
   * is needed to map against the directory chain. The boolean result is ignored by
   * processNamespaces.
   */
  private static boolean tryToRegisterSourceRoot(@NotNull Project project,
                                                 @NotNull PhpFile file,
                                                 @NotNull Set<PhpSourceRootTemplate> roots) {
    List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
    if (namespaces.size() == 1) {
      String fqn = namespaces.get(0).getFQN();
      if (StringUtil.isNotEmpty(fqn)) {
        PhpSourceRootTemplate root = detectPsrRoot(project, file, fqn);
        if (root != null) {
          roots.add(root);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Example: a file in /p/src/A/B/C with namespace A\B\C matches C, B and A, leaving index -1, so
   * root is /p/src with an empty prefix. In /p/src/B/C, index stops at 0, giving prefix "A". In
   * /p/lib/C, index stays at 1, which is not below min(1, 2), so the result is null.
   */
  @Nullable
  private static PhpSourceRootTemplate detectPsrRoot(@NotNull Project project, @NotNull PhpFile file, @NotNull String namespace) {
    List<String> namespaceNames = StringUtil.split(namespace, "\\");

    // walk up while directory names match the trailing namespace segments
    int index = namespaceNames.size() - 1;
    PsiDirectory prevDir = null;
    PsiDirectory currentDir = file.getContainingDirectory();
    ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    while (currentDir != null && index >= 0
           && fileIndex.isInContent(currentDir.getVirtualFile())
           && PhpLangUtil.equalsClassNames(currentDir.getName(), namespaceNames.get(index))) {
      index--;
      prevDir = currentDir;
      currentDir = currentDir.getParentDirectory();
    }
    // If the walk ran past the top directory, the last matched directory is used as the root
    // instead of null.
    PsiDirectory root = currentDir == null ? prevDir : currentDir;
    // For a one-segment namespace the bound becomes min(1, 0) = 0, so the file's own directory
    // must match that segment.
    boolean isShortPrefix = index < Math.min(MIN_NAMESPACE_PREFIX, namespaceNames.size() - 1);
    if (root != null && isShortPrefix && fileIndex.isInContent(root.getVirtualFile())) {
      String prefix = index < 0 ? "" : StringUtil.join(namespaceNames.subList(0, index + 1), "\\");
      String path = root.getVirtualFile().getPath();
      String name = PathUtil.getFileName(path);
      // A root directory named test or tests, in any case, is marked as a test source root.
      boolean isTest = StringUtil.equalsIgnoreCase(name, "test") || StringUtil.equalsIgnoreCase(name, "tests");
      return PhpSourceRootTemplate.psr4(path, prefix, isTest);
    }
    return null;
  }

  /**
   * Adds the root only to the primary module, placing it in the first content entry that contains
   * its path. The model is committed even when no entry matched.
   */
  private static void addSourceRoot(@NotNull Project project,
                                    @NotNull PhpSourceRootTemplate root, @NotNull String prefix) {
    Module module = ModuleAttachProcessor.getPrimaryModule(project);
    if (module != null) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
        ContentEntry[] entries = model.getContentEntries();
        for (ContentEntry entry : entries) {
          VirtualFile file = entry.getFile();
          if (file != null && FileUtil.isAncestor(file.getPath(), root.getSourcePath(), false)) {
            JavaSourceRootType rootType = root.isTest() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE;
            JavaSourceRootProperties properties = JpsJavaExtensionService.getInstance().createSourceRootProperties(prefix);
            entry.addSourceFolder(root.getSourceUrl(), rootType, properties);
            break;
          }
        }
        model.commit();
      });
    }
  }

  /**
   * The passed collection is modified: every template placed under some content entry is removed,
   * so the caller can tell which roots fitted no entry. A template under several nested entries is
   * added only to the first of them, because it has already been removed when the next entry is
   * checked.
   */
  public static void addSourceRoots(@NotNull ModifiableRootModel model, @NotNull Collection<PhpSourceRootTemplate> rootInfos) {
    ContentEntry[] entries = model.getContentEntries();
    for (ContentEntry entry : entries) {
      VirtualFile file = entry.getFile();
      if (file != null) {
        List<PhpSourceRootTemplate> addedRoots = new ArrayList<>();
        for (PhpSourceRootTemplate rootInfo : rootInfos) {
          if (FileUtil.isAncestor(file.getPath(), rootInfo.getSourcePath(), false)) {
            JavaSourceRootType rootType = rootInfo.isTest() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE;
            JavaSourceRootProperties properties = JpsJavaExtensionService.getInstance().createSourceRootProperties(rootInfo.getPrefix());
            entry.addSourceFolder(rootInfo.getSourceUrl(), rootType, properties);
            addedRoots.add(rootInfo);
          }
        }
        rootInfos.removeAll(addedRoots);
      }
    }
  }

  public static void detectNewRootDirectory(@NotNull Project project, @NotNull PhpFile file, @Nullable String namespace) {
    // A null or empty namespace gives nothing to match against directories.
    if (StringUtil.isEmpty(namespace)) return;

    VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(file.getVirtualFile());
    if (root == null) {
      PhpSourceRootTemplate newRoot = detectPsrRoot(project, file, namespace);
      if (newRoot != null) {
        String pathToRoot = newRoot.getSourcePath();
        String prefix = newRoot.getPrefix();
        // When the detected prefix equals the whole namespace, no directory segment confirmed the
        // layout, so no notification is shown.
        if (StringUtil.equalsIgnoreCase(prefix, namespace)) {
          return;
        }
        // An empty prefix is presented as PSR-0 and a non-empty one as PSR-4, although both
        // templates are built the same way.
        String psrRoot = StringUtil.isEmpty(prefix) ? "PSR-0" : "PSR-4";
        String title = PhpBundle.message("actions.mark.directory.as.psr.0.root.title", psrRoot);
        String message = StringUtil.isEmpty(prefix)
                         ? PhpBundle.message("actions.mark.directory.as.psr.0.root", pathToRoot)
                         : PhpBundle.message("actions.mark.directory.as.psr.0.root.with.prefix", pathToRoot, prefix);
        String actionText = PhpBundle.message("actions.mark.directory.as.psr.0.root.mark.psr", psrRoot);
        // The action captures newRoot and prefix and expires the notification after adding the
        // root, so it cannot be applied twice from the same balloon.
        NotificationAction action = new NotificationAction(actionText) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
            addSourceRoot(project, newRoot, prefix);
            notification.expire();
          }
        };
        PhpPsrNamespaceNotifier.showNotification(project, title, message, action);
      }
    }
  }

  /**
   * The scan runs under a read action inside a cancellable modal progress. Cancelling throws
   * ProcessCanceledException rather than returning false. The method returns false only when
   * nothing was found.
   */
  public static boolean detectNamespaceRoots(Project project) {
    Set<PhpSourceRootTemplate> roots = new HashSet<>();
    Runnable runnable = () -> ApplicationManager.getApplication().runReadAction(() -> {
      PhpIndex index = PhpIndex.getInstance(project);
      Collection<String> namespaces = index.getChildNamespacesByParentName("\\");
      processNamespaces(project, index, namespaces, new THashSet<>(), "\\", roots);
    });
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(
      runnable, PhpBundle.message("actions.detect.namespace.roots.title"), true, project);
    if (!complete) {
      throw new ProcessCanceledException();
    }
    else if (roots.isEmpty()) {
      return false;
    }
    Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
      if (contentEntries.length > 0) {
        // A settings dialog opens only for modules whose content entries contain at least one
        // detected root. Its setup callback moves the matching roots into the dialog's model,
        // which shrinks the shared set.
        Optional<PhpSourceRootTemplate> any = roots.stream().filter(info -> isInContent(contentEntries, info)).findAny();
        any.ifPresent(unused -> {
          WebIdeProjectStructureWithSourceConfigurable configurable =
            new WebIdeProjectStructureWithSourceConfigurable(module);
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable, () -> {
            addSourceRoots(configurable.getModifiableModel(), roots);
            configurable.repaint();
          });
        });
        // Once every root has been placed, the remaining modules are not visited.
        if (roots.isEmpty()) return true;
      }
    }
    return true;
  }

  /**
   * Every existing source folder in every content entry is cleared first, so the final model holds
   * only the supplied roots that fit. It is still committed, with the source folders emptied, when
   * none fit.
   */
  public static void addSourceRoots(@NotNull Module module, @NotNull Collection<PhpSourceRootTemplate> roots) {
    ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
    if (contentEntries.length == 0) return;
    ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
    for (ContentEntry entry : modifiableModel.getContentEntries()) {
      entry.clearSourceFolders();
    }
    Optional<PhpSourceRootTemplate> any = roots.stream().filter(info -> isInContent(contentEntries, info)).findAny();
    any.ifPresent(unused -> addSourceRoots(modifiableModel, roots));
    ApplicationManager.getApplication().runWriteAction(modifiableModel::commit);
  }

  private static boolean isInContent(@NotNull ContentEntry[] contentEntries, @NotNull PhpSourceRootTemplate info) {
    for (ContentEntry entry : contentEntries) {
      VirtualFile file = entry.getFile();
      // A non-strict ancestor check, so a root equal to the content root itself also counts as
      // inside it.
      if (file != null && FileUtil.isAncestor(file.getPath(), info.getSourcePath(), false)) {
        return true;
      }
    }
    return false;
  }
}
