/*
 * Finds directories that can serve as PSR source roots for PHP code and adds them as source
 * folders to module content entries. findSourceRoots walks the project's namespace tree from the
 * global namespace through the namespace inheritance index, skipping vendor and stub files. It
 * uses the first qualifying file in each directory that is not yet under a source root, and
 * detectPsrRoot maps that file to a root path plus namespace prefix. The addSourceRoots overloads
 * and the detect entry points then turn those templates into source folders, either directly,
 * through a settings dialog or from a notification action. Each addSourceRoots call removes the
 * templates it places from the collection it is given, so later modules and content entries only
 * see templates that are still unplaced.
 */
package com.jetbrains.php.roots;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.webcore.resourceRoots.WebIdeProjectStructureWithSourceConfigurable;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.library.PhpEmbeddedStubsNotificationProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceInheritanceIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;

/**
 * Detects source roots matching the PSR-4 and PSR-0 standards.
 */
public final class PhpPsrNamespaceRootDetector {

  /**
   * Used in detectPsrRoot, where the value 1 means a root is accepted only if at most one leading
   * namespace component is left unmatched by directory names.
   */
  public static final int MIN_NAMESPACE_PREFIX = 1;

  /**
   * Depth-first walk of the namespace tree: parentNamespaceName always ends with a backslash, and
   * each child name is appended to it. Directory URLs are recorded the first time a namespace file
   * outside any source root is seen there, so each directory gets only one attempt, made with that
   * first file, even if that file does not qualify.
   */
  private static void processNamespaces(@NotNull final Project project,
                                        @NotNull final PhpIndex index,
                                        @NotNull final Collection<String> namespaceNames,
                                        @NotNull final Set<? super String> processedDirectories,
                                        @NotNull final String parentNamespaceName,
                                        @NotNull final Set<? super PhpSourceRootTemplate> roots) {
    for (String namespaceName : namespaceNames) {
      //skip the PhpStorm helpers namespace
      if (PhpLangUtil.equalsClassNames("___PHPSTORM_HELPERS", namespaceName)) continue;

      String namespaceFqn = parentNamespaceName + namespaceName;
      final Collection<PhpNamespace> namespaces = index.getNamespacesByName(namespaceFqn);
      if (!namespaces.isEmpty()) {
        for (PhpNamespace namespace : namespaces) {
          PsiFile file = namespace.getContainingFile();
          // Namespaces from invalid PSI or non-PHP files are ignored because
          // tryToRegisterSourceRoot needs a PhpFile's top-level definitions.
          if (file.isValid() && file instanceof PhpFile) {
            VirtualFile virtualFile = file.getVirtualFile();
            if (isFromVendorOrStubs(virtualFile)) {
              continue;
            }
            // Files already under a source root are not used to propose a new root, but their
            // namespace's children are still visited below.
            VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(virtualFile);
            if (root == null) {
              PsiDirectory directory = file.getContainingDirectory();
              String url = directory.getVirtualFile().getUrl();
              if (processedDirectories.add(url)) {
                tryToRegisterSourceRoot(project, (PhpFile) file, roots);
              }
            }
          }
        }
      }

      // The inheritance index is queried with a trailing separator, so for example "\A" becomes
      // "\A\" before its children are looked up.
      if (!namespaceFqn.endsWith("\\")) {
        namespaceFqn += "\\";
      }
      final Collection<String> childNamespaces = getChildNamespacesByParentName(project, namespaceFqn);
      processNamespaces(project, index, childNamespaces, processedDirectories, namespaceFqn, roots);
    }
  }

  /**
   * A root is only inferred from files shaped like a PSR class file: exactly one top-level
   * namespace and exactly one top-level class whose name matches the file name without its
   * extension. getOnlyItem yields null unless exactly one class is present.
   */
  private static void tryToRegisterSourceRoot(@NotNull final Project project,
                                             @NotNull final PhpFile file,
                                             @NotNull final Set<? super PhpSourceRootTemplate> roots) {
    final Collection<PhpNamedElement> topLevelDefs = file.getTopLevelDefs().values();
    final List<PhpNamespace> namespaces = ContainerUtil.filterIsInstance(topLevelDefs, PhpNamespace.class);
    final PhpClass clazz = ContainerUtil.getOnlyItem(ContainerUtil.filterIsInstance(topLevelDefs, PhpClass.class));
    final String fileName = FileUtilRt.getNameWithoutExtension(file.getName());
    if (namespaces.size() == 1 && clazz != null && PhpLangUtil.equalsClassNames(fileName, clazz.getNameCS())) {
      //means there is a single namespace in the file with a single class in it having the same name as the file name
      String fqn = namespaces.get(0).getFQN();
      if (StringUtil.isNotEmpty(fqn)) {
        final PhpSourceRootTemplate root = detectPsrRoot(project, file, fqn);
        if (root != null) {
          roots.add(root);
        }
      }
    }
  }

  /**
   * Walks up from the file's directory while the directory names match the namespace components,
   * starting from the last one. The directory where the walk stops becomes the root and the
   * remaining leading namespace components form its prefix.
   */
  @Nullable
  public static PhpSourceRootTemplate detectPsrRoot(@NotNull final Project project,
                                                            @NotNull final PhpFile file,
                                                            @NotNull final String namespace) {
    // The split yields the namespace components, for example A, B and C for "\A\B\C", and index
    // starts at the last one.
    final List<String> namespaceNames = StringUtil.split(namespace, "\\");
    int index = namespaceNames.size() - 1;
    PsiDirectory prevDir = null;
    PsiDirectory currentDir = file.getContainingDirectory();
    ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    // The walk also stops on leaving project content or passing the file system root.
    while (currentDir != null && index >= 0
      && fileIndex.isInContent(currentDir.getVirtualFile())
      && PhpLangUtil.equalsClassNames(currentDir.getName(), namespaceNames.get(index))
      ) {
      index--;
      //walk up while directory names match the namespace components
      prevDir = currentDir;
      currentDir = currentDir.getParentDirectory();
    }
    // If the walk passed the topmost directory, the last matched directory is used as the root
    // instead.
    final PsiDirectory root = currentDir == null ? prevDir : currentDir;
    // For namespaces with two or more components this holds only when index is at most 0; for one
    // component it holds when index is -1 or 0. So at most one leading component may remain
    // unmatched. Example: namespace A\B\C in src/A/B/C/Foo.php ends with index -1, giving root src
    // with an empty prefix. The same namespace in lib/C/Foo.php ends with index 1 and is rejected.
    // Namespace A\B in lib/B/Foo.php ends with index 0, giving root lib with prefix A.
    final boolean isShortPrefix = index < Math.min(MIN_NAMESPACE_PREFIX, namespaceNames.size() - 1) || index == 0;
    if (root != null && isShortPrefix && fileIndex.isInContent(root.getVirtualFile())) {
      final String prefix = index < 0 ? "" : StringUtil.join(namespaceNames.subList(0, index + 1), "\\");
      String path = root.getVirtualFile().getPath();
      String name = PathUtil.getFileName(path);
      // A root directory named test or tests, ignoring case, becomes a test source root.
      boolean isTest = StringUtil.equalsIgnoreCase(name, "test") || StringUtil.equalsIgnoreCase(name, "tests");
      return PhpSourceRootTemplate.psr4(path, prefix, isTest);
    }

    return null;
  }

  /**
   * Runs in a write action on the primary module only. The source folder goes into the first
   * content entry that contains the root path, and the model is committed even if no entry
   * matched.
   */
  private static void addSourceRoot(@NotNull Project project,
                                    @NotNull PhpSourceRootTemplate root,
                                    @NotNull String prefix) {
    final Module module = ModuleAttachProcessor.getPrimaryModule(project);
    if (module != null) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
        final ContentEntry[] contentEntries = model.getContentEntries();
        for (ContentEntry contentEntry : contentEntries) {
          VirtualFile file = contentEntry.getFile();
          if (file != null && FileUtil.isAncestor(file.getPath(), root.getSourcePath(), false)) {
            JavaSourceRootType rootType = root.isTest() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE;
            JavaSourceRootProperties properties = JpsJavaExtensionService.getInstance().createSourceRootProperties(prefix);
            contentEntry.addSourceFolder(root.getSourceUrl(), rootType, properties);
            break;
          }
        }
        model.commit();
      });

    }
  }

  /**
   * Each content entry receives every template located inside it. The placed templates are then
   * removed from rootInfos, so a template is added to one entry at most and the caller learns
   * which ones are left. rootInfos must therefore be mutable.
   */
  public static void addSourceRoots(@NotNull final ModifiableRootModel model,
                                    @NotNull final Collection<? extends PhpSourceRootTemplate> rootInfos) {
    final ContentEntry[] contentEntries = model.getContentEntries();
    for (ContentEntry contentEntry : contentEntries) {
      VirtualFile file = contentEntry.getFile();
      if (file != null) {
        final List<PhpSourceRootTemplate> addedRoots = new ArrayList<>();
        for (PhpSourceRootTemplate rootInfo : rootInfos) {
          if (FileUtil.isAncestor(file.getPath(), rootInfo.getSourcePath(), false)) {
            JavaSourceRootType rootType = rootInfo.isTest() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE;
            JavaSourceRootProperties properties = JpsJavaExtensionService.getInstance().createSourceRootProperties(rootInfo.getPrefix());
            contentEntry.addSourceFolder(rootInfo.getSourceUrl(), rootType, properties);
            addedRoots.add(rootInfo);
          }
        }
        rootInfos.removeAll(addedRoots);
      }
    }
  }

  /**
   * Offers a notification for a single file not yet under a source root. Nothing happens if the
   * namespace is empty or no root can be detected.
   */
  public static void detectNewRootDirectory(@NotNull final Project project,
                                            @NotNull final PhpFile file,
                                            @Nullable final String namespace) {
    if (StringUtil.isEmpty(namespace)) return;
    VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(file.getVirtualFile());
    if (root == null) {
      final PhpSourceRootTemplate newRoot = detectPsrRoot(project, file, namespace);
      if (newRoot != null) {
        final String pathToRoot = newRoot.getSourcePath();
        final String prefix = newRoot.getPrefix();
        // A prefix equal to the whole namespace means no directory name matched at all, so no root
        // is proposed.
        if (StringUtil.equalsIgnoreCase(prefix, namespace)) return;
        // An empty prefix is labelled PSR-0 and a non-empty one PSR-4, although both come from the
        // same detection.
        final String psrRoot = StringUtil.isEmpty(prefix) ? "PSR-0" : "PSR-4";
        String title = PhpBundle.message("actions.mark.directory.as.psr.0.root.title", psrRoot);
        String message = StringUtil.isEmpty(prefix) ? PhpBundle.message("actions.mark.directory.as.psr.0.root", pathToRoot) :
          PhpBundle.message("actions.mark.directory.as.psr.0.root.with.prefix", pathToRoot, prefix);
        String actionText = PhpBundle.message("actions.mark.directory.as.psr.0.root.mark.psr", psrRoot);
        // The action uses the template and prefix captured when the notification was built, then
        // expires the notification so it cannot be applied twice.
        final NotificationAction action = new NotificationAction(actionText) {
          public void actionPerformed(@NotNull AnActionEvent e, @NotNull final Notification notification) {
            addSourceRoot(project, newRoot, prefix);
            notification.expire();
          }
        };
        PhpPsrNamespaceNotifier.showNotification(project, title, message, action);
      }
    }
  }

  /**
   * Runs detection under a modal progress dialog and a read action, throwing
   * ProcessCanceledException if the user cancels. It returns false when nothing remains to add,
   * and true otherwise, even if no module's content contains the roots.
   */
  public static boolean detectNamespaceRoots(final Project project) {
    Set<PhpSourceRootTemplate> roots = new HashSet<>();
    Runnable runnable = () -> ApplicationManager.getApplication().runReadAction(() -> {
      roots.addAll(findSourceRoots(project));
    });
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(
      runnable,
      PhpBundle.message("actions.detect.namespace.roots.progress.title"),
      true,
      project);
    if (!complete) {
      throw new ProcessCanceledException();
    }
    // A root equal to the project base directory is dropped and never proposed.
    roots.removeIf(info -> StringUtil.equals(info.getSourcePath(), project.getBasePath()));
    if (roots.isEmpty()) return false;

    Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
      if (contentEntries.length > 0) {
        // A settings dialog opens only for modules whose content holds at least one detected root.
        // Its initialization callback fills the dialog's model, which removes the placed roots
        // from the set, so the loop can stop once none are left.
        roots.stream()
          .filter(info -> isInContent(contentEntries, info))
          .findAny()
          .ifPresent(info -> {
            WebIdeProjectStructureWithSourceConfigurable configurable =
              new WebIdeProjectStructureWithSourceConfigurable(module);
            ShowSettingsUtil.getInstance().editConfigurable(project, configurable, () -> {
              addSourceRoots(configurable.getModifiableModel(), roots);
              configurable.repaint();
            });
          });
        if (roots.isEmpty()) break;
      }
    }
    return true;
  }

  /**
   * Detects PSR namespace roots in the background and adds them as source folders to the content entries
   * of the project modules.
   *
   * @param project the root directories will be detected for
   *
   * @see PhpSourceRootTemplate
   */
  public static void detectNamespaceRootsAsync(final Project project) {
    Set<PhpSourceRootTemplate> roots = new HashSet<>();
    // runReadActionInSmartMode waits for indexing to finish, because findSourceRoots depends on
    // the PHP and file-based indexes.
    Runnable runnable = () -> DumbService.getInstance(project).runReadActionInSmartMode(() -> roots.addAll(findSourceRoots(project)));
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(new Task.Backgroundable(project, PhpBundle.message(
      "actions.detect.namespace.roots.progress.title"), true) {

      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        runnable.run();
      }

      @Override
      public void onCancel() {
        // Cancelling the background task surfaces as ProcessCanceledException; no roots are added
        // in that case.
        throw new ProcessCanceledException();
      }

      @Override
      public void onSuccess() {
        super.onSuccess();
        // Same base-directory filter as the modal variant.
        roots.removeIf(info -> StringUtil.equals(info.getSourcePath(), project.getBasePath()));
        if (roots.isEmpty()) return;
        Module[] modules = ModuleManager.getInstance(project).getModules();
        for (Module module : modules) {
          ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
          if (contentEntries.length > 0) {
            roots.stream()
              .filter(info -> isInContent(contentEntries, info))
              .findAny()
              .ifPresent(info -> {
                // Each matching module gets its own modifiable model, which is committed inside a
                // write action once the roots inside its content are added.
                final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
                addSourceRoots(model, roots);
                WriteAction.run(() -> model.commit());
              });
          }
        }
        // The confirmation with revert and view actions is shown only when every remaining root
        // was placed in some module; if any root fits no module's content, no notification
        // appears.
        if (roots.isEmpty()) {
          PhpPsrNamespaceNotifier.showNotification(project,
            PhpBundle.message("actions.detect.namespace.roots.notification.title"),
            PhpBundle.message("found.roots.configured"),
            PhpPsrNamespaceNotifier.createRevertAction(PhpBundle.message("psr.roots.revert")),
            PhpPsrNamespaceNotifier.createViewAction(
              project, PhpBundle.message("actions.detect.namespace.roots.view.configuration")));
        }
      }
    }, new EmptyProgressIndicator());
  }

  /**
   * Collects PSR roots for the project namespaces declared outside of vendor directories and stubs
   * in files that are not yet under a source root.
   *
   * @param project the root directories will be detected for
   * @return all detected psr roots
   *
   * @see PhpSourceRootTemplate
   */
  @NotNull
  public static Set<PhpSourceRootTemplate> findSourceRoots(@NotNull final Project project) {
    // The walk starts from the children of the global namespace "\", and the
    // directory-deduplication set is fresh for each call.
    final PhpIndex index = PhpIndex.getInstance(project);
    Collection<String> namespaces = getChildNamespacesByParentName(project, "\\");
    final Set<PhpSourceRootTemplate> roots = new HashSet<>();
    processNamespaces(project, index, namespaces, new HashSet<>(), "\\", roots);
    return roots;
  }

  private static Collection<String> getChildNamespacesByParentName(@NotNull Project project, @NotNull String parentName) {
    // An empty parent name has no children in this lookup, so an empty set is returned without
    // querying the index.
    if (parentName.length() == 0) {
      return Collections.emptySet();
    }

    final Set<String> childNamespaces = new HashSet<>();
    // Index keys are lower-cased parent names. The processor returns true to keep scanning every
    // file, and the set merges duplicate child names reported by different files.
    FileBasedIndex.getInstance().processValues(PhpNamespaceInheritanceIndex.KEY, StringUtil.toLowerCase(parentName), null,
                        (vFile, values) -> {
                          if (!isFromVendorOrStubs(vFile)) {
                            childNamespaces.addAll(values);
                          }
                          return true;
                        }, GlobalSearchScope.projectScope(project));
    return childNamespaces;
  }

  private static boolean isFromVendorOrStubs(VirtualFile vFile) {
    // Any path containing the substring "vendor" counts, including directory names such as
    // "vendors", in addition to bundled stub files.
    return vFile.getPath().contains("vendor") || PhpEmbeddedStubsNotificationProvider.isStubsFile(vFile);
  }

  /**
   * Removes all source folders from the content entries of the module.
   *
   * @param module a single source of the roots to be removed.
   */
  public static void clearSourceRoots(@NotNull Module module) {
    // Modules without content entries are skipped so no empty model is committed.
    if (ModuleRootManager.getInstance(module).getContentEntries().length == 0) return;
    final ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
    for (ContentEntry entry : modifiableModel.getContentEntries()) {
      entry.clearSourceFolders();
    }
    ApplicationManager.getApplication().runWriteAction(() -> modifiableModel.commit());
  }

  /**
   * The same collection is passed to every module in turn, so each module only receives roots that
   * earlier modules did not place.
   */
  public static void addSourceRoots(@NotNull Project project, @NotNull final Collection<? extends PhpSourceRootTemplate> roots) {
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      addSourceRoots(module, roots);
    }
  }

  /**
   * The model is filled only if some root lies inside this module's content, but it is committed
   * in a write action either way.
   */
  public static void addSourceRoots(@NotNull Module module, @NotNull final Collection<? extends PhpSourceRootTemplate> roots) {
    final ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
    if (contentEntries.length == 0) return;
    final ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
    roots.stream()
      .filter(info -> isInContent(contentEntries, info))
      .findAny()
      .ifPresent(info -> addSourceRoots(modifiableModel, roots));
    ApplicationManager.getApplication().runWriteAction(() -> modifiableModel.commit());
  }

  /**
   * Uses a non-strict ancestor check, so a root whose path equals a content entry's path also
   * counts as inside it.
   */
  static boolean isInContent(@NotNull final ContentEntry[] contentEntries, @NotNull final PhpSourceRootTemplate info) {
    for (ContentEntry entry : contentEntries) {
      VirtualFile file = entry.getFile();
      if (file != null && FileUtil.isAncestor(file.getPath(), info.getSourcePath(), false)) return true;
    }
    return false;
  }
}
