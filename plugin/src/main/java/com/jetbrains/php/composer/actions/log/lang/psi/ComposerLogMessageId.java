package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/** The MESSAGE_ID node of a Composer log message. */
public class ComposerLogMessageId extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogMessageId(@NotNull ASTNode node) {
    super(node);
  }
}
