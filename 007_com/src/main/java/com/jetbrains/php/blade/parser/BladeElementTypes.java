/*
 * Declares the composite node types the Blade parser builds: the three kinds of text block, a
 * directive and its parenthesized parameter, plus a type for Blade content inside PHP/HTML.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.psi.BladeElementType;

public interface BladeElementTypes {
  IElementType TEXT_BLOCK = new BladeElementType("TEXT_BLOCK_{{_}}");
  IElementType RAW_TEXT_BLOCK = new BladeElementType("RAW_TEXT_BLOCK_@{{_}}");
  IElementType ESCAPED_TEXT_BLOCK = new BladeElementType("ESCAPED_TEXT_BLOCK_{!!_!!}");

  IElementType DIRECTIVE = new BladeElementType("DIRECTIVE");
  IElementType DIRECTIVE_PARAMETER = new BladeElementType("DIRECTIVE_PARAMETER");

  IElementType BLADE_OUTER_TYPE = new BladeCompositeElementType("Blade outer type in PHP/HTML");
}
