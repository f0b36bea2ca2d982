/*
 * Reuses the template tag parsing of PhpDocTemplateTagParser unchanged and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTemplateTagParser;

public class PsalmDocTemplateParser extends PhpDocTemplateTagParser {
}
