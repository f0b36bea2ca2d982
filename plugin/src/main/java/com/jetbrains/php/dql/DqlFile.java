/*
 * Gives a DQL parse tree its file: the constructor binds the view provider to DqlLanguage, and
 * getFileType reports DqlFileType.
 */
package com.jetbrains.php.dql;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

/**
 * A file holding one DQL statement.
 */
public class DqlFile extends PsiFileBase {
  public DqlFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, DqlLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return DqlFileType.INSTANCE;
  }
}
