package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/** The settings tag of a Composer log message, with the text that names the settings. */
public class ComposerLogSettingsId extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogSettingsId(@NotNull ASTNode node) {
    super(node);
  }

  public @NotNull ComposerLogText getComposerLogText() {
    return PsiTreeUtil.getChildOfType(this, ComposerLogText.class);
  }
}
