/*
 * Splits a path string inside a PHPT element into per-segment file references, creating the nested
 * reference type for each segment. Paths are never treated as absolute, and case sensitivity
 * follows the containing file's virtual file. The second segment looks in the file's own directory
 * plus its direct subdirectories, while every other segment keeps the default lookup contexts.
 */
package com.jetbrains.php.phpt.reference;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpTFileReferenceSet extends FileReferenceSet {
  public PhpTFileReferenceSet(String str, @NotNull PsiElement element, int startInElement) {
    // Case sensitivity is read from the file system of the containing file's virtual file, so
    // matching differs between case-sensitive and case-insensitive disks.
    super(str, element, startInElement, null,
          element.getContainingFile().getViewProvider().getVirtualFile().isCaseSensitive(), true, null);
  }

  @Override
  public FileReference createFileReference(TextRange range, int index, String text) {
    // Every segment gets the custom reference so that getContexts below applies to each one.
    return new PhpTFileReference(this, range, index, text);
  }

  @Override
  public boolean isAbsolutePathReference() {
    return false;
  }

  private static final class PhpTFileReference extends FileReference {

    private PhpTFileReference(@NotNull PhpTFileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
      super(fileReferenceSet, range, index, text);
    }

    @Override
    public PsiFileSystemItem resolve() {
      return super.resolve();
    }

    @NotNull
    @Override
    protected Collection<PsiFileSystemItem> getContexts() {
      FileReferenceSet fileReferenceSet = getFileReferenceSet();

      // For "a/b", index 0 is "a" and uses the default contexts, while "b" at index 1 takes the
      // branch below.
      if (getIndex() != 1) {
        return super.getContexts();
      }

      // the second path segment is looked up in the file's own directory and its subdirectories
      FileReference contextRef = fileReferenceSet.getReference(0);
      assert contextRef != null;
      // getOriginalFile makes lookups use the real file's directory even when the element belongs
      // to a copied file, such as during completion.
      PsiDirectory directory = fileReferenceSet.getElement().getContainingFile().getOriginalFile().getContainingDirectory();
      ArrayList<PsiFileSystemItem> directories = ContainerUtil.newArrayList((PsiFileSystemItem)directory);
      // Only direct children are added; deeper nested directories are not searched.
      directories.addAll(ContainerUtil.newArrayList(directory.getSubdirectories()));
      return directories;
    }
  }
}
