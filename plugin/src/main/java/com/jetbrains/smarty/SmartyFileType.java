/*
 * Defines the single file type for Smarty templates and registers its editor highlighter. As with
 * the config type, the private constructor runs once, when INSTANCE is initialized. It ties the
 * type to SmartyLanguage and adds an explicit highlighter provider that builds a new
 * SmartyHighlighter for each editor request.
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

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyFileType extends LanguageFileType {

  /**
   * Sole instance. SmartyFileTypeFactory registers it under "tpl", and SmartyFile reports it as
   * its file type.
   */
  public static final SmartyFileType INSTANCE = new SmartyFileType();

  private SmartyFileType() {
    super(SmartyLanguage.INSTANCE);
    FileTypeEditorHighlighterProviders.INSTANCE.addExplicitExtension(this, new EditorHighlighterProvider() {
      public EditorHighlighter getEditorHighlighter(@Nullable Project project,
                                                    @NotNull FileType fileType,
                                                    @Nullable VirtualFile virtualFile,
                                                    @NotNull EditorColorsScheme colors) {
        // Project and file may be null, as the annotations allow, and are passed to
        // SmartyHighlighter as they are.
        return new SmartyHighlighter(project, virtualFile, colors);
      }
    });
  }

  @NotNull
  public String getName() {
    return "Smarty";
  }

  @NotNull
  public String getDescription() {
    return "Smarty";
  }

  @NotNull
  public String getDefaultExtension() {
    return "tpl";
  }

  public Icon getIcon() {
    return SmartyIcons.FILETYPE_ICON;
  }
}
