/*
 * The set of documentation parts that a source exposes for one element, which the provider reads
 * to build quick info and HTML. Title and description are non-null. The other parts may be null so
 * the renderer can leave their sections out, and some of them, such as parameters or throws, can
 * be ready-made HTML fragments.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.HtmlChunk;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /**
     * When true, the provider shows getDeprecationInfo under a Deprecated heading.
     */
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

    /**
     * When true, the provider shows getInternalInfo under an Internal heading.
     */
    boolean isInternal();

    @Nullable
    String getInternalInfo();

    PhpDocComment getDocComment();

    @Nullable String getAuthor();

    @Nullable String getVar();

    @Nullable String getProperties();

    @Nullable String getMethods();

    @Nullable String getGenerics();

    @Nullable String getReturn();

    @Nullable String getDataProvider();

    @Nullable String getCovers();

    @Nullable String getCoversDefaultClass();

    @Nullable String getDepends();

    @Nullable String getMixin();

    HtmlChunk.Element getContainerInfo();

    /**
     * Sections that a source adds under titles of its own; none by default.
     */
    default @NotNull List<PhpDocSection> getCustomSections() {
        return Collections.emptyList();
    }
}
