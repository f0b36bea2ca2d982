package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpDocReturnTagParser extends PhpDocTagParser {
    @Override
    public boolean parseContents(PhpPsiBuilder builder) {
        // Only a type list is read here. Any text after it goes into the tag value.
        return parseTypes(builder);
    }

    /**
     * A return tag gets its own node type, by which the doc comment finds it.
     */
    @Override
    public IElementType getElementType() {
        return phpDocReturn;
    }
}
