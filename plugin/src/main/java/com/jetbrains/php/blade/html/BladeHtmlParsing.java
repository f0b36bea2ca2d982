/*
 * HTML parsing that lowercases each tag name and cuts it at the first colon before the base parser
 * uses the name.
 */
package com.jetbrains.php.blade.html;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.html.HtmlParsing;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class BladeHtmlParsing extends HtmlParsing {
    public BladeHtmlParsing(PsiBuilder builder) {
        super(builder);
    }

    @Override
    protected String normalizeTagName(@NotNull final String originalTagName) {
        // Example: "X-Foo:Bar" becomes "x-foo:bar" and then "x-foo"; a name without a colon is
        // only lowercased.
        String result = StringUtil.toLowerCase(originalTagName);
        if (result.contains(":")) {
            return result.substring(0, result.indexOf(":"));
        }
        return result;
    }
}
