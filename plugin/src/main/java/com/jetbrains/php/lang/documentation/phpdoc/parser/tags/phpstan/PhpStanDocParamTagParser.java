/*
 * Inherits all param tag parsing from PhpDocParamTagParser and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocParamTagParser;

public class PhpStanDocParamTagParser extends PhpDocParamTagParser {
}
