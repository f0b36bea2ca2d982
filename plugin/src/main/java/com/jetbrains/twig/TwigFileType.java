/*
 * Single file type for Twig templates, with name and description "Twig", default extension "twig"
 * and the Twig icon from PhpIcons. Building the single instance also registers an editor
 * highlighter provider for this type. Each Twig editor then gets a TwigHighlighter made from its
 * project, file and colour scheme.
 */
package com.jetbrains.twig;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeEditorHighlighterProviders;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwigFileType extends LanguageFileType {

    /**
     * The private constructor makes this the only instance, so the highlighter provider is
     * registered once when the class loads.
     */
    public static final TwigFileType INSTANCE = new TwigFileType();

    /**
     * Initialised after INSTANCE, which causes no problem because the constructor never reads it
     * and getIcon only reads it later.
     */
    private static final Icon ICON = PhpIcons.TwigFileIcon;

    private TwigFileType() {
        super(TwigLanguage.INSTANCE);

        // The provider is keyed to this instance, and a null project or file is handed on to
        // TwigHighlighter unchanged.
        FileTypeEditorHighlighterProviders.INSTANCE.addExplicitExtension(this, new EditorHighlighterProvider() {
            public EditorHighlighter getEditorHighlighter(@Nullable final Project project, @NotNull final FileType fileType,
                                                          @Nullable final VirtualFile virtualFile,
                                                          @NotNull final EditorColorsScheme colors) {
                return new TwigHighlighter(project, virtualFile, colors);
            }
        });
    }

    @Override
    @NotNull
    public String getName() {
        return "Twig";
    }

    @NotNull
    public String getDescription() {
        return "Twig";
    }

    @NotNull
    public String getDefaultExtension() {
        return "twig";
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

}
