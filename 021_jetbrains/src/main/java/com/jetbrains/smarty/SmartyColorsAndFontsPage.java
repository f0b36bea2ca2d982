/*
 * Backs the IDE's colour settings page for Smarty. It gives a display name, no icon and no
 * standalone colours. It lists one descriptor for each Smarty highlighter key, each labelled with
 * a localized text. A fixed sample template is coloured in the preview by a fresh Smarty
 * highlighter.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;

import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SmartyColorsAndFontsPage implements ColorSettingsPage {
  @NotNull
  public String getDisplayName() {
    return "Smarty";
  }

  public Icon getIcon() {
    return null;
  }

  /**
   * Each entry pairs a localized label with a highlighter key, and the page shows one editable row
   * per entry; a key left out of this array gets no row.
   */
  private static final AttributesDescriptor[] ATTRS = {
      new AttributesDescriptor(SmartyBundle.message("colors.bad.character"), SmartyHighlighterData.BAD_CHARACTER),
      new AttributesDescriptor(SmartyBundle.message("colors.brackets"), SmartyHighlighterData.BRACKETS),
      new AttributesDescriptor(SmartyBundle.message("colors.comment"), SmartyHighlighterData.COMMENT),
      new AttributesDescriptor(SmartyBundle.message("colors.identifier"), SmartyHighlighterData.IDENTIFIER),
      new AttributesDescriptor(SmartyBundle.message("colors.keyword"), SmartyHighlighterData.KEYWORD),
      new AttributesDescriptor(SmartyBundle.message("colors.number"), SmartyHighlighterData.NUMBER),
      new AttributesDescriptor(SmartyBundle.message("colors.operator"), SmartyHighlighterData.OPERATION_SIGN),
      new AttributesDescriptor(SmartyBundle.message("colors.smarty"), SmartyHighlighterData.SMARTY_TEMPLATE),
      new AttributesDescriptor(SmartyBundle.message("colors.string"), SmartyHighlighterData.STRING),
  };

  @NotNull
  public AttributesDescriptor[] getAttributeDescriptors() {
    return ATTRS;
  }

  @NotNull
  public ColorDescriptor[] getColorDescriptors() {
    // An empty array means the page offers text attributes and nothing else.
    return new ColorDescriptor[0];
  }

  @NotNull
  public SyntaxHighlighter getHighlighter() {
    // A new highlighter is built on each call and is used to colour the demo text below.
    return new SmartyHighlighter.SmartyFileHighlighter();
  }

  @NotNull
  public String getDemoText() {
    // The sample holds a comment, a quoted string, braces, parentheses, arithmetic operators,
    // numbers and dotted variable access, so the listed attributes have text to show in the
    // preview.
    return "{* I am a Smarty comment, I don't exist in the compiled output *}\n" +
           "{include file='string'}\n" +
           "{if ($foo+$bar.test%$baz*(134232+10+$b+10))}\n" +
           "{/if}\n" +
           "{?}{/?}";
  }

  public Map<String,TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    // Returning null means no tag markup in the demo text is mapped to attribute keys.
    return null;
  }
}
