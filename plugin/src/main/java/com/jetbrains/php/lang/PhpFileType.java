/*
 * Describes PHP as a language file type for the IDE: its name, description, icon and the
 * extensions it claims, with "php" as default. The constructor also registers a highlighter
 * provider so each PHP editor gets its own PhpHighlighter.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeEditorHighlighterProviders;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.highlighter.PhpHighlighter;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileType extends LanguageFileType {
  /**
   * Shared instance; the constructor runs once here, so the highlighter provider is registered
   * once.
   */
  public static final PhpFileType INSTANCE = new PhpFileType();
  public static final Icon ICON = IconLoader.getIcon("/icons/php-icon.png");

  PhpFileType() {
    super(PhpLanguage.INSTANCE);
    // Each request builds a new PhpHighlighter for the given project, file and color scheme.
    FileTypeEditorHighlighterProviders.INSTANCE.addExplicitExtension(this, new EditorHighlighterProvider() {
      @Override
      public EditorHighlighter getEditorHighlighter(@Nullable Project project, @NotNull FileType fileType, @Nullable VirtualFile virtualFile, @NotNull EditorColorsScheme colors) {
        return new PhpHighlighter(project, virtualFile, colors);
      }
    });
  }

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
    return ICON;
  }


  public String getCharset(@NotNull final VirtualFile file, final byte[] content) {
    // Null means this type names no charset of its own for any file or content.
    return null;
  }

  @NonNls
  public String[] getExtensions() {
    // The default extension comes first, followed by the additional extensions this type claims.
    return new String[] {getDefaultExtension(), "php5", "php4", "phtml", "inc", "hphp"};
  }
}
