/*
 * Maps PHP namespaces to directories by treating a file's folders as the trailing parts of its
 * namespace. For one namespace name, collectVendorDirectories gathers a root for each file that
 * declares it: the main file's root comes first, then the root of each other indexed file, each
 * found by getRootDirectory walking up from the file. Each PhpPsrDirectory then turns a namespace
 * into a path by dropping the leading parts that match its root's unmatched prefix and appending
 * the rest as folders.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrDirectoryUtils {
  public static List<PhpPsrDirectory> collectVendorDirectories(@NotNull final Project project,
                                                               @NotNull final PsiFile mainFile,
                                                               @NotNull final String namespaceName) {
    // A non-PHP main file contributes no root; the loop below skips the main file so its root is
    // not added twice.
    final PhpPsrDirectory mainDirectory = mainFile instanceof PhpFile ? getRootDirectory((PhpFile)mainFile) : null;
    List<PhpPsrDirectory> vendors = new SmartList<PhpPsrDirectory>();
    if (mainDirectory != null) {
      vendors.add(mainDirectory);
    }
    final PhpIndex phpIndex = PhpIndex.getInstance(project);
    final Collection<PhpNamespace> namespacesByName = phpIndex.getNamespacesByName(PhpLangUtil.toFQN(namespaceName));
    for (PhpNamespace namespace : namespacesByName) {
      final PsiFile file = namespace.getContainingFile();
      if (file instanceof PhpFile && file != mainFile) {
        PhpPsrDirectory directory = getRootDirectory((PhpFile)file);
        if (directory != null) {
          vendors.add(directory);
        }
      }
    }
    return vendors;
  }

  @Nullable
  private static PhpPsrDirectory getRootDirectory(@NotNull PhpFile file) {
    // A file that declares several namespaces has no single root, so it yields null and is left
    // out; a file with none counts as the global namespace and gets an empty prefix.
    final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
    if (namespaces.size() > 1) {
      return null;
    }
    final String fqn = namespaces.isEmpty() ? "" : namespaces.get(0).getFQN();
    if (fqn == null) {
      return null;
    }
    final List<String> namespaceNames = StringUtil.split(fqn, "\\");

    // walk up while directory names match the trailing namespace parts
    int index = namespaceNames.size() - 1;
    PsiDirectory prevDir = null;
    PsiDirectory currentDir = file.getParent();
    // Example: for a file in /p/src/Foo/Bar with namespace parts App, Foo, Bar, the walk matches
    // Bar, then Foo, and stops when src does not match App, with index 0. The root is /p/src with
    // prefix App.
    while (currentDir != null && index >= 0 && PhpLangUtil.equalsClassNames(currentDir.getName(), namespaceNames.get(index))) {
      --index;
      prevDir = currentDir;
      currentDir = currentDir.getParentDirectory();
    }
    // If the walk climbs past the top of the file system, the last matched directory becomes the
    // root instead.
    return new PhpPsrDirectory(currentDir == null ? prevDir : currentDir, namespaceNames.subList(0, index + 1));
  }

  public static class PhpPsrDirectory {
    private PsiDirectory myVendorDir;
    private List<String> myNamespacePrefix;

    public PhpPsrDirectory(PsiDirectory vendorDir, List<String> namespacePrefix) {
      myVendorDir = vendorDir;
      myNamespacePrefix = namespacePrefix;
    }

    public String getPath(@NotNull String namespace) {
      String vendorPath = myVendorDir.getVirtualFile().getPath();
      return appendPath(namespace, vendorPath, "/");
    }

    public String getPresentablePath(@NotNull String namespace) {
      String vendorPath = myVendorDir.getVirtualFile().getPresentableUrl();
      return appendPath(namespace, vendorPath, File.separator);
    }

    private String appendPath(@NotNull String namespace, @NotNull String vendorPath, @NotNull String separator) {
      StringBuilder path = new StringBuilder(vendorPath);
      final String suffix = namespaceToPathSuffix(namespace, separator);
      // A separator is added only between a non-empty suffix and a path that does not already end
      // in one, so a namespace equal to the prefix gives the bare root path.
      if (!StringUtil.endsWith(vendorPath, separator) && !suffix.isEmpty()) {
        path.append(separator);
      }
      path.append(suffix);
      return path.toString();
    }

    public String namespaceToPathSuffix(@NotNull String namespace) {
      return namespaceToPathSuffix(namespace, "/");
    }

    private String namespaceToPathSuffix(@NotNull String namespace, @NotNull String separator) {
      final List<String> namespaceNames = StringUtil.split(namespace, "\\");
      final int length = Math.min(myNamespacePrefix.size(), namespaceNames.size());
      int i = 0;
      // Only the leading run of matching parts is dropped: with prefix App, the namespace
      // App\Foo\Baz gives the suffix Foo/Baz, while Lib\Foo keeps all its parts.
      while (i < length && PhpLangUtil.equalsClassNames(myNamespacePrefix.get(i), namespaceNames.get(i))) {
        ++i;
      }
      return i > namespaceNames.size() ? "" : StringUtil.join(namespaceNames.subList(i, namespaceNames.size()), separator);
    }
  }

}
