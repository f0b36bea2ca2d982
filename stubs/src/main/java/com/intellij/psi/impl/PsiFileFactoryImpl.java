// Stand-in for the IDE platform's PsiFileFactoryImpl: builds a PSI file from text as the project's PSI manager builds one
// from a file of that name, uncached.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.testFramework.LightVirtualFile;

public class PsiFileFactoryImpl extends PsiFileFactory {
  private final PsiManagerImpl myManager;

  public PsiFileFactoryImpl(PsiManagerImpl manager) {
    myManager = manager;
  }

  @Override
  public PsiFile createFileFromText(String name, Language language, CharSequence text) {
    return myManager.createFile(new LightVirtualFile(name, language, text));
  }

  @Override
  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
    return myManager.createFile(new LightVirtualFile(name, fileType, text));
  }
}
