// Stand-in for the IDE platform's SingleRootFileViewProvider: a file seen in one language, its text read from the
// virtual file and its PSI made by that language's parser definition.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SingleRootFileViewProvider implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final Language myLanguage;
  private PsiFile myPsiFile;

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file) {
    this(manager, file, true, languageOf(file));
  }

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file, boolean eventSystemEnabled) {
    this(manager, file, eventSystemEnabled, languageOf(file));
  }

  /** Makes this provider hand back the given file instead of parsing one. */
  public synchronized void forceCachedPsi(@NotNull PsiFile psiFile) {
    myPsiFile = psiFile;
  }

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file, boolean eventSystemEnabled,
                                    @NotNull Language language) {
    myManager = manager;
    myFile = file;
    myLanguage = language;
  }

  private static Language languageOf(VirtualFile file) {
    FileType type = FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
    return type instanceof LanguageFileType ? ((LanguageFileType)type).getLanguage() : Language.ANY;
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @Override
  public Language getBaseLanguage() {
    return myLanguage;
  }

  @Override
  public Set<Language> getLanguages() {
    return Collections.singleton(myLanguage);
  }

  /** The file's PSI in its language, made once; null when the language has no parser definition. */
  @Override
  public synchronized @Nullable PsiFile getPsi(Language target) {
    if (target != myLanguage) return null;
    if (myPsiFile == null) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(myLanguage);
      if (definition == null) return null;
      myPsiFile = definition.createFile(this);
    }
    return myPsiFile;
  }

  @Override
  public List<PsiFile> getAllFiles() {
    PsiFile file = getPsi(myLanguage);
    return file == null ? Collections.emptyList() : Collections.singletonList(file);
  }

  @Override
  public PsiElement findElementAt(int offset) {
    PsiFile file = getPsi(myLanguage);
    return file == null ? null : file.findElementAt(offset);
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

  /** The leaf of the file's tree at the offset, or null. */
  public static @Nullable PsiElement findElementAt(@Nullable PsiElement psiFile, int offset) {
    return psiFile == null ? null : psiFile.findElementAt(offset);
  }
}
