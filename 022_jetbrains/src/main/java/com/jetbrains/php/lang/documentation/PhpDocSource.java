package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of one element's documentation, consumed by PhpDocumentationProvider to build
 * HTML; nullable getters mean the matching section is left out of the output.
 */
public interface PhpDocSource {

    @NotNull
    String getTitle();

    @NotNull
    String getDescription();

    @Nullable
    String getParameters();

    @Nullable
    String getReturnType();

    @Nullable
    String getReturnDescription();

    boolean isDeprecated();

    @Nullable
    String getSince();

    @Nullable
    String getUses();

    @Nullable
    String getLinks();

    @Nullable
    String getSeeItems();

    @Nullable
    String getVersion();

    @Nullable
    String getNamespace();

    @Nullable
    String getPackage();

    @Nullable
    String getSubpackage();

    @Nullable
    String getDeclaredIn();

    @Nullable String getThrows();

    @Nullable
    String getDeprecationInfo();

    boolean isInternal();

    @Nullable
    String getInternalInfo();

    /**
     * Raw doc comment backing the other getters; may be absent for elements without one.
     */
    PhpDocComment getDocComment();
}
