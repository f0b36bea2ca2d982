package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/** The COMMAND node of a Composer log message. */
public class ComposerLogCommand extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogCommand(@NotNull ASTNode node) {
    super(node);
  }
}
