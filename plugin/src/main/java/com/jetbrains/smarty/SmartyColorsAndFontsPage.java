/*
 * Supplies the Smarty entry of the IDE color settings: a list of labelled highlighter keys the
 * user can restyle, plus a highlighter and sample text for the preview. It offers no icon, no
 * extra color descriptors and no tag map for the demo text.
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
    /**
     * Each entry pairs a bundle label with a key from SmartyHighlighterData; only keys listed here
     * can be edited on this page.
     */
    private static final AttributesDescriptor[] ATTRS = {
        new AttributesDescriptor(SmartyBundle.message("colors.bad.character"), SmartyHighlighterData.BAD_CHARACTER),
        new AttributesDescriptor(SmartyBundle.message("colors.brackets"),      SmartyHighlighterData.BRACKETS),
        new AttributesDescriptor(SmartyBundle.message("colors.comment"),       SmartyHighlighterData.COMMENT),
        new AttributesDescriptor(SmartyBundle.message("colors.identifier"),    SmartyHighlighterData.IDENTIFIER),
        new AttributesDescriptor(SmartyBundle.message("colors.keyword"),       SmartyHighlighterData.KEYWORD),
        new AttributesDescriptor(SmartyBundle.message("colors.number"),        SmartyHighlighterData.NUMBER),
        new AttributesDescriptor(SmartyBundle.message("colors.operator"),      SmartyHighlighterData.OPERATION_SIGN),
        new AttributesDescriptor(SmartyBundle.message("colors.smarty"),        SmartyHighlighterData.SMARTY_TEMPLATE),
        new AttributesDescriptor(SmartyBundle.message("colors.string"),        SmartyHighlighterData.STRING),
    };

    @NotNull
    public String getDisplayName() {
        return "Smarty";
    }

    public Icon getIcon() {
        return null;
    }

    @NotNull
    public AttributesDescriptor[] getAttributeDescriptors() {
        return ATTRS;
    }

    @NotNull
    public ColorDescriptor[] getColorDescriptors() {
        return ColorDescriptor.EMPTY_ARRAY;
    }

    @NotNull
    public SyntaxHighlighter getHighlighter() {
        // A fresh highlighter is built on each call, and it colors the demo text below.
        return new SmartyHighlighter.SmartyFileHighlighter();
    }

    @NotNull
    public String getDemoText() {
        // The sample covers a comment, an include with a quoted value, and an if block whose
        // condition mixes variables, a dotted access, numbers, parentheses and several operators;
        // the last line is a further tag pair.
        return "{* I am a Smarty comment, I don't exist in the compiled output *}\n" +
               "{include file='string'}\n" +
               "{if ($foo+$bar.test%$baz*(134232+10+$b+10))}\n" +
               "{/if}\n" +
               "{?}{/?}";
    }

    public Map<String,TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
        // Null here means no extra tags in the demo text are mapped to descriptors; the sample
        // uses no such tags.
        return null;
    }
}
