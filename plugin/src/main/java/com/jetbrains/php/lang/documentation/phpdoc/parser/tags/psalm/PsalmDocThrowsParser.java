/*
 * Inherits all throws tag parsing from PhpDocThrowsTagParser and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocThrowsTagParser;

public class PsalmDocThrowsParser extends PhpDocThrowsTagParser {
}
