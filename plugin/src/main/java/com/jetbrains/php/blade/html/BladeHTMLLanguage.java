/*
 * Declares a BladeHTML language derived from the platform HTML language that reports itself
 * case-sensitive and points back at the Blade HTML file type.
 */
package com.jetbrains.php.blade.html;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeHTMLLanguage extends HTMLLanguage {

    public static final BladeHTMLLanguage INSTANCE = new BladeHTMLLanguage();

    /**
     * Private, so INSTANCE is the one object that the file type and the file element type refer
     * to.
     */
    private BladeHTMLLanguage() {
        super(HTMLLanguage.INSTANCE, "BladeHTML");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "BladeHTML";
    }

    @Override
    public boolean isCaseSensitive() {
        return true;
    }

    @Nullable
    @Override
    public LanguageFileType getAssociatedFileType() {
        return BladeHtmlFileType.INSTANCE;
    }
}
