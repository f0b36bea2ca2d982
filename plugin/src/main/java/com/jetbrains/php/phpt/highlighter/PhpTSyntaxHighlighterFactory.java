/*
 * Hands the IDE a syntax highlighter for these files, always a PhpTSyntaxHighlighter, whatever the
 * project or file.
 */
package com.jetbrains.php.phpt.highlighter;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
    @NotNull
    @Override
    public SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
        // Both arguments are ignored and may be null; each call builds a new highlighter, so none
        // is shared.
        return new PhpTSyntaxHighlighter();
    }
}
