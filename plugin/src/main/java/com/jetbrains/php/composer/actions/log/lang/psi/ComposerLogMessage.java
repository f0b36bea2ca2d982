package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.actions.log.ComposerLogConsoleViewInterface.MessagePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One message of a Composer log: its id, then the optional settings tag, command, output and summary. */
public class ComposerLogMessage extends ASTWrapperPsiElement implements ComposerLogPsiElement {
  public ComposerLogMessage(@NotNull ASTNode node) {
    super(node);
  }

  public @NotNull ComposerLogMessageId getComposerLogMessageId() {
    return PsiTreeUtil.getChildOfType(this, ComposerLogMessageId.class);
  }

  public @Nullable ComposerLogSettingsId getComposerLogSettingsId() {
    return PsiTreeUtil.getChildOfType(this, ComposerLogSettingsId.class);
  }

  public @Nullable ComposerLogCommand getComposerLogCommand() {
    return PsiTreeUtil.getChildOfType(this, ComposerLogCommand.class);
  }

  public @Nullable ComposerLogOutput getComposerLogOutput() {
    return PsiTreeUtil.getChildOfType(this, ComposerLogOutput.class);
  }

  /** Whether the message ends with a summary of success (a failed or unfinished one is not). */
  public boolean isSuccessful() {
    ComposerLogSummary summary = PsiTreeUtil.getChildOfType(this, ComposerLogSummary.class);
    return summary != null && summary.getText().startsWith(MessagePart.SUCCESS_SUMMARY.getPrefix());
  }
}
