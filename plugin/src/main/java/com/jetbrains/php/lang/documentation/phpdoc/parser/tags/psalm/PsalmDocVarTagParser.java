/*
 * Inherits all var tag parsing from PhpDocVarTagParser and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocVarTagParser;

public class PsalmDocVarTagParser extends PhpDocVarTagParser {
}
