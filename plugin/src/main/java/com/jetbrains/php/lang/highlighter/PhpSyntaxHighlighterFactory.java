/*
 * Supplies the PHP syntax highlighter, creating a new PhpFileSyntaxHighlighter on every call
 * regardless of project or file.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class PhpSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  @NotNull
  @Override
  public SyntaxHighlighter getSyntaxHighlighter(Project project, final VirtualFile virtualFile) {
    return new PhpFileSyntaxHighlighter();
  }
}
