/*
 * Finds the directory that a PHP file's namespace maps to in a PSR-0 style layout, and turns
 * namespaces back into file paths. getRootDirectory compares directory names with the namespace
 * parts, starting from the last part and moving up the tree. It stores the directory where
 * matching stops, together with the namespace parts left unmatched. PhpPsrDirectory then strips
 * that prefix from another namespace and appends the remaining parts to the stored directory's
 * path.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrDirectoryUtils {
  /**
   * PSR-0 assumes file path according its namespace and vice versa namespace suggests file path.
   * Walks up from the file's directory while directory names match the trailing namespace parts.
   * Returns null if the file declares more than one namespace.
   */
  @Nullable
  public static PhpPsrDirectory getRootDirectory(@NotNull PhpFile phpFile) {
    final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(phpFile);
    if (namespaces.size() > 1) return null;

    // A file with no namespace gets an empty name, so the walk below never runs and the file's own
    // directory becomes the root with an empty prefix.
    final String fqn = namespaces.isEmpty() ? "" : namespaces.get(0).getFQN();
    if (fqn == null) return null;

    final List<String> namespaceNames = StringUtil.split(fqn, "\\");
    int index = namespaceNames.size() - 1;

    PsiDirectory prevDir = null;
    PsiDirectory currentDir;
    // Example: for src/A/B/F.php in namespace A\B, B and then A match and index ends at -1, so src
    // is returned with an empty prefix. For src/X/B/F.php, X fails to match A, so X is returned
    // with prefix [A].
    for (currentDir = phpFile.getParent(); currentDir != null && index >= 0;
         currentDir = currentDir.getParentDirectory()) {

      if (PhpLangUtil.equalsClassNames(currentDir.getName(), namespaceNames.get(index))) {
        index--;
        prevDir = currentDir;
      } else {
        break;
      }
    }

    // If the walk runs out of parent directories, the topmost matched directory is used instead.
    return new PhpPsrDirectory(
      currentDir == null ? prevDir : currentDir,
      namespaceNames.subList(0, index + 1)
    );
  }

  public static class PhpPsrDirectory {
    private PsiDirectory myVendorDir;
    private List<String> myNamespacePrefix;

    public PhpPsrDirectory(PsiDirectory vendorDir, List<String> namespacePrefix) {
      myVendorDir = vendorDir;
      myNamespacePrefix = namespacePrefix;
    }

    public String getFilePath(@NotNull String namespace) {
      final String vendorPath = myVendorDir.getVirtualFile().getPresentableUrl();
      final StringBuilder path = new StringBuilder(vendorPath);
      final String suffix = namespaceToPathSuffix(namespace);

      if (!StringUtil.endsWith(vendorPath, File.separator) && !suffix.isEmpty()) {
        path.append(File.separator);
      }
      path.append(suffix);
      return path.toString();
    }

    public String namespaceToPathSuffix(@NotNull String namespace) {
      final List<String> namespaceNames = StringUtil.split(namespace, "\\");

      int i = 0;
      // Counts the leading parts that equal the stored prefix. With prefix [A], "A\C\D" yields C
      // and D joined by the platform separator, while "Z\C" keeps every part.
      final int length = Math.min(myNamespacePrefix.size(), namespaceNames.size());
      for (; i < length; i++) {
        if (!PhpLangUtil.equalsClassNames(myNamespacePrefix.get(i), namespaceNames.get(i))) {
          break;
        }
      }

      return i > namespaceNames.size() ? "" : StringUtil.join(namespaceNames.subList(i, namespaceNames.size()), File.separator);
    }
  }
}
