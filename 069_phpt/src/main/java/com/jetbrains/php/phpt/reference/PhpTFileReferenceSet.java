/*
 * Builds file references for a path written inside a PHPT section, splitting it into one reference
 * per segment with the platform's FileReferenceSet. Case sensitivity follows the containing
 * virtual file, and paths are not treated as absolute. The segment at index 1 resolves against the
 * test file's directory and its direct subdirectories, while every other segment keeps the
 * inherited lookup.
 */
package com.jetbrains.php.phpt.reference;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpTFileReferenceSet extends FileReferenceSet {
  public PhpTFileReferenceSet(String str, @NotNull PsiElement element, int startInElement) {
    super(str, element, startInElement, null,
          element.getContainingFile().getViewProvider().getVirtualFile().isCaseSensitive(), true, null);
  }

  @Override
  public FileReference createFileReference(TextRange range, int index, String text) {
    return new PhpTFileReference(this, range, index, text);
  }

  @Override
  public boolean isAbsolutePathReference() {
    // Returning false keeps a leading slash from switching the lookup to absolute roots.
    return false;
  }

  private static final class PhpTFileReference extends FileReference {

    private PhpTFileReference(@NotNull PhpTFileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
      super(fileReferenceSet, range, index, text);
    }

    @Override
    protected @NotNull Collection<PsiFileSystemItem> getContexts() {
      // Only the second segment uses the custom contexts; index 0 and any later segments resolve
      // as usual.
      return getIndex() == 1 ? getAdditionalContexts() : super.getContexts();
    }

    // The second path segment resolves against the test file's directory and its subdirectories
    protected Collection<PsiFileSystemItem> getAdditionalContexts() {
      FileReferenceSet fileReferenceSet = getFileReferenceSet();
      FileReference contextRef = fileReferenceSet.getReference(0);
      // The set must have produced at least a first reference before a second one is resolved.
      assert contextRef != null;

      // The original file is used, so a working copy of the PHPT file still resolves next to the
      // real file on disk.
      PsiDirectory directory = fileReferenceSet.getElement().getContainingFile().getOriginalFile().getContainingDirectory();
      // The directory comes first, then its direct subdirectories: a test in tests with subfolders
      // a and b gives [tests, a, b].
      return ContainerUtil.prepend(List.of(directory.getSubdirectories()), new PsiFileSystemItem[]{directory});
    }
  }
}
