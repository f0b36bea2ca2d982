package com.jetbrains.php.lang.documentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface defines generic documentation source an object that holds information
 * about PHP language structure. It can be either PhpDoc comment (which is a default source)
 * or information from another PhpDoc comment, or text description fits a specific rule.
 */
public interface PhpDocSource {
    /**
     * Title and description must never be null; every other field may be null when it does not
     * apply.
     */
    @NotNull String getTitle();
    @NotNull String getDescription();
    @Nullable String getParameters();
    @Nullable String getReturnType();
    @Nullable String getReturnDescription();
    boolean isDeprecated();
    @Nullable String getSince();
    @Nullable String getUses();
    @Nullable String getLinks();
    @Nullable String getSeeItems();
    @Nullable String getVersion();
    @Nullable String getNamespace();
    @Nullable String getPackage();
    @Nullable String getSubpackage();
    @Nullable String getDeclaredIn();
    @Nullable String getThrows();
    /**
     * Implementations in this package return an empty string rather than null when they have
     * nothing to report.
     */
    @Nullable String getDeprecationInfo();
}
