package com.jetbrains.php.lang.parser;

import com.intellij.psi.tree.IElementType;

/**
 * One piece of the grammar that the list helpers call again and again, such as one element of a
 * comma separated list. It answers the type it built, or EMPTY_INPUT when nothing matched.
 */
@FunctionalInterface
public interface ParserPart {
  IElementType parse(PhpPsiBuilder builder);
}
