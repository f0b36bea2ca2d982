/*
 * Inherits all throws tag parsing from PhpDocThrowsTagParser and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocThrowsTagParser;

public class PhpStanDocThrowsParser extends PhpDocThrowsTagParser {
}
