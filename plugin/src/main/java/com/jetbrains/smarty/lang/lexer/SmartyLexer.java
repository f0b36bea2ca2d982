/*
 * Builds Smarty lexers from a project's settings. createLexer reads the configured delimiters and
 * the Smarty 3 whitespace flag, and the delimiter getters fall back to "{" and "}" when there is
 * no project or the setting is null or empty.
 */
package com.jetbrains.smarty.lang.lexer;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.jetbrains.smarty.config.SmartyConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Smarty lexer with the default "{" and "}" delimiters; createLexer gives the one with the
 * project's configured delimiters.
 */
public class SmartyLexer extends SmartyCustomDelimiterLexer {
  public static final String DEFAULT_LEFT_DELIMITER = "{";
  public static final String DEFAULT_RIGHT_DELIMITER = "}";

  public SmartyLexer() {
    super(DEFAULT_LEFT_DELIMITER, DEFAULT_RIGHT_DELIMITER);
  }

  /** Without a project the default delimiters apply. */
  @NotNull
  public static Lexer createLexer(@Nullable Project project) {
    if (project == null) return new SmartyLexer();
    SmartyConfiguration.State state = SmartyConfiguration.getInstance(project).getState();
    // A missing configuration state counts as the Smarty 3 whitespace rule being on. With a
    // project, the result is a plain SmartyCustomDelimiterLexer even when the delimiters are the
    // defaults.
    return new SmartyCustomDelimiterLexer(getLeftDelimiter(project), getRightDelimiter(project), state == null || state.isSmarty3Whitespaces());
  }

  @NotNull
  public static String getLeftDelimiter(@Nullable Project project) {
    String delimiter = project == null ? null : SmartyConfiguration.getInstance(project).getSmartyDelimiters().first;
    return delimiter == null || delimiter.isEmpty() ? DEFAULT_LEFT_DELIMITER : delimiter;
  }

  @NotNull
  public static String getRightDelimiter(@Nullable Project project) {
    String delimiter = project == null ? null : SmartyConfiguration.getInstance(project).getSmartyDelimiters().second;
    return delimiter == null || delimiter.isEmpty() ? DEFAULT_RIGHT_DELIMITER : delimiter;
  }
}
