/*
 * A value object for one entry of a PHP group use: its keyword, name and optional alias. Entries
 * sort by keyword, then by name in toFQN form, then by alias. getKeyword derives the keyword
 * string from a use and its list, and PhpUseKeyword pairs each kind with that string.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGroupUseElement implements Comparable<PhpGroupUseElement> {
    @Nullable
    public final String keyword;
    @NotNull
    public final String name;
    @Nullable
    public final String alias;

    public PhpGroupUseElement(@Nullable String keyword, @NotNull String name, @Nullable String alias) {
        this.keyword = keyword;
        this.name = name;
        this.alias = alias;
    }

    @Override
    public int compareTo(PhpGroupUseElement o) {
        // Keywords and aliases are compared with ignoreCase set.
        int compare = StringUtil.compare(keyword, o.keyword, true);
        if (compare != 0) {
            return compare;
        }
        // Names are compared in their toFQN form, not as written.
        compare = PhpLangUtil.compareFQN(PhpLangUtil.toFQN(name), PhpLangUtil.toFQN(o.name));
        if (compare != 0) {
            return compare;
        }
        return StringUtil.compare(alias, o.alias, true);
    }

    @Override
    public String toString() {
        return "PhpGroupUseElement{" +
                "keyword='" + keyword + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                '}';
    }

    /**
     * The kind of a use statement, by the keyword getKeyword gives for it.
     */
    public enum PhpUseKeyword {
        /**
         * CLASS maps to "", the same value getKeyword returns when a use is neither const nor
         * function.
         */
        CLASS(""), FUNCTION("function"), CONSTANT("const");

        private final String myValue;

        PhpUseKeyword(String value) {
            myValue = value;
        }

        public String getValue() {
            return myValue;
        }
    }

    @NotNull
    public static String getKeyword(@Nullable PhpUse use, @Nullable PhpUseList useList) {
        // && binds tighter than ||, so the flag on either the use or its list is enough, and
        // either argument may be null. const is checked first, so it wins if both kinds are
        // flagged.
        if (use != null && use.isOfConst() || useList != null && useList.isOfConst()) {
            return "const";
        }
        if (use != null && use.isOfFunction() || useList != null && useList.isOfFunction()) {
            return "function";
        }
        return "";
    }
}
