package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests a namespace for a directory from the PHP files of its parent directory: the parent's namespace followed
 * by the directory's name, as PSR-4 lays classes out.
 */
public final class PhpNamespaceByParentDirContentsProvider implements PhpNamespaceProvider {
  public static final PhpNamespaceByParentDirContentsProvider INSTANCE = new PhpNamespaceByParentDirContentsProvider();

  private PhpNamespaceByParentDirContentsProvider() {
  }

  /** The namespaces suggested this way, or null where the parent holds no PHP file. */
  @Override
  public @Nullable List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    PsiDirectory parent = directory.getParentDirectory();
    if (parent == null) return null;
    List<String> parentNamespaces = PhpNamespaceByFilesProvider.INSTANCE.suggestNamespaces(parent);
    if (parentNamespaces == null) return null;
    List<String> result = new ArrayList<>();
    for (String namespace : parentNamespaces) {
      result.add(PhpNamespaceByPsrProvider.namespaceFor(namespace, directory.getName()));
    }
    return result;
  }
}
