/*
 * Defines the Smarty file type as one shared instance tied to SmartyLanguage, with a fixed name,
 * description, default extension and icon. Its constructor also registers an explicit editor
 * highlighter provider, so editors for this file type color text with a SmartyHighlighter built
 * from the project, the file and the color scheme.
 */
package com.jetbrains.smarty;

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

public class SmartyFileType extends LanguageFileType {
	/**
	 * This is the only instance because the constructor is private, so the highlighter provider
	 * below is registered once, when this field is first set.
	 */
	public static final SmartyFileType INSTANCE = new SmartyFileType();

	private SmartyFileType () {
		super(SmartyLanguage.INSTANCE);
		//noinspection deprecation
		FileTypeEditorHighlighterProviders.INSTANCE.addExplicitExtension(this, new EditorHighlighterProvider() {
			@Override
			public EditorHighlighter getEditorHighlighter(@Nullable Project project,
																										@NotNull FileType fileType,
																										@Nullable VirtualFile virtualFile,
																										@NotNull EditorColorsScheme colors) {
				// Project and file may be null here, and they are handed to SmartyHighlighter
				// unchanged.
				return new SmartyHighlighter(project, virtualFile, colors);
			}
		});
	}

	@Override
    @NotNull
    public String getName() {
		return "Smarty";
	}

	@Override
	@NotNull
	public String getDescription() {
		return "Smarty";
	}

	@Override
	@NotNull
	public String getDefaultExtension() {
		// Extension used when a new file of this type is created.
		return "tpl";
	}

	@Override
	public Icon getIcon() {
		return PhpIcons.SmartyFileIcon;
	}

}
