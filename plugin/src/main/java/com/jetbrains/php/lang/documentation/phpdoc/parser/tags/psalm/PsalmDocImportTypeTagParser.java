/*
 * Reuses the import-type parsing of PhpDocImportTypeTagParser unchanged and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocImportTypeTagParser;

public class PsalmDocImportTypeTagParser extends PhpDocImportTypeTagParser {
}
