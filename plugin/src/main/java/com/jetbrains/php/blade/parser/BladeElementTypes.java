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
    /**
     * An @php ... @endphp block, a PHP code fragment of the template, an element that hosts injected
     * code, and HTML template text that may hold injections (component attributes).
     */
    IElementType PHP_DIRECTIVE_BLOCK = new BladeCompositeElementType("PHP_DIRECTIVE_BLOCK");
    IElementType PHP_FRAGMENT = new BladeCompositeElementType("PHP_FRAGMENT");
    IElementType INJECTION_HOST = new BladeCompositeElementType("INJECTION_HOST");
    IElementType INJECTABLE_TEMPLATE_HTML = new BladeElementType("INJECTABLE_TEMPLATE_HTML");
}
