/*
 * Inherits all type-alias parsing from PhpDocTypeTagParser and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTypeTagParser;

public class PsalmDocTypeTagParser extends PhpDocTypeTagParser {
}
