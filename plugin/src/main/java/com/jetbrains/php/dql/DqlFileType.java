/*
 * Defines the file type bound to DqlLanguage.INSTANCE and shares it as one static instance. Its
 * name follows the language's display name, its description comes from the PHP message bundle, and
 * it supplies a default extension and icon.
 */
package com.jetbrains.php.dql;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.jetbrains.php.PhpBundle;

import icons.DqlIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DqlFileType extends LanguageFileType {

    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static final FileType INSTANCE = new DqlFileType();

    /**
     * Private, so INSTANCE stays the only object of this type.
     */
    private DqlFileType() {
        super(DqlLanguage.INSTANCE);
    }

    @Override
    public @NotNull String getName() {
        // Derived from the language, so a change to its display name also renames this file type.
        return getLanguage().getDisplayName();
    }

    @Override
    public @NotNull String getDescription() {
        return PhpBundle.message("filetype.doctrine.query.description");
    }

    @Override
    public @NotNull String getDefaultExtension() {
        // Given without a leading dot, as file type extensions are.
        return "DoctrineQL";
    }

    @Override
    public @Nullable Icon getIcon() {
        return DqlIcons.Dql;
    }
}
