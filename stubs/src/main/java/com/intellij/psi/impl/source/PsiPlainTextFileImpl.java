// Stand-in for the IDE platform's PsiPlainTextFileImpl: the PSI of a plain text file (a file of no registered language).
package com.intellij.psi.impl.source;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.PlainTextParserDefinition;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiPlainTextFile;
import org.jetbrains.annotations.NotNull;

public class PsiPlainTextFileImpl extends PsiFileImpl implements PsiPlainTextFile {
  public PsiPlainTextFileImpl(@NotNull FileViewProvider viewProvider) {
    super(PlainTextParserDefinition.PLAIN_FILE_ELEMENT_TYPE, PlainTextParserDefinition.PLAIN_FILE_ELEMENT_TYPE, viewProvider);
  }

  @Override
  public @NotNull FileType getFileType() {
    return PlainTextFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "PsiFile(plain text):" + getName();
  }
}
