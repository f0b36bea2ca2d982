/*
 * Supplies the Blade page of the color settings dialog. The page shows four Blade attribute keys
 * and no extra color descriptors. Its preview text is read from a bundled sample template, and
 * that text is colored by the Blade syntax highlighter.
 */
package com.jetbrains.php.blade.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.BladeFileType;
import com.jetbrains.php.blade.BladeLanguage;

import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeColorsPage implements ColorSettingsPage {
  /**
   * Empty array, so the page adds no color entries, only text attribute entries.
   */
  private static final ColorDescriptor[] COLORS = new ColorDescriptor[0];
  /**
   * Obtained with no project or file, so it is shared by every instance of the page.
   */
  private static final SyntaxHighlighter SYNTAX_HIGHLIGHTER = SyntaxHighlighterFactory.getSyntaxHighlighter(BladeLanguage.INSTANCE, null, null);
  private static final String DEMO_TEXT;
  private static final AttributesDescriptor[] ATTRS;

  static {
    try {
      // The sample template is read from the classpath when the class is first loaded.
      final String text = ResourceUtil.loadText(BladeColorsPage.class.getResource("/misc/SampleText.blade.php"));
      // Line separators are normalised to newline characters before the text is used as the
      // preview.
      DEMO_TEXT = StringUtil.convertLineSeparators(text);
    }
    catch (IOException e) {
      // A failed read is rethrown unchecked, so class initialisation fails instead of showing an
      // empty preview.
      throw new RuntimeException(e);
    }
    // Each entry pairs a localized label with one of the BladeHighlighter keys shown in the
    // settings list.
    ATTRS = new AttributesDescriptor[]{
        new AttributesDescriptor(BladeBundle.message("colors.page.displayName.directive"), BladeHighlighter.DIRECTIVE),
        new AttributesDescriptor(BladeBundle.message("colors.page.displayName.comment"), BladeHighlighter.COMMENT),
        new AttributesDescriptor(BladeBundle.message("colors.page.displayName.text.block.delimiter"), BladeHighlighter.TEXT_BLOCK_BOUNDARY),
        new AttributesDescriptor(BladeBundle.message("colors.page.displayName.bad.character"), BladeHighlighter.BAD_CHARACTER)
    };
  }

  @Nullable
  public Icon getIcon() {
    return BladeFileType.INSTANCE.getIcon();
  }

  @NotNull
  public SyntaxHighlighter getHighlighter() {
    return SYNTAX_HIGHLIGHTER;
  }

  @NotNull
  public String getDemoText() {
    return DEMO_TEXT;
  }

  @Nullable
  public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    // Returning null means the demo text uses no extra highlighting tags.
    return null;
  }

  @NotNull
  public AttributesDescriptor[] getAttributeDescriptors() {
    return ATTRS;
  }

  @NotNull
  public ColorDescriptor[] getColorDescriptors() {
    return COLORS;
  }

  @NotNull
  public String getDisplayName() {
    return BladeBundle.message("language.name");
  }
}
