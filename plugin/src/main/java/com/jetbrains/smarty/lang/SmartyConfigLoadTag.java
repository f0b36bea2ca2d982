/*
 * Variant of the include tag that reports the name "config_load" while reusing the same
 * file-attribute resolution and references.
 */
package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigLoadTag extends SmartyIncludeTag {
    private static final String ourTagName = "config_load";

    public SmartyConfigLoadTag(@NotNull final ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public String getName() {
        return ourTagName;
    }
}
