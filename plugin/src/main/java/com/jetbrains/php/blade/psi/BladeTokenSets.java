/*
 * Groups Blade token types into sets and maps directive text to its token type. Each entry of the
 * directive array that is a BladeDirectiveElementType is keyed by its text in a lookup map. The
 * map's values plus the custom directive type make up the DIRECTIVES set that the parser checks. A
 * separate list of CSS at-rules lets callers tell which texts to ignore. Java runs static
 * initializers in textual order, so the array must come before the map, and the map before
 * DIRECTIVES; otherwise getDirectiveTypes would read a null map while the class is loading.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.HashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class BladeTokenSets {
  /**
   * Only static members are offered, so the constructor is private to prevent instances.
   */
  private BladeTokenSets() {}

  /**
   * The order of this array does not carry through to the map, and an entry that is not a
   * BladeDirectiveElementType is left out of both the map and DIRECTIVES.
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
    BladeTokenTypes.ENDISSET_DIRECTIVE,
    // The ones the structure rules (BladeDirectiveStructureData) open and close, lexed as such.
    BladeTokenTypes.ENDEMPTY_DIRECTIVE,
    BladeTokenTypes.AUTH_DIRECTIVE, BladeTokenTypes.ELSE_AUTH_DIRECTIVE, BladeTokenTypes.ENDAUTH_DIRECTIVE,
    BladeTokenTypes.GUEST_DIRECTIVE, BladeTokenTypes.ELSE_GUEST_DIRECTIVE, BladeTokenTypes.ENDGUEST_DIRECTIVE,
    BladeTokenTypes.SWITCH_DIRECTIVE, BladeTokenTypes.ENDSWITCH_DIRECTIVE,
    BladeTokenTypes.ERROR_DIRECTIVE, BladeTokenTypes.ENDERROR_DIRECTIVE,
    BladeTokenTypes.PUSHONCE_DIRECTIVE, BladeTokenTypes.ENDPUSHONCE_DIRECTIVE,
    BladeTokenTypes.PREPENDONCE_DIRECTIVE, BladeTokenTypes.ENDPREPENDONCE_DIRECTIVE,
    BladeTokenTypes.PUSHIF_DIRECTIVE, BladeTokenTypes.ENDPUSHIF_DIRECTIVE,
    BladeTokenTypes.ENV_DIRECTIVE, BladeTokenTypes.ENDENV_DIRECTIVE,
    BladeTokenTypes.CANANY_DIRECTIVE, BladeTokenTypes.ELSECANANY_DIRECTIVE, BladeTokenTypes.ENDCANANY_DIRECTIVE
  };

  /**
   * The anonymous subclass's instance initializer fills the map once, during class initialization.
   * If two types return the same text, the later one in the array overwrites the earlier one.
   */
  private static final Map<String, BladeDirectiveElementType> myDirectiveTypes = new HashMap<String, BladeDirectiveElementType>() {
    {
      for (IElementType tokenType : DIRECTIVES_ARRAY) {
        if (tokenType instanceof BladeDirectiveElementType) {
          BladeDirectiveElementType bladeType = (BladeDirectiveElementType)tokenType;
          put(bladeType.getText(), bladeType);
        }
      }
    }
  };

  /**
   * A fresh array is built on each call, so callers may change it freely. Its order follows the
   * hash map's iteration, not the declaration order above.
   */
  public static BladeDirectiveElementType[] getDirectiveTypes() {
    Collection<BladeDirectiveElementType> values = myDirectiveTypes.values();
    return values.toArray(new BladeDirectiveElementType[values.size()]);
  }
  
  public static final TokenSet TOKENS_TO_MERGE = TokenSet.create(BladeTokenTypes.COMMENT, BladeTokenTypes.WHITESPACE,
                                                                 BladeTokenTypes.TEMPLATE_HTML_TEXT, BladeTokenTypes.TEMPLATE_PHP_TEXT,
                                                                 BladeTokenTypes.TEXT_BLOCK_CONTENT, BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
  /**
   * CUSTOM_DIRECTIVE is added here by hand because it is not in the array. That makes it a
   * directive for the parser, but getDirectiveType never returns it.
   */
  public static final TokenSet DIRECTIVES = TokenSet.orSet(TokenSet.create(getDirectiveTypes()), 
                                                           TokenSet.create(BladeTokenTypes.CUSTOM_DIRECTIVE));
  /**
   * These five types are the directives that can end an open section.
   */
  public static final TokenSet CLOSING_SECTION_DIRECTIVES = TokenSet.create(BladeTokenTypes.SHOW_DIRECTIVE, BladeTokenTypes.STOP_DIRECTIVE,
                                                                            BladeTokenTypes.OVERWRITE_DIRECTIVE, BladeTokenTypes.APPEND_DIRECTIVE,
                                                                            BladeTokenTypes.ENDSECTION_DIRECTIVE);

  /**
   * Lookup is by exact text, so any text that is not a key, including a custom directive's, gives
   * null.
   */
  @Nullable
  public static IElementType getDirectiveType(String directiveText) {
    return myDirectiveTypes.get(directiveText);
  }

  /**
   * These are CSS at-rules, with their vendor-prefixed forms, that begin with the same at sign as
   * Blade directives.
   */
  @NonNls
  private static final List<String> IGNORED_DIRECTIVES = Arrays.asList(
    "@charset", "@font-face", "@host", "@import", "@keyframes", "@media", "@namespace", "@page", "@supports",
    "@document", "@-moz-document", "@-moz-keyframes", "@-moz-viewport", "@-ms-viewport", "@-o-keyframes", "@-o-viewport",
    "@-webkit-keyframes", "@-webkit-viewport"
  );

  public static boolean shouldBeIgnored(@Nullable String directiveText) {
    return directiveText != null && IGNORED_DIRECTIVES.contains(directiveText);
  }
}
