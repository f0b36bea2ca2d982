/*
 * Supplies the hint texts of an internal action on PHP elements: for a typed element it prints the
 * element's type, made global for the project, in resolved form.
 */
package com.jetbrains.php.internal;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Show information about resolved type of element under cursor.
 */

public class PhpShowTypeInfoAction extends PhpPsiElementInternalAction<PhpPsiElement> {

    public PhpShowTypeInfoAction() {
        super(PhpPsiElement.class);
    }

    @Nullable
    @Override
    protected String getInformationHint(@NotNull PhpPsiElement element) {
        // Elements that are not PhpTypedElement get no type hint and return null.
        if (element instanceof PhpTypedElement) {
            PhpType type = ((PhpTypedElement)element).getType();
            // The project is passed so the type is widened project-wide before it is printed.
            type = type.global(element.getProject());
            String resolved = type.toStringResolved();
            // An empty resolved string becomes a fixed label, so a typed element never yields a
            // blank hint.
            return StringUtil.isEmpty(resolved) ? "Empty Type" : resolved;
        }
        return null;
    }

    @NotNull
    @Override
    protected String getErrorHint() {
        return "Selection doesn't contain a PhpTypedElement";
    }

}
