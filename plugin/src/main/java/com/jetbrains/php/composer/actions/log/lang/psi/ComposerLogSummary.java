package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/** The SUMMARY node of a Composer log message. */
public class ComposerLogSummary extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogSummary(@NotNull ASTNode node) {
    super(node);
  }
}
