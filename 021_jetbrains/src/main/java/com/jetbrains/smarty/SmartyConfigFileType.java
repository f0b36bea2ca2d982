/*
 * Defines the single file type for Smarty config files and, while building that instance,
 * registers how editors highlight them. The private constructor runs once, when INSTANCE is
 * initialized. It binds the type to SmartyConfigLanguage and adds an explicit highlighter
 * provider, so each editor request for this type gets a new SmartyConfigHighlighter built from the
 * project, file and color scheme.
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

public class SmartyConfigFileType extends LanguageFileType {

  /**
   * Sole instance. SmartyFileTypeFactory registers it under its default extension, so files ending
   * in "conf" get this type.
   */
  public static final SmartyConfigFileType INSTANCE = new SmartyConfigFileType();

  private SmartyConfigFileType() {
    super(SmartyConfigLanguage.INSTANCE);
    FileTypeEditorHighlighterProviders.INSTANCE.addExplicitExtension(this, new EditorHighlighterProvider() {
      public EditorHighlighter getEditorHighlighter(@Nullable Project project,
                                                    @NotNull FileType fileType,
                                                    @Nullable VirtualFile virtualFile,
                                                    @NotNull EditorColorsScheme colors) {
        return new SmartyConfigHighlighter(project, virtualFile, colors);
      }
    });
  }

  @NotNull
  public String getName() {
    return "SmartyConfig";
  }

  @NotNull
  public String getDescription() {
    return "SmartyConfig";
  }

  @NotNull
  public String getDefaultExtension() {
    return "conf";
  }

  /**
   * Returns the same icon object as the Smarty template type, so both types show one icon.
   */
  public Icon getIcon() {
    return SmartyIcons.FILETYPE_ICON;
  }
}
