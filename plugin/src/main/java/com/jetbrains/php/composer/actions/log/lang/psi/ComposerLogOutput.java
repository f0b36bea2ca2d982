package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/** The OUTPUT node of a Composer log message. */
public class ComposerLogOutput extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogOutput(@NotNull ASTNode node) {
    super(node);
  }
}
