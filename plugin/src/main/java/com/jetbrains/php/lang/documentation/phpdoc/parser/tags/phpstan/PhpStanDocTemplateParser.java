/*
 * Reuses the template tag parsing of PhpDocTemplateTagParser unchanged and adds no behaviour.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan;

import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTemplateTagParser;

public class PhpStanDocTemplateParser extends PhpDocTemplateTagParser {
}
