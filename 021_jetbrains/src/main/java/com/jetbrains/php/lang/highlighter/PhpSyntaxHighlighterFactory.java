/*
 * Supplies PHP syntax highlighting through the platform factory; getSyntaxHighlighter ignores its
 * project and file arguments and returns a new PhpFileSyntaxHighlighter on every call.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class PhpSyntaxHighlighterFactory extends SyntaxHighlighterFactory {

    @NotNull
    public SyntaxHighlighter getSyntaxHighlighter(final Project project, final VirtualFile virtualFile) {
        return new PhpFileSyntaxHighlighter();
    }

}
