package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpDocReturnTagParser extends PhpDocTagParser {
    @Override
    public boolean parseContents(PhpPsiBuilder builder) {
        // Only a type list is read here. Any text after it goes into the tag value.
        return parseTypes(builder);
    }
}
