/*
 * Registers a file type named BladeHTML, shown with the Blade icon and with html as its default
 * extension, bound to the Blade HTML language.
 */
package com.jetbrains.php.blade.html;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.BladeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class BladeHtmlFileType extends LanguageFileType {
    public static final BladeHtmlFileType INSTANCE = new BladeHtmlFileType();

    protected BladeHtmlFileType() {
        // The true argument marks this as a secondary file type of the language.
        super(BladeHTMLLanguage.INSTANCE, true);
    }

    @NotNull
    @Override
    public String getName() {
        return "BladeHTML";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "BladeHTML";
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        return "html";
    }

    @Override
    public Icon getIcon() {
        return BladeIcons.Blade;
    }
}
