/*
 * Supplies breadcrumb labels for PHP files. Only classes, methods and functions are accepted as
 * breadcrumbs. A class is labelled with its fully qualified name, a method with its name and a
 * function with its formatted presentation. Tooltips use the element's toString.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.xml.breadcrumbs.BreadcrumbsInfoProvider;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpBreadcrumbsInfoProvider extends BreadcrumbsInfoProvider {
    /**
     * The same array is returned on every getLanguages call.
     */
    Language[] ourLanguages = {PhpLanguage.INSTANCE};

    @Override
    public Language[] getLanguages() {
        return ourLanguages;
    }

    @Override
    public boolean acceptElement(@NotNull PsiElement e) {
        return e instanceof PhpClass || e instanceof Method || e instanceof Function;
    }

    @NotNull
    @Override
    public String getElementInfo(@NotNull PsiElement e) {
        // If the accessor for the matched kind returns null, control falls through to the final
        // return.
        if (e instanceof PhpClass) {
            String fqn = ((PhpClass) e).getFQN();
            if (fqn != null) {
                return fqn;
            }
        } else if (e instanceof Method) {
            String name = ((Method) e).getName();
            if (name != null) {
                return name;
            }
        } else if (e instanceof Function) {
            String s = PhpPresentationUtil.formatFunction((Function)e);
            if (s != null) {
                return s;
            }
        } else {
            String s = e.toString();
            if (s != null) return s;
        }
        return null;
    }

    @Override
    public String getElementTooltip(@NotNull PsiElement e) {
        // The tooltip uses toString for every kind of element, unlike the per-kind label above.
        return e.toString();
    }
}
