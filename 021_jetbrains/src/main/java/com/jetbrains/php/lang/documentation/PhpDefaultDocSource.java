/*
 * Supplies fallback documentation for any PSI element: a title from the element's string form, an
 * empty description, a type for typed elements, and null or false for everything else. Subclasses
 * override only the parts they know. The member and class-reference sources also use it directly
 * as the delegate for elements they cannot classify.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class aims to provide generic information for elements where no
 * specific source is declared. It supposed to be extended by specise classes.
 */
public class PhpDefaultDocSource implements PhpDocSource {

    private PsiElement myElement;

    public PhpDefaultDocSource(PsiElement element) {
        myElement = element;
    }

    @Override
    @NotNull
    public String getTitle() {
        String title = myElement.toString();
        // Drops every 'PsiDirectory:' occurrence from the string form; other text is returned as
        // toString gives it.
        title = title.replace("PsiDirectory:", "");
        assert (title != null);
        return title;
    }

    @NotNull
    @Override
    public String getDescription() {
        String description = "";
        assert (description != null);
        return description;
    }

    @Nullable
    @Override
    public String getParameters() {
        return null;
    }

    @Nullable
    @Override
    public String getReturnType() {
        // Elements that are not typed get null; typed elements always get a string, which is empty
        // when the type is undefined.
        if (myElement instanceof PhpTypedElement) {
            StringBuilder buffer = new StringBuilder();

            if (buffer.length() != 0) {
                buffer.append(": ");
            }

            PhpType type = ((PhpTypedElement) myElement).getType();

            if (!type.isUndefined()) {
                // While the IDE is indexing (dumb mode), the raw type text is used because
                // index-based lookups are unavailable; otherwise type.global resolves the type
                // against the project.
                buffer.append(DumbService.getInstance(myElement.getProject()).isDumb() ? type.toString() : type.global(myElement.getProject()));
            }

            return buffer.toString();
        }
        else {
            return null;
        }
    }

    @Nullable
    @Override
    public String getReturnDescription() {
        return null;
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Nullable
    @Override
    public String getSince() {
        return null;
    }

    @Nullable
    @Override
    public String getUses() {
        return null;
    }

    @Override
    public String getLinks() {
        return null;
    }

    @Override
    public String getSeeItems() {
        return null;
    }

    @Nullable
    @Override
    public String getVersion() {
        return null;
    }

    @Nullable
    @Override
    public String getNamespace() {
        return null;
    }

    @Nullable
    @Override
    public String getPackage() {
        return null;
    }

    @Nullable
    @Override
    public String getSubpackage() {
        return null;
    }

    @Nullable
    @Override
    public String getDeclaredIn() {
        return null;
    }

    @Nullable
    @Override
    public String getThrows() {
        return null;
    }

    @Override
    public String getDeprecationInfo() {
        // Unlike most getters here, this returns an empty string rather than null.
        return "";
    }
}
