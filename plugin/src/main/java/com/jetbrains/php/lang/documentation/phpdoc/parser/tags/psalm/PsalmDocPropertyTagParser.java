/*
 * Reuses the property tag parsing of PhpDocPropertyTagParser unchanged and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocPropertyTagParser;

public class PsalmDocPropertyTagParser extends PhpDocPropertyTagParser {
}
