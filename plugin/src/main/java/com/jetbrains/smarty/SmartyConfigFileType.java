/*
 * Defines the singleton language file type for Smarty config files, with default extension conf
 * and the Smarty icon. Its constructor also registers an explicit editor highlighter provider, so
 * files of this type are highlighted by SmartyConfigHighlighter.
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

public class SmartyConfigFileType extends LanguageFileType {
  public static final SmartyConfigFileType INSTANCE = new SmartyConfigFileType();

  private SmartyConfigFileType() {
    super(SmartyConfigLanguage.INSTANCE);

    // Runs once, because the private constructor is only called to build INSTANCE during class
    // initialization.
    FileTypeEditorHighlighterProviders
      .INSTANCE
      .addExplicitExtension(this, new EditorHighlighterProvider() {
        public EditorHighlighter getEditorHighlighter(@Nullable Project project,
                                                      @NotNull FileType fileType,
                                                      @Nullable VirtualFile virtualFile,
                                                      @NotNull EditorColorsScheme colors) {
          return new SmartyConfigHighlighter(project, virtualFile, colors);
        }
      });
  }

  @NotNull
  @Override
  public String getName() {
    return "SmartyConfig";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "SmartyConfig";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    // Given without a leading dot, as LanguageFileType expects.
    return "conf";
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.SmartyFileIcon;
  }
}
