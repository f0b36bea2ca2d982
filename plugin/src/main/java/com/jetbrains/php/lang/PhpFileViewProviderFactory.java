/*
 * Supplies the platform with PHP file view providers: each call builds a new PhpFileViewProvider
 * for the given file and manager, passes the event flag through and does not use the language
 * argument.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class PhpFileViewProviderFactory implements FileViewProviderFactory {
  public FileViewProvider createFileViewProvider(@NotNull VirtualFile virtualFile, Language language, @NotNull PsiManager manager, boolean eventSystemEnabled) {
    return new PhpFileViewProvider(manager, virtualFile, eventSystemEnabled);
  }
}
