/*
 * Maps PHP namespaces to directories in a PSR-style layout. getRootDirectory walks up from a
 * file's directory, matching directory names against namespace segments from last to first, and
 * returns where the match stopped together with the unmatched leading segments.
 * collectVendorDirectories gathers such roots for the main file and for each other file declaring
 * the given namespace. PhpPsrDirectory then turns a namespace into a file path below its root.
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

  public static List<PhpPsrDirectory> collectVendorDirectories(@NotNull Project project,
                                                               @NotNull PsiFile mainFile,
                                                               @NotNull String namespaceName) {
    // The main file's root is placed first in the list.
    PhpPsrDirectory mainDirectory = mainFile instanceof PhpFile ? getRootDirectory((PhpFile)mainFile) : null;
    List<PhpPsrDirectory> vendors = new SmartList<>();
    if (mainDirectory != null) vendors.add(mainDirectory);
    final Collection<PhpNamespace> namespaces = PhpIndex.getInstance(project).getNamespacesByName(PhpLangUtil.toFQN(namespaceName));
    for (PhpNamespace namespace : namespaces) {
      PsiFile file = namespace.getContainingFile();
      // The main file is skipped here so that its root is not added twice.
      if (file instanceof PhpFile && file != mainFile) {
        PhpPsrDirectory directory = getRootDirectory((PhpFile)file);
        if (directory != null) vendors.add(directory);
      }
    }
    return vendors;
  }

  @Nullable
  public static PhpPsrDirectory getRootDirectory(@NotNull PhpFile file) {
    final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
    // A file declaring several namespaces has no single root, so null is returned.
    if (namespaces.size() > 1) return null;

    final String text = namespaces.isEmpty() ? "" : namespaces.get(0).getFQN();
    if (text == null) return null;
    final List<String> namespaceNames = StringUtil.split(text, "\\");
    int index = namespaceNames.size() - 1;

    PsiDirectory currentDir = file.getParent();
    PsiDirectory prevDir = null;
    // For example, a file in src/Foo/Bar with namespace Acme\Foo\Bar matches Bar and then Foo,
    // stops at src, and leaves the prefix [Acme].
    while (currentDir != null && index >= 0 && PhpLangUtil.equalsClassNames(currentDir.getName(), namespaceNames.get(index))) {
      index--;
      prevDir = currentDir;
      currentDir = currentDir.getParentDirectory();
    }
    // If the walk passed the topmost directory, the last matched directory is used as the root.
    return new PhpPsrDirectory(currentDir == null ? prevDir : currentDir, namespaceNames.subList(0, index + 1));
  }

  /**
   * A root directory and the namespace segments that map onto it rather than onto subdirectories.
   */
  public static class PhpPsrDirectory {

    private PsiDirectory myVendorDir;
    private List<String> myNamespacePrefix;

    public PhpPsrDirectory(PsiDirectory vendorDir, List<String> namespacePrefix) {
      myVendorDir = vendorDir;
      myNamespacePrefix = namespacePrefix;
    }

    public String getFilePath(@NotNull String namespace) {
      String vendorPath = myVendorDir.getVirtualFile().getPresentableUrl();
      StringBuilder path = new StringBuilder(vendorPath);
      String suffix = namespaceToPathSuffix(namespace);
      // A separator is added only when the root path lacks a trailing one and there is something
      // to append.
      if (!StringUtil.endsWith(vendorPath, File.separator) && !suffix.isEmpty()) {
        path.append(File.separator);
      }
      path.append(suffix);
      return path.toString();
    }

    public String namespaceToPathSuffix(@NotNull String namespace) {
      List<String> namespaceNames = StringUtil.split(namespace, "\\");
      int i = 0;
      int length = Math.min(myNamespacePrefix.size(), namespaceNames.size());
      while (i < length && PhpLangUtil.equalsClassNames(myNamespacePrefix.get(i), namespaceNames.get(i))) i++;
      return i > namespaceNames.size() ? "" : StringUtil.join(namespaceNames.subList(i, namespaceNames.size()), File.separator);
    }
  }
}
