// Stand-in for the IDE platform's PsiFile: the PSI tree root of one file.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiFileSystemItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  @Override
  VirtualFile getVirtualFile();

  PsiDirectory getContainingDirectory();

  @Override
  default PsiDirectory getParent() {
    return getContainingDirectory();
  }

  @Override
  default boolean isDirectory() {
    return false;
  }

  default long getModificationStamp() {
    return 0;
  }

  default PsiFile getOriginalFile() {
    return this;
  }

  FileType getFileType();

  /** The element type of the file's tree root. */
  default com.intellij.psi.tree.IElementType getFileElementType() {
    com.intellij.lang.ASTNode node = getNode();
    return node == null ? null : node.getElementType();
  }

  FileViewProvider getViewProvider();

  default void subtreeChanged() {
  }
}
