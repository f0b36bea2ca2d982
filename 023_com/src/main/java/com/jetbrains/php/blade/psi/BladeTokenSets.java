/*
 * Groups Blade token types into sets and lookups. A fixed array of built-in directive types feeds
 * a map from each directive's text to its element type, and that map in turn feeds
 * getDirectiveTypes and the DIRECTIVES set. These static fields read one another while the class
 * initializes, so their declaration order is their initialization order and must be kept.
 * shouldBeIgnored is separate: it flags @-prefixed text that matches one of two fixed string
 * lists.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class BladeTokenSets {
  private BladeTokenSets() {
  }

  /**
   * Only entries that are BladeDirectiveElementType instances reach the text lookup below; the
   * filter drops any other entry without error. This array must stay declared above
   * myDirectiveTypes, which reads it during class initialization.
   */
  private static final IElementType[] DIRECTIVES_ARRAY = new IElementType[]{
    BladeTokenTypes.SECTION_DIRECTIVE,
    BladeTokenTypes.SHOW_DIRECTIVE,
    BladeTokenTypes.YIELD_DIRECTIVE,
    BladeTokenTypes.EXTENDS_DIRECTIVE,
    BladeTokenTypes.PARENT_DIRECTIVE,
    BladeTokenTypes.STOP_DIRECTIVE,
    BladeTokenTypes.IF_DIRECTIVE,
    BladeTokenTypes.ELSEIF_DIRECTIVE,
    BladeTokenTypes.ELSE_DIRECTIVE,
    BladeTokenTypes.ENDIF_DIRECTIVE,
    BladeTokenTypes.UNLESS_DIRECTIVE,
    BladeTokenTypes.ENDUNLESS_DIRECTIVE,
    BladeTokenTypes.FOR_DIRECTIVE,
    BladeTokenTypes.ENDFOR_DIRECTIVE,
    BladeTokenTypes.FOREACH_DIRECTIVE,
    BladeTokenTypes.ENDFOREACH_DIRECTIVE,
    BladeTokenTypes.WHILE_DIRECTIVE,
    BladeTokenTypes.ENDWHILE_DIRECTIVE,
    BladeTokenTypes.INCLUDE_DIRECTIVE,
    BladeTokenTypes.INCLUDE_IF_DIRECTIVE,
    BladeTokenTypes.INCLUDE_WHEN_DIRECTIVE,
    BladeTokenTypes.OVERWRITE_DIRECTIVE,
    BladeTokenTypes.LANG_DIRECTIVE,
    BladeTokenTypes.ENDLANG_DIRECTIVE,
    BladeTokenTypes.CHOICE_DIRECTIVE,
    BladeTokenTypes.EACH_DIRECTIVE,
    BladeTokenTypes.APPEND_DIRECTIVE,
    BladeTokenTypes.ENDSECTION_DIRECTIVE,
    BladeTokenTypes.FORELSE_DIRECTIVE,
    BladeTokenTypes.EMPTY_DIRECTIVE,
    BladeTokenTypes.ENDFORELSE_DIRECTIVE,
    BladeTokenTypes.STACK_DIRECTIVE,
    BladeTokenTypes.PUSH_DIRECTIVE,
    BladeTokenTypes.ENDPUSH_DIRECTIVE,
    BladeTokenTypes.PREPEND_DIRECTIVE,
    BladeTokenTypes.ENDPREPEND_DIRECTIVE,
    BladeTokenTypes.UNSET_DIRECTIVE,
    BladeTokenTypes.PHP_DIRECTIVE,
    BladeTokenTypes.ENDPHP_DIRECTIVE,
    BladeTokenTypes.INJECT_DIRECTIVE,
    BladeTokenTypes.BREAK_DIRECTIVE,
    BladeTokenTypes.CONTINUE_DIRECTIVE,
    BladeTokenTypes.CAN_DIRECTIVE,
    BladeTokenTypes.ENDCAN_DIRECTIVE,
    BladeTokenTypes.CANNOT_DIRECTIVE,
    BladeTokenTypes.ENDCANNOT_DIRECTIVE,
    BladeTokenTypes.ELSECAN_DIRECTIVE,
    BladeTokenTypes.ELSECANNOT_DIRECTIVE,
    BladeTokenTypes.HASSECTION_DIRECTIVE,
    BladeTokenTypes.COMPONENT_DIRECTIVE,
    BladeTokenTypes.ENDCOMPONENT_DIRECTIVE,
    BladeTokenTypes.SLOT_DIRECTIVE,
    BladeTokenTypes.ENDSLOT_DIRECTIVE,
    BladeTokenTypes.VERBATIM_DIRECTIVE,
    BladeTokenTypes.ENDVERBATIM_DIRECTIVE,
    BladeTokenTypes.ISSET_DIRECTIVE,
    BladeTokenTypes.ENDISSET_DIRECTIVE
  };
  /**
   * The map is keyed by getText, so each kept type needs distinct text: Collectors.toMap throws
   * IllegalStateException on a duplicate key, and that would fail class initialization. The map's
   * iteration order is not the array's order.
   */
  private static final Map<String, BladeDirectiveElementType> myDirectiveTypes = Stream.of(DIRECTIVES_ARRAY)
    .filter(t -> t instanceof BladeDirectiveElementType)
    .map(t -> (BladeDirectiveElementType) t)
    .collect(Collectors.toMap(BladeDirectiveElementType::getText, Function.identity()));

  /**
   * Builds a new array from the map values on each call, so changing it does not touch the map.
   * The element order follows the map, not DIRECTIVES_ARRAY.
   */
  public static BladeDirectiveElementType[] getDirectiveTypes() {
    final Collection<BladeDirectiveElementType> values = myDirectiveTypes.values();
    return values.toArray(new BladeDirectiveElementType[values.size()]);
  }

  public static final TokenSet TOKENS_TO_MERGE = TokenSet.create(
    BladeTokenTypes.COMMENT,
    BladeTokenTypes.WHITESPACE,
    BladeTokenTypes.TEMPLATE_HTML_TEXT,
    BladeTokenTypes.TEMPLATE_PHP_TEXT,
    BladeTokenTypes.TEXT_BLOCK_CONTENT,
    BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT
  );

  /**
   * Calls getDirectiveTypes during static initialization. This works only because myDirectiveTypes
   * is declared earlier; if it were moved below this field, the map would still be null here.
   * CUSTOM_DIRECTIVE is added on its own because it is not in DIRECTIVES_ARRAY.
   */
  public static final TokenSet DIRECTIVES = TokenSet.orSet(
    TokenSet.create(getDirectiveTypes()),
    TokenSet.create(BladeTokenTypes.CUSTOM_DIRECTIVE)
  );

  public static final TokenSet CLOSING_SECTION_DIRECTIVES = TokenSet.create(
    BladeTokenTypes.SHOW_DIRECTIVE,
    BladeTokenTypes.STOP_DIRECTIVE,
    BladeTokenTypes.OVERWRITE_DIRECTIVE,
    BladeTokenTypes.APPEND_DIRECTIVE,
    BladeTokenTypes.ENDSECTION_DIRECTIVE
  );

  /**
   * Does an exact, case-sensitive lookup against getText of the kept types. It returns null for
   * unknown text and for CUSTOM_DIRECTIVE, which is not in the map.
   */
  @Nullable
  public static IElementType getDirectiveType(final String directiveText) {
    return myDirectiveTypes.get(directiveText);
  }

  @NonNls
  private static final List<String> IGNORED_DIRECTIVES = Arrays.asList(
    "@charset", "@font-face", "@host", "@import", "@keyframes", "@media", "@namespace", "@page", "@supports",
    "@document", "@-moz-document", "@-moz-keyframes", "@-moz-viewport", "@-ms-viewport", "@-o-keyframes", "@-o-viewport",
    "@-webkit-keyframes", "@-webkit-viewport", "@var", "@type");
  /**
   * shouldBeIgnored compares these as prefixes, so text that continues after a listed name still
   * matches.
   */
  @NonNls
  private static final List<String> VUE_JS_DIRECTIVES = Arrays.asList(
    "@click", "@contextmenu", "@dblclick", "@mousedown", "@mouseenter", "@mouseleave", "@mousemove", "@mouseover",
    "@mouseout", "@mouseup", "@keydown", "@keypress", "@keyup", "@abort", "@beforeunload", "@error", "@hashchange",
    "@load", "@pageshow", "@pagehide", "@resize", "@scroll", "@unload", "@blur", "@change", "@focus", "@focusin",
    "@focusout", "@input", "@invalid", "@reset", "@search", "@select", "@submit", "@drag", "@dragend", "@dragenter",
    "@dragleave", "@dragover", "@dragstart", "@drop", "@copy", "@cut", "@paste", "@afterprint", "@beforeprint",
    "@abort", "@canplay", "@canplaythrough", "@durationchange", "@emptied", "@ended", "@error", "@loadeddata",
    "@loadedmetadata", "@loadstart", "@pause", "@play", "@playing", "@progress", "@ratechange", "@seeked", "@seeking",
    "@stalled", "@suspend", "@timeupdate", "@volumechange", "@waiting", "@error", "@message", "@open", "@message", 
    "@mousewheel", "@online", "@offline", "@popstate", "@storage", "@toggle", "@wheel", "@touchcancel", "@touchend", 
    "@touchmove", "@touchstart");

  public static boolean shouldBeIgnored(@Nullable final String directiveText) {
    if (directiveText == null) {
      return false;
    }

    if (IGNORED_DIRECTIVES.contains(directiveText)) {
      return true;
    }

    for (String vueJsDirective : VUE_JS_DIRECTIVES) {
      if (directiveText.startsWith(vueJsDirective)) {
        return true;
      }
    }

    return false;
  }
}
