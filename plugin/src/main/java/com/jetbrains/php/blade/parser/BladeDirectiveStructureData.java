/*
 * Holds static tables of which Blade directive types close or continue which others, plus the
 * queries that read them. CLOSING_DIRECTIVES maps an opening type to the types that may end it.
 * CONTINUING_DIRECTIVES maps a type to the types that may follow it as a branch. Both tables are
 * filled once in the static block. The query methods add parameter-based exceptions for directives
 * that have both an inline form and a block form.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.blade.psi.BladeDirectiveElementType;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladePsiDirectiveParameter;
import com.jetbrains.php.blade.psi.BladeTokenSets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.blade.psi.BladeTokenTypes.*;

public class BladeDirectiveStructureData {

    /**
     * Keys are openers and values are closers, and a key may have several values. A type with no
     * entry yields an empty collection, which the isEmpty checks below rely on.
     */
    public static final MultiMap<IElementType, IElementType> CLOSING_DIRECTIVES = new MultiMap<IElementType, IElementType>();
    public static final MultiMap<IElementType, IElementType> CONTINUING_DIRECTIVES = new MultiMap<IElementType, IElementType>();

    static {
        List<BladeDirectiveElementType> ifDirectives = Arrays.asList(IF_DIRECTIVE, UNLESS_DIRECTIVE, CAN_DIRECTIVE, CANNOT_DIRECTIVE,
                HASSECTION_DIRECTIVE, ISSET_DIRECTIVE, EMPTY_DIRECTIVE, AUTH_DIRECTIVE, GUEST_DIRECTIVE, CANANY_DIRECTIVE);
        List<BladeDirectiveElementType> elseIfDirectives = Arrays.asList(ELSEIF_DIRECTIVE, ELSECAN_DIRECTIVE, ELSECANNOT_DIRECTIVE,
                ELSE_AUTH_DIRECTIVE, ELSE_GUEST_DIRECTIVE, ELSECANANY_DIRECTIVE);
        List<BladeDirectiveElementType> elseDirectives = Collections.singletonList(ELSE_DIRECTIVE);
        List<BladeDirectiveElementType> endIfDirectives = Arrays.asList(ENDIF_DIRECTIVE, ENDUNLESS_DIRECTIVE, ENDCAN_DIRECTIVE, ENDCANNOT_DIRECTIVE,
                ENDISSET_DIRECTIVE, ENDEMPTY_DIRECTIVE, ENDAUTH_DIRECTIVE, ENDGUEST_DIRECTIVE, ENDCANANY_DIRECTIVE);

        // Every if-family opener gets every if-family end, so @isset ... @endif and @if ...
        // @endunless both count as closed.
        for (BladeDirectiveElementType ifDirective : ifDirectives) {
            CLOSING_DIRECTIVES.putValues(ifDirective, endIfDirectives);

            CONTINUING_DIRECTIVES.putValues(ifDirective, elseDirectives);
            CONTINUING_DIRECTIVES.putValues(ifDirective, elseIfDirectives);
        }

        // Else-if and else types get closers of their own, so they also count as directives that
        // take an end directive.
        for (BladeDirectiveElementType elseIfDirective : elseIfDirectives) {
            CLOSING_DIRECTIVES.putValues(elseIfDirective, endIfDirectives);

            CONTINUING_DIRECTIVES.putValues(elseIfDirective, elseDirectives);
            CONTINUING_DIRECTIVES.putValues(elseIfDirective, elseIfDirectives);
        }

        for (BladeDirectiveElementType elseDirective : elseDirectives) {
            CLOSING_DIRECTIVES.putValues(elseDirective, endIfDirectives);
        }

        CLOSING_DIRECTIVES.putValue(FOREACH_DIRECTIVE, ENDFOREACH_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(FOR_DIRECTIVE, ENDFOR_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(WHILE_DIRECTIVE, ENDWHILE_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(FORELSE_DIRECTIVE, ENDFORELSE_DIRECTIVE);
        // @empty is both an if-family opener closed by @endempty and a forelse branch closed by
        // @endforelse; isContinuing tells the two apart by whether a parameter is present.
        CLOSING_DIRECTIVES.putValue(EMPTY_DIRECTIVE, ENDFORELSE_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(LANG_DIRECTIVE, ENDLANG_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(SLOT_DIRECTIVE, ENDSLOT_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(COMPONENT_DIRECTIVE, ENDCOMPONENT_DIRECTIVE);
        // A section may be ended by any type in the closing-section token set.
        for(IElementType type : BladeTokenSets.CLOSING_SECTION_DIRECTIVES.getTypes()) {
            CLOSING_DIRECTIVES.putValue(SECTION_DIRECTIVE, type);
        }
        CLOSING_DIRECTIVES.putValue(VERBATIM_DIRECTIVE, ENDVERBATIM_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(SWITCH_DIRECTIVE, ENDSWITCH_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(PHP_DIRECTIVE, ENDPHP_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(PUSH_DIRECTIVE, ENDPUSH_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(PUSHONCE_DIRECTIVE, ENDPUSHONCE_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(PREPENDONCE_DIRECTIVE, ENDPREPENDONCE_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(PUSHIF_DIRECTIVE, ENDPUSHIF_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(ENV_DIRECTIVE, ENDENV_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(ERROR_DIRECTIVE, ENDERROR_DIRECTIVE);

        CONTINUING_DIRECTIVES.putValue(FORELSE_DIRECTIVE, EMPTY_DIRECTIVE);
    }

    public static boolean isToBeClosed(IElementType type, BladePsiDirective element) {
        if (CLOSING_DIRECTIVES.get(type).isEmpty()) {
            return false;
        }

        if (type == SLOT_DIRECTIVE) {
            BladePsiDirectiveParameter parameter = element.getParameter();
            if (parameter == null) {
                return true;
            }
            String text = parameter.getParameterText();
            return !hasMultipleParameters(text);
        } else if (type == LANG_DIRECTIVE) {
            BladePsiDirectiveParameter parameter = element.getParameter();
            if (parameter == null) {
                return true;
            }
            String text = parameter.getParameterText();
            // @lang needs @endlang only when it has no parameter or its parameter text begins with
            // "[".
            return text != null && text.startsWith("[");
        } else if (type == SECTION_DIRECTIVE && BladeDirectiveStack.isInlinedSection(element)) {
            return false;
        }
        // Inline @php(...) needs no @endphp.
        else if (type == PHP_DIRECTIVE && element.getParameter() != null) {
            return false;
        }

        return true;
    }

    private static boolean hasMultipleParameters(@Nullable String text) {
        return text != null && StringUtil.splitHonorQuotes(text, ',').size() > 1;
    }

    public static boolean isContinued(IElementType type) {
        return !CONTINUING_DIRECTIVES.get(type).isEmpty();
    }

    public static boolean continues(IElementType type, IElementType previousType) {
        // The second argument is the earlier directive. For example, continues(ELSE, IF) is true,
        // while continues(ELSE, ELSE) is false because else has no entry of its own.
        return CONTINUING_DIRECTIVES.get(previousType).contains(type);
    }

    public static boolean isContinuing(IElementType type, BladePsiDirective element) {
        // Any type listed as a continuation of some other type qualifies; this is found by
        // scanning all the table's values.
        if (!CONTINUING_DIRECTIVES.values().contains(type)) {
            return false;
        }

        // In forelse cycle on empty directive where no parameter was found,
        // everything is fine. Otherwise it is the conditional @empty(...) directive.
        if (type == EMPTY_DIRECTIVE) {
            BladePsiDirectiveParameter parameter = element.getParameter();
            // Without a parameter, @empty is the forelse branch; with a parameter it is the
            // conditional opener, so it continues nothing.
            return parameter == null;
        }

        return true;
    }

    public static boolean closes(IElementType type, IElementType previousType) {
        // As in continues, the second argument is the opener and the first is the candidate
        // closer.
        return CLOSING_DIRECTIVES.get(previousType).contains(type);
    }

    public static boolean isClosing(IElementType type) {
        // Any type that ends something counts as a closer, whatever is actually open.
        return CLOSING_DIRECTIVES.values().contains(type);
    }
}
