package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/** The COMMAND_TEXT node of a Composer log message. */
public class ComposerLogCommandText extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogCommandText(@NotNull ASTNode node) {
    super(node);
  }
}
