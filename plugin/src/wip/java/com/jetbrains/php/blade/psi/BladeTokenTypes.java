package com.jetbrains.php.blade.psi;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Token and element types shared by the Blade lexer and parser; each constant is created once when
 * the interface loads, so code can compare them by identity.
 */
public interface BladeTokenTypes {
    IElementType COMMENT = new BladeElementType("COMMENT");
    /**
     * Whitespace and bad characters reuse the platform's shared types rather than Blade-specific
     * ones, so generic platform code treats them as it does in any other language.
     */
    IElementType WHITESPACE = TokenType.WHITE_SPACE;
    IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;
    IElementType TEMPLATE_HTML_TEXT = new BladeElementType("BLADE_HTML_TEXT");
    IElementType TEMPLATE_PHP_TEXT = new BladeElementType("BLADE_PHP_TEXT");
    /**
     * Each text block kind has its own start, content and end token, so the plain, escaped and raw
     * forms stay distinct through lexing and parsing.
     */
    IElementType TEXT_BLOCK_START = new BladeElementType("TEXT_BLOCK_START");
    IElementType TEXT_BLOCK_CONTENT = new BladeElementType("TEXT_BLOCK_CONTENT");
    IElementType TEXT_BLOCK_END = new BladeElementType("TEXT_BLOCK_END");
    IElementType ESCAPED_TEXT_BLOCK_START = new BladeElementType("ESCAPED_TEXT_BLOCK_START");
    IElementType ESCAPED_TEXT_BLOCK_CONTENT = new BladeElementType("ESCAPED_TEXT_BLOCK_CONTENT");
    IElementType ESCAPED_TEXT_BLOCK_END = new BladeElementType("ESCAPED_TEXT_BLOCK_END");
    IElementType RAW_TEXT_BLOCK_START = new BladeElementType("RAW_TEXT_BLOCK_START");
    IElementType RAW_TEXT_BLOCK_CONTENT = new BladeElementType("RAW_TEXT_BLOCK_CONTENT");
    IElementType RAW_TEXT_BLOCK_END = new BladeElementType("RAW_TEXT_BLOCK_END");
    IElementType CUSTOM_DIRECTIVE = new BladeElementType("CUSTOM_DIRECTIVE");
    IElementType DIRECTIVE_LBRACE = new BladeElementType("DIRECTIVE_LBRACE");
    IElementType DIRECTIVE_RBRACE = new BladeElementType("DIRECTIVE_RBRACE");
    IElementType DIRECTIVE_PARAMETER_CONTENT = new BladeElementType("DIRECTIVE_PARAMETER_CONTENT");
    /**
     * Directive types carry the literal directive text, with its leading "@", alongside their
     * debug name.
     */
    BladeDirectiveElementType SECTION_DIRECTIVE = new BladeDirectiveElementType("@section", "SECTION_DIRECTIVE");
    BladeDirectiveElementType SHOW_DIRECTIVE = new BladeDirectiveElementType("@show", "SHOW_DIRECTIVE");
    BladeDirectiveElementType YIELD_DIRECTIVE = new BladeDirectiveElementType("@yield", "YIELD_DIRECTIVE");
    BladeDirectiveElementType EXTENDS_DIRECTIVE = new BladeDirectiveElementType("@extends", "EXTENDS_DIRECTIVE");
    BladeDirectiveElementType PARENT_DIRECTIVE = new BladeDirectiveElementType("@parent", "PARENT_DIRECTIVE");
    BladeDirectiveElementType STOP_DIRECTIVE = new BladeDirectiveElementType("@stop", "STOP_DIRECTIVE");

    /**
     * Opening and closing directives are separate types, so pairing them, such as an if with its
     * endif, depends on both kinds being emitted.
     */
    BladeDirectiveElementType IF_DIRECTIVE = new BladeDirectiveElementType("@if", "IF_DIRECTIVE");
    BladeDirectiveElementType ELSEIF_DIRECTIVE = new BladeDirectiveElementType("@elseif", "ELSEIF_DIRECTIVE");
    BladeDirectiveElementType ELSE_DIRECTIVE = new BladeDirectiveElementType("@else", "ELSE_DIRECTIVE");
    BladeDirectiveElementType ENDIF_DIRECTIVE = new BladeDirectiveElementType("@endif", "ENDIF_DIRECTIVE");
    BladeDirectiveElementType UNLESS_DIRECTIVE = new BladeDirectiveElementType("@unless", "UNLESS_DIRECTIVE");
    BladeDirectiveElementType ENDUNLESS_DIRECTIVE = new BladeDirectiveElementType("@endunless", "ENDUNLESS_DIRECTIVE");

    BladeDirectiveElementType FOR_DIRECTIVE = new BladeDirectiveElementType("@for", "FOR_DIRECTIVE");
    BladeDirectiveElementType ENDFOR_DIRECTIVE = new BladeDirectiveElementType("@endfor", "ENDFOR_DIRECTIVE");
    BladeDirectiveElementType FOREACH_DIRECTIVE = new BladeDirectiveElementType("@foreach", "FOREACH_DIRECTIVE");
    BladeDirectiveElementType ENDFOREACH_DIRECTIVE = new BladeDirectiveElementType("@endforeach", "ENDFOREACH_DIRECTIVE");
    BladeDirectiveElementType WHILE_DIRECTIVE = new BladeDirectiveElementType("@while", "WHILE_DIRECTIVE");
    BladeDirectiveElementType ENDWHILE_DIRECTIVE = new BladeDirectiveElementType("@endwhile", "ENDWHILE_DIRECTIVE");

    BladeDirectiveElementType INCLUDE_DIRECTIVE = new BladeDirectiveElementType("@include", "INCLUDE_DIRECTIVE");
    BladeDirectiveElementType OVERWRITE_DIRECTIVE = new BladeDirectiveElementType("@overwrite", "OVERWRITE_DIRECTIVE");
    BladeDirectiveElementType LANG_DIRECTIVE = new BladeDirectiveElementType("@lang", "LANG_DIRECTIVE");
    BladeDirectiveElementType CHOICE_DIRECTIVE = new BladeDirectiveElementType("@choice", "CHOICE_DIRECTIVE");
    BladeDirectiveElementType EACH_DIRECTIVE = new BladeDirectiveElementType("@each", "EACH_DIRECTIVE");

    BladeDirectiveElementType APPEND_DIRECTIVE = new BladeDirectiveElementType("@append", "APPEND_DIRECTIVE");
    BladeDirectiveElementType ENDSECTION_DIRECTIVE = new BladeDirectiveElementType("@endsection", "ENDSECTION_DIRECTIVE");
    /**
     * A forelse block may hold an empty branch before its endforelse, so all three types belong
     * together.
     */
    BladeDirectiveElementType FORELSE_DIRECTIVE = new BladeDirectiveElementType("@forelse", "FORELSE_DIRECTIVE");
    BladeDirectiveElementType EMPTY_DIRECTIVE = new BladeDirectiveElementType("@empty", "EMPTY_DIRECTIVE");
    BladeDirectiveElementType ENDFORELSE_DIRECTIVE = new BladeDirectiveElementType("@endforelse", "ENDFORELSE_DIRECTIVE");


    /**
     * These sets tell the platform which tokens are whitespace and comments; only the single type
     * in each set counts.
     */
    TokenSet WHITESPACES = TokenSet.create(WHITESPACE);
    TokenSet COMMENTS = TokenSet.create(COMMENT);
    /**
     * An empty set means no Blade token is treated as a string literal.
     */
    TokenSet STRING_LITERALS = TokenSet.EMPTY;

}
