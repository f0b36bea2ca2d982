// Stand-in for the IDE platform's FileViewProvider: the PSI trees that one file is seen as, one per language.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Set;

public interface FileViewProvider {
  PsiManager getManager();

  VirtualFile getVirtualFile();

  Language getBaseLanguage();

  Set<Language> getLanguages();

  PsiFile getPsi(Language target);

  default boolean hasLanguage(Language language) {
    return getLanguages().contains(language);
  }

  List<PsiFile> getAllFiles();

  PsiElement findElementAt(int offset);

  default PsiElement findElementAt(int offset, Language language) {
    PsiFile file = getPsi(language);
    return file == null ? null : file.findElementAt(offset);
  }

  /**
   * The default here gives null; the platform's providers give the file's document.
   */
  default com.intellij.openapi.editor.Document getDocument() {
    return null;
  }

  default CharSequence getContents() {
    PsiFile file = getPsi(getBaseLanguage());
    return file == null ? "" : file.getText();
  }
}
