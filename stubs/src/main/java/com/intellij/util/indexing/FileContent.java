// Stand-in for the IDE platform's FileContent: a file handed to an indexer.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface FileContent extends UserDataHolder {
  VirtualFile getFile();

  String getFileName();

  FileType getFileType();

  byte[] getContent();

  CharSequence getContentAsText();

  Project getProject();

  PsiFile getPsiFile();
}
