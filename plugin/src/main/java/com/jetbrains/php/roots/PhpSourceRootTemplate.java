/*
 * Immutable description of a candidate source root: its local path, a namespace prefix and a test
 * flag. Instances are created through the psr0 and psr4 factories and converted to a local file
 * URL when added to a content entry.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFileManager;

import org.jetbrains.annotations.NotNull;

public class PhpSourceRootTemplate {
  private final String mySourceRootPath;
  private final String myPrefix;
  private final boolean myIsTest;

  protected PhpSourceRootTemplate(@NotNull String root, @NotNull String prefix, boolean isTest) {
    mySourceRootPath = root;
    myPrefix = prefix;
    myIsTest = isTest;
  }

  @NotNull
  public static PhpSourceRootTemplate psr0(@NotNull String root) {
    // A PSR-0 root carries an empty prefix and is never marked as a test root.
    return new PhpSourceRootTemplate(root, "", false);
  }

  @NotNull
  public static PhpSourceRootTemplate psr4(@NotNull String root, @NotNull String prefix) {
    return new PhpSourceRootTemplate(root, prefix, false);
  }

  @NotNull
  public static PhpSourceRootTemplate psr4(@NotNull String root, @NotNull String prefix, boolean isTest) {
    return new PhpSourceRootTemplate(root, prefix, isTest);
  }

  public String getSourcePath() {
    return mySourceRootPath;
  }

  public String getSourceUrl() {
    return VirtualFileManager.constructUrl(LocalFileSystem.getInstance().getProtocol(), mySourceRootPath);
  }

  public String getPrefix() {
    return myPrefix;
  }

  public boolean isTest() {
    return myIsTest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpSourceRootTemplate info = (PhpSourceRootTemplate)o;

    // Equality and the hash depend only on the path, so a set holds one template per directory,
    // and templates that differ only in prefix or test flag count as duplicates.
    if (!mySourceRootPath.equals(info.mySourceRootPath)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return mySourceRootPath.hashCode();
  }
}
