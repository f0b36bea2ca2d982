/*
 * Suggests filesystem directories where code for a given PHP namespace could live, by mapping
 * namespace segments onto module source roots and their package prefixes. The default provider
 * chains three private providers and merges their answers in a fixed order, dropping duplicates; a
 * fourth provider, exposed on its own, looks only at the source root that contains the context
 * directory. All providers share the static helpers that check that a namespace starts with a
 * whole-segment prefix, cut that prefix off and append the rest to a root URL. Results are
 * presentable local paths, ranked best-first within each provider.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;

public class PhpDirectoryByPsrProvider implements PhpDirectoryProvider {

  /**
   * Shared composite instance; it keeps no per-call state, so one object serves every caller.
   */
  private static final PhpDirectoryProvider ourDefaultProvider = new PhpDirectoryByPsrProvider();
  /**
   * Not part of the composite chain; reachable only through getSourceRootProvide.
   */
  private static final PhpDirectoryProvider ourBySourceRootProvider = new PhpDirectoryBySourceRootProvider();

  /**
   * Each suggestDirectories call of the composite walks this list front to back, so earlier
   * providers' results rank higher in the merged list.
   */
  private static final List<PhpDirectoryProvider> myProviders = new ArrayList<>();
  static {
    // Order is important!
    myProviders.add(new PhpDirectoryByExistingNamespacesProvider());
    myProviders.add(new PhpDirectoryByRelativeNamespacesProvider());
    myProviders.add(new PhpDirectoryByAllSourceRootsProvider());
  }

  public static PhpDirectoryProvider getDefaultProvider() {
    return ourDefaultProvider;
  }

  public static PhpDirectoryProvider getSourceRootProvide() {
    return ourBySourceRootProvider;
  }

  /**
   * Concatenates each provider's suggestions in list order, keeping only the first occurrence of a
   * path; the linear contains check makes merging quadratic in the number of suggestions, which
   * stays small.
   */
  @NotNull
  @Override
  public List<String> suggestDirectories(@NotNull Project project,
                                         @NotNull String toNamespaceName,
                                         @NotNull VirtualFile fromDir,
                                         @Nullable String fromNamespace) {
    List<String> directories = new ArrayList<>();
    for (PhpDirectoryProvider provider : myProviders) {
      List<String> suggestions = provider.suggestDirectories(project, toNamespaceName, fromDir, fromNamespace);
      for (String suggestion : suggestions) {
        if (!directories.contains(suggestion)) {
          directories.add(suggestion);
        }
      }
    }
    return directories;
  }

  /**
   * Same merge as the four-argument overload, but asks each provider for directories relative to a
   * single context directory.
   */
  @NotNull
  @Override
  public List<String> suggestDirectories(@NotNull Project project, @NotNull VirtualFile contextDir, @NotNull String namespaceName) {
    List<String> directories = new ArrayList<>();
    for (PhpDirectoryProvider provider : myProviders) {
      List<String> suggestions = provider.suggestDirectories(project, contextDir, namespaceName);
      for (String suggestion : suggestions) {
        if (!directories.contains(suggestion)) {
          directories.add(suggestion);
        }
      }
    }
    return directories;
  }

  /**
   * Returns null unless namespace starts with prefix on a segment boundary; otherwise appends the
   * namespace part after the prefix to the root URL. Example: prefix "App", root /src, namespace
   * "App\Models" gives /src/Models, and namespace "App" gives /src itself.
   */
  @Nullable
  protected static String suggestDirectory(@Nullable String prefix, @Nullable VirtualFile root, @NotNull String namespace) {
    if (prefix == null || root == null || !containsPrefix(prefix, namespace)) {
      return null;
    }

    StringBuilder url = new StringBuilder(root.getUrl());
    final int length = prefix.length();
    // For an empty prefix the whole namespace is appended; otherwise the search starts at the
    // prefix's last character so a prefix ending in a backslash still finds that separator.
    final int index = length == 0 ? 0 : StringUtil.indexOf(namespace, '\\', length - 1);
    // A negative index means namespace equals the prefix, so the root itself is the answer.
    if (index >= 0 && index < namespace.length()) {
      url.append("/").append(index == 0 ? namespace : namespace.substring(index + 1));
    }
    return PathUtil.toPresentableUrl(url.toString());
  }

  /**
   * Whole-segment match: prefix "App" accepts "App" and "App\Http" but rejects "Application".
   */
  private static boolean containsPrefix(@NotNull String prefix, @NotNull String namespace) {
    if (!StringUtil.startsWith(namespace, prefix)) return false;
    if (prefix.isEmpty() || namespace.length() == prefix.length()) return true;
    return prefix.endsWith("\\") || namespace.charAt(prefix.length()) == '\\';
  }

  /**
   * Normalises a source folder's package prefix to namespace form. Example: "/App/Models/" becomes
   * "App\Models".
   */
  @NotNull
  protected static String getFolderPrefix(@NotNull SourceFolder folder) {
    final String packagePrefix = folder.getPackagePrefix();

    return StringUtil.trimEnd(StringUtil.trimStart(StringUtil.replace(packagePrefix, "/", "\\"), "\\"), "\\");
  }

  /**
   * Suggests directories only from the source root that contains the context directory, using that
   * root's own package prefix.
   */
  private static class PhpDirectoryBySourceRootProvider implements PhpDirectoryProvider {

    @NotNull
    @Override
    public List<String> suggestDirectories(@NotNull Project project,
                                           @NotNull VirtualFile contextDir,
                                           @NotNull String namespaceName) {
      // A context directory outside every source root yields no suggestions.
      final VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(contextDir);
      if (root == null) {
        return ContainerUtil.emptyList();
      }

      return findSourceRoots(project, contextDir, root)
        .map(sourceFolder -> suggestDirectory(getFolderPrefix(sourceFolder), root, namespaceName))
        .filter(directory -> directory != null)
        .collect(Collectors.toList());
    }

    /**
     * Finds the SourceFolder entries matching root inside the module and content root that own
     * context, so their package prefixes can be read.
     */
    @NotNull
    private static Stream<SourceFolder> findSourceRoots(
      @NotNull Project project,
      @NotNull VirtualFile context,
      @NotNull VirtualFile root
    ) {
      Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(context);
      final VirtualFile contentRoot = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(context);
      if (module == null || contentRoot == null) {
        return Stream.empty();
      }

      // Filters by content root first, then keeps only folders whose file is exactly the given
      // source root.
      return Stream.of(ModuleRootManager.getInstance(module).getContentEntries())
        .filter(entry -> contentRoot.equals(entry.getFile()))
        .flatMap(entry -> Stream.of(entry.getSourceFolders()))
        .filter(source -> root.equals(source.getFile()));
    }
  }

  /**
   * Suggests directories that already hold declarations of the requested namespace, found through
   * the PHP index.
   */
  private static class PhpDirectoryByExistingNamespacesProvider implements PhpDirectoryProvider {
    @NotNull
    @Override
    public List<String> suggestDirectories(@NotNull Project project,
                                           @NotNull VirtualFile contextDir,
                                           @NotNull String namespaceName) {
      Collection<PhpNamespace> namespaces = PhpIndex.getInstance(project).getNamespacesByName(PhpLangUtil.toFQN(namespaceName));
      if (namespaces.isEmpty()) {
        return Collections.emptyList();
      }

      String contextPath = contextDir.getPath();
      List<String> closeSuggestions = new SmartList<>();
      List<String> otherSuggestions = new SmartList<>();
      Set<String> processedDirectories = new THashSet<>();
      for (PhpNamespace namespace : namespaces) {
        VirtualFile directoryFile = namespace.getContainingFile().getContainingDirectory().getVirtualFile();
        // Declarations in libraries or other non-content locations are skipped.
        boolean isInProject = ProjectRootManager.getInstance(project).getFileIndex().isInContent(directoryFile);
        if (!isInProject) {
          continue;
        }

        String path = directoryFile.getPath();
        // Several files in one directory can declare the namespace; the set keeps each directory
        // once.
        if (!processedDirectories.add(path)) {
          continue;
        }

        // Non-strict ancestry in either direction, so the context directory itself, its parents
        // and its children all count as close.
        if (FileUtil.isAncestor(contextPath, path, false) || FileUtil.isAncestor(path, contextPath, false)) {
          closeSuggestions.add(directoryFile.getPresentableUrl());
        }
        else {
          otherSuggestions.add(directoryFile.getPresentableUrl());
        }
      }

      // Close directories come first, then the rest, each group in index order.
      closeSuggestions.addAll(otherSuggestions);
      return closeSuggestions;
    }
  }

  /**
   * Works from a known source namespace and directory to a target namespace, only in the
   * four-argument form.
   */
  private static class PhpDirectoryByRelativeNamespacesProvider implements PhpDirectoryProvider {

    @NotNull
    @Override
    public List<String> suggestDirectories(@NotNull Project project,
                                           @NotNull VirtualFile contextDir,
                                           @NotNull String namespaceName) {
      // Without a source namespace there is nothing to resolve relative to.
      return Collections.emptyList();
    }

    @NotNull
    @Override
    public List<String> suggestDirectories(@NotNull Project project,
                                           @NotNull String toNamespaceName,
                                           @NotNull VirtualFile fromDir,
                                           @Nullable String fromNamespace) {
      if (fromNamespace == null) {
        return Collections.emptyList();
      }

      // Treats fromDir as the directory of fromNamespace. Example: fromNamespace "App", fromDir
      // /src/App, target "App\Http" gives /src/App/Http; a target outside "App" gives null.
      String mainDirectory = suggestDirectory(fromNamespace, fromDir, toNamespaceName);

      Collection<PhpNamespace> namespaces = PhpIndex.getInstance(project).getNamespacesByName(PhpLangUtil.toFQN(fromNamespace));
      if (namespaces.isEmpty()) {
        // With no indexed declarations of fromNamespace, only the fromDir-based answer is
        // possible.
        return mainDirectory == null ? Collections.emptyList() : ContainerUtil.newSmartList(mainDirectory);
      }

      List<String> suggestions = new SmartList<>();
      if (mainDirectory != null) {
        suggestions.add(mainDirectory);
      }
      Set<String> processedDirectories = new THashSet<>();
      // Pre-seeding fromDir stops the loop from producing mainDirectory a second time.
      processedDirectories.add(fromDir.getPath());
      for (PhpNamespace namespace : namespaces) {
        VirtualFile directoryFile = namespace.getContainingFile().getContainingDirectory().getVirtualFile();
        boolean isInProject = ProjectRootManager.getInstance(project).getFileIndex().isInContent(directoryFile);
        if (!isInProject) {
          continue;
        }

        if (!processedDirectories.add(directoryFile.getPath())) {
          continue;
        }

        // Each other directory declaring fromNamespace is treated as another base for the same
        // relative mapping.
        String directory = suggestDirectory(fromNamespace, directoryFile, toNamespaceName);
        if (directory != null) {
          suggestions.add(directory);
        }
      }

      return suggestions;
    }
  }

  /**
   * Tries every source folder of every module, placing the context's own source root first.
   */
  private static class PhpDirectoryByAllSourceRootsProvider implements PhpDirectoryProvider {
    @NotNull
    @Override
    public List<String> suggestDirectories(@NotNull Project project,
                                           @NotNull VirtualFile contextDir,
                                           @NotNull String namespaceName) {
      // Only runs when the context directory lies inside some source root, which defines the
      // "current" root.
      VirtualFile root = ProjectRootManager.getInstance(project).getFileIndex().getSourceRootForFile(contextDir);
      if (root == null) {
        return Collections.emptyList();
      }

      List<String> currentSourceRoot = new SmartList<>();
      List<String> otherSourceRoots = new SmartList<>();
      Module[] modules = ModuleManager.getInstance(project).getModules();
      for (Module module : modules) {
        for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
          // Exclude URLs are per content entry, so only folders of the same entry are checked
          // against them.
          List<String> excludedFolders = entry.getExcludeFolderUrls();
          for (SourceFolder folder : entry.getSourceFolders()) {
            if (isInExcluded(excludedFolders, folder)) {
              continue;
            }
            if (isGeneratedSources(folder)) {
              continue;
            }

            String prefix = getFolderPrefix(folder);
            // folder.getFile() may be null for an unresolved folder; suggestDirectory then returns
            // null and the folder is skipped.
            String directory = suggestDirectory(prefix, folder.getFile(), namespaceName);
            if (directory != null) {
              if (root.equals(folder.getFile())) {
                currentSourceRoot.add(directory);
              }
              else {
                otherSourceRoots.add(directory);
              }
            }
          }
        }
      }
      // Results from the current source root precede all others.
      currentSourceRoot.addAll(otherSourceRoots);
      return currentSourceRoot;
    }

    /**
     * Folders of a non-Java-source root type have no such properties and are treated as not
     * generated.
     */
    private static boolean isGeneratedSources(SourceFolder folder) {
      final JavaSourceRootProperties properties = folder.getJpsElement().getProperties(JavaModuleSourceRootTypes.SOURCES);
      return properties != null && properties.isForGeneratedSources();
    }

    /**
     * True when the folder's URL is an excluded URL or lies beneath one; the non-strict check
     * makes the excluded folder itself count.
     */
    private static boolean isInExcluded(@NotNull List<String> excludedFolders, @NotNull SourceFolder folder) {
      String url = folder.getUrl();
      for (String excludeFolder : excludedFolders) {
        if (FileUtil.isAncestor(excludeFolder, url, false)) {
          return true;
        }
      }
      return false;
    }
  }

}
