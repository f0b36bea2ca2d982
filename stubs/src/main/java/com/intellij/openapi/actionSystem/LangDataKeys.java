// Stand-in for the IDE platform's LangDataKeys: keys of language data such as the current PSI file.
package com.intellij.openapi.actionSystem;

import com.intellij.psi.PsiFile;

public class LangDataKeys extends PlatformDataKeys {
  public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
  public static final DataKey<com.intellij.ide.IdeView> IDE_VIEW = DataKey.create("IDEView");
  public static final DataKey<com.intellij.psi.PsiElement> PSI_ELEMENT = DataKey.create("psi.Element");
  public static final DataKey<com.intellij.psi.PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("psi.Element.array");

}
