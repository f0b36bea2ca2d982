/*
 * Single-root view provider for Smarty config files. It adds nothing to SingleRootFileViewProvider
 * and forwards the manager, file and physical flag unchanged.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigFileViewProvider extends SingleRootFileViewProvider {

  public SmartyConfigFileViewProvider(@NotNull final PsiManager manager, @NotNull final VirtualFile file, final boolean physical) {
    super(manager, file, physical);
  }
}
