// Stand-in for the IDE platform's MultiplePsiFilesPerDocumentFileViewProvider: one file seen as trees of several languages.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiplePsiFilesPerDocumentFileViewProvider implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final Map<Language, PsiFile> myRoots = new HashMap<>();

  /**
   * eventSystemEnabled is ignored in this stub; the platform class keeps it to decide whether
   * changes to the file's PSI send events.
   */
  protected MultiplePsiFilesPerDocumentFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled) {
    myManager = manager;
    myFile = virtualFile;
  }

  protected abstract @Nullable PsiFile createFile(@NotNull Language lang);

  protected abstract @NotNull MultiplePsiFilesPerDocumentFileViewProvider cloneInner(@NotNull VirtualFile fileCopy);

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  /** The tree of the language, made once; null for languages the file is not seen in. */
  @Override
  public synchronized PsiFile getPsi(Language target) {
    if (!getLanguages().contains(target)) return null;
    if (!myRoots.containsKey(target)) myRoots.put(target, createFile(target));
    return myRoots.get(target);
  }

  @Override
  public List<PsiFile> getAllFiles() {
    List<PsiFile> files = new ArrayList<>();
    PsiFile base = getPsi(getBaseLanguage());
    if (base != null) files.add(base);
    for (Language language : getLanguages()) {
      PsiFile file = language == getBaseLanguage() ? null : getPsi(language);
      if (file != null) files.add(file);
    }
    return files;
  }

  @Override
  public PsiElement findElementAt(int offset) {
    return findElementAt(offset, getBaseLanguage());
  }

  @Override
  public CharSequence getContents() {
    try {
      return com.intellij.openapi.vfs.VfsUtilCore.loadText(myFile);
    }
    catch (IOException e) {
      return "";
    }
  }
}
