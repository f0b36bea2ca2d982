package com.jetbrains.php.blade.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.blade.BladeFileType;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * The Blade tree of a template file.
 */
public class BladeFileImpl extends PsiFileBase {
  public BladeFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, BladeLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return BladeFileType.INSTANCE;
  }

  /** Every directive of the file, nested ones included, in text order. */
  public BladePsiDirective @NotNull [] getDirectives() {
    return PsiTreeUtil.findChildrenOfType(this, BladePsiDirective.class).toArray(new BladePsiDirective[0]);
  }

  @Override
  public String toString() {
    return "Blade file";
  }
}
