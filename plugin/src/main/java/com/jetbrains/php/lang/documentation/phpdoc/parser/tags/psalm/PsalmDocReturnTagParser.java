/*
 * Inherits all return tag parsing from PhpDocReturnTagParser and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocReturnTagParser;

public class PsalmDocReturnTagParser extends PhpDocReturnTagParser {
}
