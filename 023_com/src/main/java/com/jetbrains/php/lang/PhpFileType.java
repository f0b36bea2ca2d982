/*
 * Defines the PHP file type: one shared instance bound to PhpLanguage, with its name, description,
 * icon and accepted extensions. The constructor also registers an editor highlighter provider for
 * this type. That provider gives interactive debugger console files a code-fragment lexer and
 * gives every other PHP file the default highlighter.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeEditorHighlighterProviders;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.highlighter.PhpHighlighter;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileType extends LanguageFileType {
    /**
     * The shared instance. The constructor is package-private, so other code normally uses this
     * field.
     */
    public final static PhpFileType INSTANCE = new PhpFileType();

    PhpFileType() {
        super(PhpLanguage.INSTANCE);

        // Registration runs inside the constructor, so it happens once, when INSTANCE is created.
        FileTypeEditorHighlighterProviders.INSTANCE.addExplicitExtension(this, new EditorHighlighterProvider() {
            public EditorHighlighter getEditorHighlighter(@Nullable final Project project,
                                                          @NotNull final FileType fileType,
                                                          @Nullable final VirtualFile virtualFile,
                                                          @NotNull final EditorColorsScheme colors) {
                // A null virtualFile, or any file that is not a console, falls through to the
                // default PhpHighlighter.
                if (virtualFile != null && PhpDebuggerEditorsProvider.isInteractiveConsole(virtualFile)) {
                    return new PhpHighlighter(project, virtualFile, colors, new PhpCodeFragmentLexer());
                }
                return new PhpHighlighter(project, virtualFile, colors);
            }
        });
    }

    @Override
    @NotNull
    public String getName() {
        return "PHP";
    }

    @NotNull
    public String getDescription() {
        return "PHP files";
    }

    @NotNull
    public String getDefaultExtension() {
        return "php";
    }

    public Icon getIcon() {
        return PhpIcons.Php_icon;
    }

    public String getCharset(@NotNull final VirtualFile file, @NotNull final byte[] content) {
        // Returning null names no charset for the given content.
        return null;
    }

    @NonNls
    public String[] getExtensions() {
        // The default extension comes first, followed by six more, seven in total.
        return new String[]{getDefaultExtension(), "php5", "php4", "phtml", "inc", "hphp", "module"};
    }
}
