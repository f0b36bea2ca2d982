/*
 * Supplies the IDE's color settings page for Blade: the demo text, the highlighter used to color
 * it, and the list of configurable text attributes. All values are built once when the class is
 * initialized and are returned unchanged by the ColorSettingsPage methods. The page exposes
 * attribute descriptors only; the color descriptor array is empty.
 */
package com.jetbrains.php.blade.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.BladeFileType;

import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeColorsPage implements ColorSettingsPage {
    /**
     * No color descriptors, so the page shows only text attribute settings.
     */
    private static final ColorDescriptor[] COLORS = new ColorDescriptor[0];
    private static final BladeSyntaxHighlighter SYNTAX_HIGHLIGHTER = new BladeSyntaxHighlighter(null);
    private static final String DEMO_TEXT;
    private static final AttributesDescriptor[] ATTRS;

    static {
        // If the sample file cannot be read, the RuntimeException makes class initialization fail,
        // so the page cannot load.
        try {
            String text = ResourceUtil.loadText(BladeColorsPage.class.getResource("/misc/SampleText.blade.php"));
            // Line separators are normalized to \n because the editor expects that form in demo
            // text.
            DEMO_TEXT = StringUtil.convertLineSeparators(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Each entry pairs a localized label with a BladeHighlighter key; only these four keys can
        // be changed on the page.
        ATTRS = new AttributesDescriptor[] {
            new AttributesDescriptor(BladeBundle.message("colors.page.displayName.directive"), BladeHighlighter.DIRECTIVE),
            new AttributesDescriptor(BladeBundle.message("colors.page.displayName.comment"), BladeHighlighter.COMMENT),
            new AttributesDescriptor(BladeBundle.message("colors.page.displayName.text.block.delimiter"), BladeHighlighter.TEXT_BLOCK_BOUNDARY),
            new AttributesDescriptor(BladeBundle.message("colors.page.displayName.bad.character"), BladeHighlighter.BAD_CHARACTER),
        };
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return BladeFileType.INSTANCE.getIcon();
    }

    @NotNull
    @Override
    public SyntaxHighlighter getHighlighter() {
        return SYNTAX_HIGHLIGHTER;
    }

    @NotNull
    @Override
    public String getDemoText() {
        return DEMO_TEXT;
    }

    @Nullable
    @Override
    public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
        // Null means the demo text uses no extra markup tags to map regions to attributes.
        return null;
    }

    @NotNull
    @Override
    public AttributesDescriptor[] getAttributeDescriptors() {
        return ATTRS;
    }

    @NotNull
    @Override
    public ColorDescriptor[] getColorDescriptors() {
        return COLORS;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        // The page title is the localized language name taken from the bundle.
        return BladeBundle.message("language.name");
    }
}
