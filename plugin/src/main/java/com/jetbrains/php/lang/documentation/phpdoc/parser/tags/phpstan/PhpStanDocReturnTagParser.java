/*
 * Reuses the return tag parsing of PhpDocReturnTagParser unchanged and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocReturnTagParser;

public class PhpStanDocReturnTagParser extends PhpDocReturnTagParser {
}
