/*
 * Serves as the PSI root for PHPT files: each instance wraps a view provider under the PHPT
 * language and reports the PHPT file type.
 */
package com.jetbrains.php.phpt;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

public class PhpTFileImpl extends PsiFileBase {
  public PhpTFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, PhpTLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return PhpTFileType.INSTANCE;
  }
}
