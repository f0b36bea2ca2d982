package com.jetbrains.php.blade.parser;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.psi.BladeElementType;

/**
 * Element types for the Blade PSI tree; the three text block names differ only by their delimiter
 * suffix.
 */
public interface BladeElementTypes {
    IElementType TEXT_BLOCK = new BladeElementType("TEXT_BLOCK_{{_}}");
    IElementType RAW_TEXT_BLOCK = new BladeElementType("RAW_TEXT_BLOCK_@{{_}}");
    IElementType ESCAPED_TEXT_BLOCK = new BladeElementType("ESCAPED_TEXT_BLOCK_{{{_}}}");
    IElementType DIRECTIVE = new BladeElementType("DIRECTIVE");
    IElementType DIRECTIVE_PARAMETER = new BladeElementType("DIRECTIVE_PARAMETER");
    /**
     * Unlike the others this is a composite type, used for the PHP/HTML template text around Blade
     * constructs.
     */
    IElementType BLADE_OUTER_TYPE = new BladeCompositeElementType("Blade outer type in PHP/HTML");
}
