/*
 * Holds two static lookup tables for Blade block directives: the directive types that may close a
 * given opening or branch directive, and the branch directives that may directly follow it. Static
 * initializers fill both tables once, and afterwards they are only read. The public predicates
 * answer pairwise or membership questions against these tables. isToBeClosed also reads the
 * parameter text of @slot and @lang elements to decide whether a closing directive is expected.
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
import java.util.List;

import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.blade.psi.BladeTokenTypes.*;

public class BladeDirectiveStructureData {

    /**
     * Keyed by an opening or branch directive type; the values are every directive type that can
     * end that block. A type may appear under several keys, and a key may have several closers.
     */
    private static final MultiMap<IElementType, IElementType> CLOSING_DIRECTIVES = new MultiMap<>();

    static {
        // ELSE_DIRECTIVE is also added by the two can/cannot loops below, so its set ends up as
        // ENDIF, ENDCAN and ENDCANNOT.
        for (BladeDirectiveElementType type : new BladeDirectiveElementType[]{IF_DIRECTIVE, ELSEIF_DIRECTIVE,
                ELSE_DIRECTIVE}) {
            CLOSING_DIRECTIVES.putValue(type, ENDIF_DIRECTIVE);
        }
        CLOSING_DIRECTIVES.putValue(UNLESS_DIRECTIVE, ENDUNLESS_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(FOREACH_DIRECTIVE, ENDFOREACH_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(FOR_DIRECTIVE, ENDFOR_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(WHILE_DIRECTIVE, ENDWHILE_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(FORELSE_DIRECTIVE, ENDFORELSE_DIRECTIVE);
        // EMPTY is the middle branch of a forelse block, so it is closed by the same end directive
        // as FORELSE.
        CLOSING_DIRECTIVES.putValue(EMPTY_DIRECTIVE, ENDFORELSE_DIRECTIVE);
        // ELSECAN and ELSECANNOT appear in both loops, so either branch may be ended by ENDCAN or
        // ENDCANNOT.
        for (BladeDirectiveElementType canBeginningDirective : new BladeDirectiveElementType[]{CAN_DIRECTIVE,
                ELSECAN_DIRECTIVE, ELSECANNOT_DIRECTIVE, ELSE_DIRECTIVE}) {
            CLOSING_DIRECTIVES.putValue(canBeginningDirective, ENDCAN_DIRECTIVE);
        }
        for (BladeDirectiveElementType cannotBeginningDirective : new BladeDirectiveElementType[]{CANNOT_DIRECTIVE,
                ELSECANNOT_DIRECTIVE, ELSECAN_DIRECTIVE, ELSE_DIRECTIVE}) {
            CLOSING_DIRECTIVES.putValue(cannotBeginningDirective, ENDCANNOT_DIRECTIVE);
        }
        CLOSING_DIRECTIVES.putValue(HASSECTION_DIRECTIVE, ENDIF_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(LANG_DIRECTIVE, ENDLANG_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(SLOT_DIRECTIVE, ENDSLOT_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(COMPONENT_DIRECTIVE, ENDCOMPONENT_DIRECTIVE);
        // A section has no single closer; every type in CLOSING_SECTION_DIRECTIVES is registered
        // as a valid end for it.
        for (IElementType e : BladeTokenSets.CLOSING_SECTION_DIRECTIVES.getTypes()) {
            CLOSING_DIRECTIVES.putValue(SECTION_DIRECTIVE, e);
        }
        CLOSING_DIRECTIVES.putValue(VERBATIM_DIRECTIVE, ENDVERBATIM_DIRECTIVE);
        CLOSING_DIRECTIVES.putValue(ISSET_DIRECTIVE, ENDISSET_DIRECTIVE);
    }

    /**
     * Keyed by the directive being continued; the values are the branch directives allowed to come
     * right after it. ELSE has no key, so isContinued(ELSE_DIRECTIVE) is false and nothing may
     * follow an else branch.
     */
    private static final MultiMap<IElementType, IElementType> CONTINUING_DIRECTIVES = new MultiMap<>();

    static {
        List<BladeDirectiveElementType> elseContinuation = Arrays.asList(ELSEIF_DIRECTIVE, ELSE_DIRECTIVE);
        CONTINUING_DIRECTIVES.putValues(IF_DIRECTIVE, elseContinuation);
        CONTINUING_DIRECTIVES.putValues(ELSEIF_DIRECTIVE, elseContinuation);
        CONTINUING_DIRECTIVES.putValue(FORELSE_DIRECTIVE, EMPTY_DIRECTIVE);
        List<BladeDirectiveElementType> canCannotContinuations = Arrays.asList(
                ELSECAN_DIRECTIVE, ELSECANNOT_DIRECTIVE, ELSE_DIRECTIVE);
        CONTINUING_DIRECTIVES.putValues(CAN_DIRECTIVE, canCannotContinuations);
        CONTINUING_DIRECTIVES.putValues(CANNOT_DIRECTIVE, canCannotContinuations);
        CONTINUING_DIRECTIVES.putValues(ELSECAN_DIRECTIVE, canCannotContinuations);
        CONTINUING_DIRECTIVES.putValues(ELSECANNOT_DIRECTIVE, canCannotContinuations);
        CONTINUING_DIRECTIVES.putValue(HASSECTION_DIRECTIVE, ELSE_DIRECTIVE);
    }

    /**
     * Returns false for any type without a registered closer. SLOT and LANG are closed only for
     * certain parameter forms, and every other registered type is always expected to be closed.
     */
    public static boolean isToBeClosed(IElementType tokenType, BladePsiDirective element) {
        if (CLOSING_DIRECTIVES.get(tokenType).isEmpty()) {
            return false;
        }
        if (tokenType == SLOT_DIRECTIVE) {
            BladePsiDirectiveParameter parameter = element.getParameter();
            if (parameter == null) {
                return true;
            }
            String text = parameter.getParameterText();
            // The text is split on commas outside quotes, so "'title'" gives one item and expects
            // a closer, while "'title', 'x'" gives two and does not. Null text counts as a single
            // parameter.
            return !hasMultipleParameters(text);
        } else if (tokenType == LANG_DIRECTIVE) {
            BladePsiDirectiveParameter parameter = element.getParameter();
            if (parameter == null) {
                return true;
            }
            String text = parameter.getParameterText();
            // Only text starting with "[" expects a closer. "'key'" does not, and null text does
            // not either.
            return text != null && text.startsWith("[");
        } else {
            return true;
        }
    }

    /**
     * StringUtil.splitHonorQuotes ignores commas inside quotes, so "'a,b'" counts as one
     * parameter.
     */
    private static boolean hasMultipleParameters(@Nullable String text) {
        return text != null && StringUtil.splitHonorQuotes(text, ',').size() > 1;
    }

    public static boolean isContinued(IElementType type) {
        return !CONTINUING_DIRECTIVES.get(type).isEmpty();
    }

    /**
     * The argument order matters: previous is the table key, and current is looked up among its
     * allowed continuations.
     */
    public static boolean continues(IElementType current, IElementType previous) {
        return CONTINUING_DIRECTIVES.get(previous).contains(current);
    }

    /**
     * Scans every value in the continuation table, so the result is true for ELSEIF, ELSE, EMPTY,
     * ELSECAN and ELSECANNOT.
     */
    public static boolean isContinuing(IElementType type) {
        return CONTINUING_DIRECTIVES.values().contains(type);
    }

    /**
     * As in continues, previous is the key. For example, closes(ENDIF_DIRECTIVE, ELSE_DIRECTIVE)
     * is true.
     */
    public static boolean closes(IElementType current, IElementType previous) {
        return CLOSING_DIRECTIVES.get(previous).contains(current);
    }

    public static boolean isClosing(IElementType type) {
        return CLOSING_DIRECTIVES.values().contains(type);
    }
}
