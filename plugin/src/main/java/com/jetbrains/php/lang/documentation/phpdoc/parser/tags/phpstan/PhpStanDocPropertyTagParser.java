/*
 * Reuses the property tag parsing of PhpDocPropertyTagParser unchanged and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocPropertyTagParser;

public class PhpStanDocPropertyTagParser extends PhpDocPropertyTagParser {
}
