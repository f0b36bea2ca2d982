/*
 * Declares the token and element types that describe Blade templates, as constants shared by
 * whatever lexes, parses or highlights them. Plain tokens are BladeElementType instances built
 * from a single string, while each directive is a BladeDirectiveElementType built from the
 * directive as written, such as "@section", plus an upper-case string. Whitespace and bad
 * characters reuse the platform's own types rather than Blade-specific ones. Three TokenSets at
 * the end group whitespace, comments and string literals. All members are constants created once,
 * when the interface is first initialized.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Every field is implicitly public, static and final, so every reference sees the same instances.
 * The platform compares element types by identity, so callers must use these constants and never
 * construct a fresh type with the same string.
 */
public interface BladeTokenTypes {
    /**
     * COMMENTS at the end of the interface wraps this one type in a TokenSet, so any other
     * comment-like token must be added there too to be treated the same way.
     */
    IElementType COMMENT = new BladeElementType("COMMENT");
    /**
     * Reuses the platform's shared whitespace type, so platform code that checks for
     * TokenType.WHITE_SPACE recognizes Blade whitespace without extra mapping. WHITESPACES below
     * holds this same instance.
     */
    IElementType WHITESPACE = TokenType.WHITE_SPACE;
    /**
     * Likewise the platform's shared type for characters no lexer rule matched.
     */
    IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;
    /**
     * The strings passed for this constant and the next are BLADE_HTML_TEXT and BLADE_PHP_TEXT,
     * which differ from the constant names. Keep that in mind when matching on the string form
     * rather than on the constant.
     */
    IElementType TEMPLATE_HTML_TEXT = new BladeElementType("BLADE_HTML_TEXT");
    IElementType TEMPLATE_PHP_TEXT = new BladeElementType("BLADE_PHP_TEXT");
    /**
     * Three families follow, plain, escaped and raw, each declared as a start, content and end
     * triple with matching names.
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
    /**
     * Declared as a plain BladeElementType, not a BladeDirectiveElementType, so it carries no
     * directive text of its own, unlike the constants from SECTION_DIRECTIVE on.
     */
    IElementType CUSTOM_DIRECTIVE = new BladeElementType("CUSTOM_DIRECTIVE");
    IElementType DIRECTIVE_LBRACE = new BladeElementType("DIRECTIVE_LBRACE");
    IElementType DIRECTIVE_RBRACE = new BladeElementType("DIRECTIVE_RBRACE");
    IElementType DIRECTIVE_PARAMETER_CONTENT = new BladeElementType("DIRECTIVE_PARAMETER_CONTENT");
    /**
     * Each directive constant takes the directive as written, with its leading @, and a string
     * equal to the constant name. Adding a directive means adding one such line, with both
     * arguments in that form.
     */
    BladeDirectiveElementType SECTION_DIRECTIVE = new BladeDirectiveElementType("@section", "SECTION_DIRECTIVE");
    BladeDirectiveElementType SHOW_DIRECTIVE = new BladeDirectiveElementType("@show", "SHOW_DIRECTIVE");
    BladeDirectiveElementType YIELD_DIRECTIVE = new BladeDirectiveElementType("@yield", "YIELD_DIRECTIVE");
    BladeDirectiveElementType EXTENDS_DIRECTIVE = new BladeDirectiveElementType("@extends", "EXTENDS_DIRECTIVE");
    BladeDirectiveElementType PARENT_DIRECTIVE = new BladeDirectiveElementType("@parent", "PARENT_DIRECTIVE");
    BladeDirectiveElementType STOP_DIRECTIVE = new BladeDirectiveElementType("@stop", "STOP_DIRECTIVE");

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
    BladeDirectiveElementType FORELSE_DIRECTIVE = new BladeDirectiveElementType("@forelse", "FORELSE_DIRECTIVE");
    BladeDirectiveElementType EMPTY_DIRECTIVE = new BladeDirectiveElementType("@empty", "EMPTY_DIRECTIVE");
    BladeDirectiveElementType ENDFORELSE_DIRECTIVE = new BladeDirectiveElementType("@endforelse", "ENDFORELSE_DIRECTIVE");


    /**
     * Directives of later Blade versions: auth and permission checks, includes, components, stacks,
     * @php blocks and attribute helpers.
     */
    BladeDirectiveElementType AUTH_DIRECTIVE = new BladeDirectiveElementType("@auth", "AUTH_DIRECTIVE");
    BladeDirectiveElementType ENDAUTH_DIRECTIVE = new BladeDirectiveElementType("@endauth", "ENDAUTH_DIRECTIVE");
    BladeDirectiveElementType ELSE_AUTH_DIRECTIVE = new BladeDirectiveElementType("@elseauth", "ELSE_AUTH_DIRECTIVE");
    BladeDirectiveElementType GUEST_DIRECTIVE = new BladeDirectiveElementType("@guest", "GUEST_DIRECTIVE");
    BladeDirectiveElementType ENDGUEST_DIRECTIVE = new BladeDirectiveElementType("@endguest", "ENDGUEST_DIRECTIVE");
    BladeDirectiveElementType ELSE_GUEST_DIRECTIVE = new BladeDirectiveElementType("@elseguest", "ELSE_GUEST_DIRECTIVE");

    BladeDirectiveElementType CAN_DIRECTIVE = new BladeDirectiveElementType("@can", "CAN_DIRECTIVE");
    BladeDirectiveElementType ENDCAN_DIRECTIVE = new BladeDirectiveElementType("@endcan", "ENDCAN_DIRECTIVE");
    BladeDirectiveElementType ELSECAN_DIRECTIVE = new BladeDirectiveElementType("@elsecan", "ELSECAN_DIRECTIVE");
    BladeDirectiveElementType CANNOT_DIRECTIVE = new BladeDirectiveElementType("@cannot", "CANNOT_DIRECTIVE");
    BladeDirectiveElementType ENDCANNOT_DIRECTIVE = new BladeDirectiveElementType("@endcannot", "ENDCANNOT_DIRECTIVE");
    BladeDirectiveElementType ELSECANNOT_DIRECTIVE = new BladeDirectiveElementType("@elsecannot", "ELSECANNOT_DIRECTIVE");
    BladeDirectiveElementType CANANY_DIRECTIVE = new BladeDirectiveElementType("@canany", "CANANY_DIRECTIVE");
    BladeDirectiveElementType ELSECANANY_DIRECTIVE = new BladeDirectiveElementType("@elsecanany", "ELSECANANY_DIRECTIVE");
    BladeDirectiveElementType ENDCANANY_DIRECTIVE = new BladeDirectiveElementType("@endcanany", "ENDCANANY_DIRECTIVE");

    BladeDirectiveElementType ISSET_DIRECTIVE = new BladeDirectiveElementType("@isset", "ISSET_DIRECTIVE");
    BladeDirectiveElementType ENDISSET_DIRECTIVE = new BladeDirectiveElementType("@endisset", "ENDISSET_DIRECTIVE");
    BladeDirectiveElementType ENDEMPTY_DIRECTIVE = new BladeDirectiveElementType("@endempty", "ENDEMPTY_DIRECTIVE");
    BladeDirectiveElementType ENV_DIRECTIVE = new BladeDirectiveElementType("@env", "ENV_DIRECTIVE");
    BladeDirectiveElementType ENDENV_DIRECTIVE = new BladeDirectiveElementType("@endenv", "ENDENV_DIRECTIVE");
    BladeDirectiveElementType SWITCH_DIRECTIVE = new BladeDirectiveElementType("@switch", "SWITCH_DIRECTIVE");
    BladeDirectiveElementType CASE_DIRECTIVE = new BladeDirectiveElementType("@case", "CASE_DIRECTIVE");
    BladeDirectiveElementType ENDSWITCH_DIRECTIVE = new BladeDirectiveElementType("@endswitch", "ENDSWITCH_DIRECTIVE");
    BladeDirectiveElementType BREAK_DIRECTIVE = new BladeDirectiveElementType("@break", "BREAK_DIRECTIVE");
    BladeDirectiveElementType CONTINUE_DIRECTIVE = new BladeDirectiveElementType("@continue", "CONTINUE_DIRECTIVE");

    BladeDirectiveElementType EXTENDS_FIRST_DIRECTIVE = new BladeDirectiveElementType("@extendsFirst", "EXTENDS_FIRST_DIRECTIVE");
    BladeDirectiveElementType INCLUDE_IF_DIRECTIVE = new BladeDirectiveElementType("@includeIf", "INCLUDE_IF_DIRECTIVE");
    BladeDirectiveElementType INCLUDE_WHEN_DIRECTIVE = new BladeDirectiveElementType("@includeWhen", "INCLUDE_WHEN_DIRECTIVE");
    BladeDirectiveElementType INCLUDE_UNLESS_DIRECTIVE = new BladeDirectiveElementType("@includeUnless", "INCLUDE_UNLESS_DIRECTIVE");
    BladeDirectiveElementType INCLUDE_FIRST_DIRECTIVE = new BladeDirectiveElementType("@includeFirst", "INCLUDE_FIRST_DIRECTIVE");
    BladeDirectiveElementType HASSECTION_DIRECTIVE = new BladeDirectiveElementType("@hasSection", "HASSECTION_DIRECTIVE");
    BladeDirectiveElementType SECTION_MISSING_DIRECTIVE = new BladeDirectiveElementType("@sectionMissing", "SECTION_MISSING_DIRECTIVE");

    BladeDirectiveElementType COMPONENT_DIRECTIVE = new BladeDirectiveElementType("@component", "COMPONENT_DIRECTIVE");
    BladeDirectiveElementType ENDCOMPONENT_DIRECTIVE = new BladeDirectiveElementType("@endcomponent", "ENDCOMPONENT_DIRECTIVE");
    BladeDirectiveElementType COMPONENT_FIRST_DIRECTIVE = new BladeDirectiveElementType("@componentFirst", "COMPONENT_FIRST_DIRECTIVE");
    BladeDirectiveElementType SLOT_DIRECTIVE = new BladeDirectiveElementType("@slot", "SLOT_DIRECTIVE");
    BladeDirectiveElementType ENDSLOT_DIRECTIVE = new BladeDirectiveElementType("@endslot", "ENDSLOT_DIRECTIVE");
    BladeDirectiveElementType PROPS_DIRECTIVE = new BladeDirectiveElementType("@props", "PROPS_DIRECTIVE");
    BladeDirectiveElementType AWARE_DIRECTIVE = new BladeDirectiveElementType("@aware", "AWARE_DIRECTIVE");
    BladeDirectiveElementType FRAGMENT_DIRECTIVE = new BladeDirectiveElementType("@fragment", "FRAGMENT_DIRECTIVE");
    BladeDirectiveElementType ENDFRAGMENT_DIRECTIVE = new BladeDirectiveElementType("@endfragment", "ENDFRAGMENT_DIRECTIVE");

    BladeDirectiveElementType STACK_DIRECTIVE = new BladeDirectiveElementType("@stack", "STACK_DIRECTIVE");
    BladeDirectiveElementType PUSH_DIRECTIVE = new BladeDirectiveElementType("@push", "PUSH_DIRECTIVE");
    BladeDirectiveElementType ENDPUSH_DIRECTIVE = new BladeDirectiveElementType("@endpush", "ENDPUSH_DIRECTIVE");
    BladeDirectiveElementType PUSHIF_DIRECTIVE = new BladeDirectiveElementType("@pushIf", "PUSHIF_DIRECTIVE");
    BladeDirectiveElementType ENDPUSHIF_DIRECTIVE = new BladeDirectiveElementType("@endPushIf", "ENDPUSHIF_DIRECTIVE");
    BladeDirectiveElementType PUSHONCE_DIRECTIVE = new BladeDirectiveElementType("@pushOnce", "PUSHONCE_DIRECTIVE");
    BladeDirectiveElementType ENDPUSHONCE_DIRECTIVE = new BladeDirectiveElementType("@endPushOnce", "ENDPUSHONCE_DIRECTIVE");
    BladeDirectiveElementType PREPEND_DIRECTIVE = new BladeDirectiveElementType("@prepend", "PREPEND_DIRECTIVE");
    BladeDirectiveElementType PREPENDONCE_DIRECTIVE = new BladeDirectiveElementType("@prependOnce", "PREPENDONCE_DIRECTIVE");
    BladeDirectiveElementType ENDPREPENDONCE_DIRECTIVE = new BladeDirectiveElementType("@endPrependOnce", "ENDPREPENDONCE_DIRECTIVE");

    /**
     * Opens a block that is closed by ENDPHP_DIRECTIVE. The block's body has its own type,
     * PHP_DIRECTIVE_CONTENT, at the end of the interface.
     */
    BladeDirectiveElementType PHP_DIRECTIVE = new BladeDirectiveElementType("@php", "PHP_DIRECTIVE");
    BladeDirectiveElementType ENDPHP_DIRECTIVE = new BladeDirectiveElementType("@endphp", "ENDPHP_DIRECTIVE");
    BladeDirectiveElementType VERBATIM_DIRECTIVE = new BladeDirectiveElementType("@verbatim", "VERBATIM_DIRECTIVE");
    BladeDirectiveElementType ENDVERBATIM_DIRECTIVE = new BladeDirectiveElementType("@endverbatim", "ENDVERBATIM_DIRECTIVE");
    BladeDirectiveElementType ENDLANG_DIRECTIVE = new BladeDirectiveElementType("@endlang", "ENDLANG_DIRECTIVE");
    BladeDirectiveElementType INJECT_DIRECTIVE = new BladeDirectiveElementType("@inject", "INJECT_DIRECTIVE");
    BladeDirectiveElementType USE_DIRECTIVE = new BladeDirectiveElementType("@use", "USE_DIRECTIVE");
    BladeDirectiveElementType UNSET_DIRECTIVE = new BladeDirectiveElementType("@unset", "UNSET_DIRECTIVE");

    BladeDirectiveElementType JSON_DIRECTIVE = new BladeDirectiveElementType("@json", "JSON_DIRECTIVE");
    BladeDirectiveElementType JS_DIRECTIVE = new BladeDirectiveElementType("@js", "JS_DIRECTIVE");
    BladeDirectiveElementType CLASS_DIRECTIVE = new BladeDirectiveElementType("@class", "CLASS_DIRECTIVE");
    BladeDirectiveElementType STYLE_DIRECTIVE = new BladeDirectiveElementType("@style", "STYLE_DIRECTIVE");
    BladeDirectiveElementType CHECKED_DIRECTIVE = new BladeDirectiveElementType("@checked", "CHECKED_DIRECTIVE");
    BladeDirectiveElementType SELECTED_DIRECTIVE = new BladeDirectiveElementType("@selected", "SELECTED_DIRECTIVE");
    BladeDirectiveElementType DISABLED_DIRECTIVE = new BladeDirectiveElementType("@disabled", "DISABLED_DIRECTIVE");
    BladeDirectiveElementType READONLY_DIRECTIVE = new BladeDirectiveElementType("@readonly", "READONLY_DIRECTIVE");
    BladeDirectiveElementType REQUIRED_DIRECTIVE = new BladeDirectiveElementType("@required", "REQUIRED_DIRECTIVE");
    BladeDirectiveElementType METHOD_DIRECTIVE = new BladeDirectiveElementType("@method", "METHOD_DIRECTIVE");
    BladeDirectiveElementType ERROR_DIRECTIVE = new BladeDirectiveElementType("@error", "ERROR_DIRECTIVE");
    BladeDirectiveElementType ENDERROR_DIRECTIVE = new BladeDirectiveElementType("@enderror", "ENDERROR_DIRECTIVE");
    BladeDirectiveElementType VITE_DIRECTIVE = new BladeDirectiveElementType("@vite", "VITE_DIRECTIVE");
    BladeDirectiveElementType DD_DIRECTIVE = new BladeDirectiveElementType("@dd", "DD_DIRECTIVE");
    BladeDirectiveElementType DUMP_DIRECTIVE = new BladeDirectiveElementType("@dump", "DUMP_DIRECTIVE");

    /**
     * The PHP code between @php and @endphp.
     */
    IElementType PHP_DIRECTIVE_CONTENT = new BladeElementType("PHP_DIRECTIVE_CONTENT");


    /**
     * Each set is built once and holds only the listed types, so a new whitespace or comment type
     * stays outside these sets until it is added here.
     */
    TokenSet WHITESPACES = TokenSet.create(WHITESPACE);
    TokenSet COMMENTS = TokenSet.create(COMMENT);
    /**
     * TokenSet.EMPTY, so no token type counts as a string literal wherever this set is consulted.
     */
    TokenSet STRING_LITERALS = TokenSet.EMPTY;

}
