package com.jetbrains.php.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests namespaces from the PSR source roots: a directory under a source root with the namespace prefix "A\B" at
 * the relative path "C/D" gets "A\B\C\D".
 */
public final class PhpNamespaceByPsrProvider implements PhpNamespaceProvider {
  public static final PhpNamespaceByPsrProvider INSTANCE = new PhpNamespaceByPsrProvider();

  private PhpNamespaceByPsrProvider() {
  }

  /** The namespaces of the source roots that hold the directory; empty where none holds it. */
  @Override
  public @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    VirtualFile dir = directory.getVirtualFile();
    List<String> namespaces = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(directory.getProject()).getModules()) {
      for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
        for (SourceFolder folder : entry.getSourceFolders()) {
          VirtualFile root = folder.getFile();
          if (root == null || !VfsUtilCore.isAncestor(root, dir, false)) continue;
          String namespace = namespaceFor(PhpDirectoryByPsrProvider.getFolderPrefix(folder), VfsUtilCore.getRelativePath(dir, root, '\\'));
          if (!namespaces.contains(namespace)) namespaces.add(namespace);
        }
      }
    }
    return namespaces;
  }

  /** The first namespace the source roots give for the directory, or null. */
  public static @Nullable String suggestNamespaceWithPsrRootsDetection(@NotNull PsiDirectory directory) {
    return ContainerUtil.getFirstItem(INSTANCE.suggestNamespaces(directory));
  }

  static @NotNull String namespaceFor(@NotNull String prefix, @Nullable String relativePath) {
    if (StringUtil.isEmpty(relativePath)) return prefix;
    return prefix.isEmpty() ? relativePath : prefix + "\\" + relativePath;
  }
}
