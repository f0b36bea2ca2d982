package com.jetbrains.php.phpt;

import com.intellij.lang.parser.GeneratedParserUtilBase;

/**
 * Exposes the GeneratedParserUtilBase helpers, unchanged, to the parser's static import.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class PhpTParserGeneratedUtil extends GeneratedParserUtilBase {
}
