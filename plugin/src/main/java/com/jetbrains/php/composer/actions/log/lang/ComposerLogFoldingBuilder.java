/*
 * Builds editor folds for a Composer log. Each message that has both a command and an output gets
 * one fold over its output, shown as " ...". A fold starts collapsed only when its parent message
 * reports success, so failed output stays open. Being DumbAware, it also runs while indexes are
 * being built.
 */
package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogCommand;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogOutput;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogFoldingBuilder implements FoldingBuilder, DumbAware {
  @NotNull
  @Override
  public FoldingDescriptor[] buildFoldRegions(@NotNull ASTNode node, @NotNull Document document) {
    PsiElement nodePsi = node.getPsi();
    // Folds are gathered only from the file root. Called with any other node, it returns no
    // regions.
    if (!(nodePsi instanceof ComposerLogPsiFile)) {
      return FoldingDescriptor.EMPTY;
    }
    final List<FoldingDescriptor> foldings = new ArrayList<>();
    Collection<ComposerLogMessage> messages = ((ComposerLogPsiFile)nodePsi).getMessages();
    for (ComposerLogMessage message : messages) {
      ComposerLogCommand command = message.getComposerLogCommand();
      // A message with no command gets no fold, even when it has output.
      if (command == null) {
        continue;
      }
      ComposerLogOutput output = message.getComposerLogOutput();
      if (output == null) {
        continue;
      }
      // The fold's range is exactly the output node's text range, so the command line stays
      // visible when folded.
      foldings.add(new FoldingDescriptor(output.getNode(), output.getTextRange()));
    }
    return foldings.toArray(FoldingDescriptor.EMPTY);
  }

  @Nullable
  @Override
  public String getPlaceholderText(@NotNull ASTNode node) {
    return " ...";
  }

  @Override
  public boolean isCollapsedByDefault(@NotNull ASTNode node) {
    // Only output nodes take their collapsed state from the parent message's isSuccessful(). Every
    // other node starts expanded.
    if (node.getElementType() == ComposerLogElementTypes.COMPOSER_LOG_OUTPUT) {
      PsiElement psi = node.getTreeParent().getPsi();
      if (psi instanceof ComposerLogMessage) {
        return ((ComposerLogMessage)psi).isSuccessful();
      }
    }
    return false;
  }
}
