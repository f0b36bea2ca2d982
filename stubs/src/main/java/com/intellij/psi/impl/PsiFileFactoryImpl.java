// Stand-in for the IDE platform's PsiFileFactoryImpl: the project's factory of PSI files made from text (not on disk),
// parsed by the language's registered parser definition.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;

public class PsiFileFactoryImpl extends PsiFileFactory {
  private final PsiManager myManager;

  public PsiFileFactoryImpl(PsiManager manager) {
    myManager = manager;
  }

  @Override
  public PsiFile createFileFromText(String name, Language language, CharSequence text) {
    return new SingleRootFileViewProvider(myManager, new LightVirtualFile(name, language, text), false, language).getPsi(language);
  }

  @Override
  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
    return fileType instanceof LanguageFileType ? createFileFromText(name, ((LanguageFileType)fileType).getLanguage(), text)
                                                : myManager.findFile(new LightVirtualFile(name, fileType, text));
  }
}
