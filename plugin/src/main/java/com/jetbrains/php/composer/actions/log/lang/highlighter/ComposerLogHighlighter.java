package com.jetbrains.php.composer.actions.log.lang.highlighter;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * How the parts of a Composer log entry are drawn in the Composer log console: the entry's id and
 * plain text, the command that ran, and the summary of a run that succeeded or failed.
 */
public final class ComposerLogHighlighter {
  public static final TextAttributesKey DEFAULT = TextAttributesKey.createTextAttributesKey("COMPOSER_LOG_DEFAULT");
  public static final TextAttributesKey SUCCESSFUL_COMMAND = TextAttributesKey.createTextAttributesKey("COMPOSER_LOG_SUCCESSFUL_COMMAND");
  public static final TextAttributesKey SUCCESSFUL_SUMMARY_TEXT = TextAttributesKey.createTextAttributesKey("COMPOSER_LOG_SUCCESSFUL_SUMMARY_TEXT");
  public static final TextAttributesKey FAILED_SUMMARY_TEXT = TextAttributesKey.createTextAttributesKey("COMPOSER_LOG_FAILED_SUMMARY_TEXT");

  public static final ConsoleViewContentType DEFAULT_CONTENT_TYPE = new ConsoleViewContentType("COMPOSER_LOG_DEFAULT", DEFAULT);
  public static final ConsoleViewContentType SUCCESSFUL_COMMAND_CONTENT_TYPE =
    new ConsoleViewContentType("COMPOSER_LOG_SUCCESSFUL_COMMAND", SUCCESSFUL_COMMAND);
  public static final ConsoleViewContentType SUCCESSFUL_SUMMARY_TEXT_CONTENT_TYPE =
    new ConsoleViewContentType("COMPOSER_LOG_SUCCESSFUL_SUMMARY_TEXT", SUCCESSFUL_SUMMARY_TEXT);
  public static final ConsoleViewContentType FAILED_SUMMARY_TEXT_CONTENT_TYPE =
    new ConsoleViewContentType("COMPOSER_LOG_FAILED_SUMMARY_TEXT", FAILED_SUMMARY_TEXT);

  private ComposerLogHighlighter() {
  }
}
