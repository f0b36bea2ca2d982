package com.jetbrains.php.blade.parser;

import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

/** Provides information about directive constructions in blade */
public class BladeDirectiveStructureData {
  /**
   * Maps each construction's token to the tokens that end it. ELSEIF, ELSE and EMPTY are keys too,
   * so a continuation pushed without its opening can still be closed by the matching end token.
   */
  private static final MultiMap<IElementType, IElementType> CLOSING_DIRECTIVES;
  static {
    CLOSING_DIRECTIVES = new MultiMap<IElementType, IElementType>() {
      {
        putValue(BladeTokenTypes.IF_DIRECTIVE, BladeTokenTypes.ENDIF_DIRECTIVE);
        putValue(BladeTokenTypes.ELSEIF_DIRECTIVE, BladeTokenTypes.ENDIF_DIRECTIVE);
        putValue(BladeTokenTypes.ELSE_DIRECTIVE, BladeTokenTypes.ENDIF_DIRECTIVE);

        putValue(BladeTokenTypes.UNLESS_DIRECTIVE, BladeTokenTypes.ENDUNLESS_DIRECTIVE);

        putValue(BladeTokenTypes.FOREACH_DIRECTIVE, BladeTokenTypes.ENDFOREACH_DIRECTIVE);
        putValue(BladeTokenTypes.FOR_DIRECTIVE, BladeTokenTypes.ENDFOR_DIRECTIVE);
        putValue(BladeTokenTypes.WHILE_DIRECTIVE, BladeTokenTypes.ENDWHILE_DIRECTIVE);
        putValue(BladeTokenTypes.FORELSE_DIRECTIVE, BladeTokenTypes.ENDFORELSE_DIRECTIVE);
        putValue(BladeTokenTypes.EMPTY_DIRECTIVE, BladeTokenTypes.ENDFORELSE_DIRECTIVE);
      }
    };
  }

  /**
   * Maps a token to the tokens that may follow it within the same construction. ELSE and EMPTY
   * have no entries, so nothing continues them.
   */
  private static final MultiMap<IElementType, IElementType> CONTINUING_DIRECTIVES;

  static {
    CONTINUING_DIRECTIVES = new MultiMap<IElementType, IElementType>() {
      {
        putValue(BladeTokenTypes.IF_DIRECTIVE, BladeTokenTypes.ELSEIF_DIRECTIVE);
        putValue(BladeTokenTypes.IF_DIRECTIVE, BladeTokenTypes.ELSE_DIRECTIVE);
        putValue(BladeTokenTypes.ELSEIF_DIRECTIVE, BladeTokenTypes.ELSEIF_DIRECTIVE);
        putValue(BladeTokenTypes.ELSEIF_DIRECTIVE, BladeTokenTypes.ELSE_DIRECTIVE);
        putValue(BladeTokenTypes.FORELSE_DIRECTIVE, BladeTokenTypes.EMPTY_DIRECTIVE);
      }
    };
  }

  /** Returns true if closing directive is to be provided for the token opening a construction of it */
  public static boolean isToBeClosed(IElementType tokenType) {
    // MultiMap.get gives an empty collection for an absent key, so a token with no entry yields
    // false rather than failing.
    return !CLOSING_DIRECTIVES.get(tokenType).isEmpty();
  }

  /** Returns true if this directive can be continued by another directive */
  public static boolean isContinued(IElementType tokenType) {
    return !CONTINUING_DIRECTIVES.get(tokenType).isEmpty();
  }

  /** Returns true if this directive continues this construction */
  public static boolean continues(IElementType tokenType, IElementType tokenTypeToContinue) {
    //noinspection SuspiciousMethodCalls
    return CONTINUING_DIRECTIVES.get(tokenTypeToContinue).contains(tokenType);
  }

  /** Returns true if this token continues any other construction */
  public static boolean isContinuing(IElementType tokenType) {
    // A token can be both continuing and continued, as ELSEIF is. This is why the stack tries
    // continuation before treating a directive as an opening.
    return CONTINUING_DIRECTIVES.values().contains(tokenType);
  }

  /** Returns true if this directive closes this construction */
  public static boolean closes(IElementType tokenType, IElementType tokenTypeToClose) {
    //noinspection SuspiciousMethodCalls
    return CLOSING_DIRECTIVES.get(tokenTypeToClose).contains(tokenType);
  }

  /** Returns true if this directive closes any other construction */
  public static boolean isClosing(IElementType tokenType) {
    return CLOSING_DIRECTIVES.values().contains(tokenType);
  }
}
