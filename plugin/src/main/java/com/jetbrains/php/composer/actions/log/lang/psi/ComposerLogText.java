package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/** The TEXT node of a Composer log message. */
public class ComposerLogText extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogText(@NotNull ASTNode node) {
    super(node);
  }
}
