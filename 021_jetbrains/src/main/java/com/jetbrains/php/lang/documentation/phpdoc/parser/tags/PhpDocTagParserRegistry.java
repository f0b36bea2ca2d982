/*
 * Holds the static mapping from tag-name text to tag parser, plus a default parser set by
 * registering a null name. parse looks up the current token's text, so it must be called with the
 * builder positioned on the tag name. Names that have no entry go to the default parser.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.util.containers.HashMap;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PhpDocTagParserRegistry {
    private static PhpDocTagParser defaultParser;
    private static final Map<String, PhpDocTagParser> parsers = new HashMap<String, PhpDocTagParser>();

    private PhpDocTagParserRegistry() {
    }

    public synchronized static void register(@Nullable String name, PhpDocTagParser parser) {
        if (name == null) {
            defaultParser = parser;
        } else {
            // Registering the same name again replaces the earlier parser.
            parsers.put(name, parser);
        }
    }

    public static void parse(PhpPsiBuilder builder) {
        PhpDocTagParser tagParser = parsers.get(builder.getTokenText());
        if (tagParser != null) {
            tagParser.parse(builder);
        } else {
            defaultParser.parse(builder);
        }
    }
}
