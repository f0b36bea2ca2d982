// Stand-in for the IDE platform's GeneratedParserUtilBase: the runtime that generated recursive-descent parsers
// call (sections and markers, pins, token matching, error reporting), in small.
package com.intellij.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.SyntaxTreeBuilder;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class GeneratedParserUtilBase {
  public static final int _NONE_ = 0;
  /** A section that gives way to the one node inside it when that node spans it and its type extends the section's. */
  public static final int _COLLAPSE_ = 1;
  public static final int _AND_ = 8;
  public static final int _NOT_ = 16;

  private static final int MAX_RECURSION_LEVEL = 1000;
  private static final Key<ErrorState> ERROR_STATE = Key.create("GeneratedParserUtilBase.ErrorState");

  public interface Parser {
    boolean parse(PsiBuilder builder, int level);
  }

  public static final Parser TRUE_CONDITION = (builder, level) -> true;

  /** The open sections of one parse and where an error was last reported. */
  public static class ErrorState {
    private final Deque<Frame> frames = new ArrayDeque<>();
    private int predicates;
    private int lastErrorOffset = -1;
    private TokenSet[] extendsSets = new TokenSet[0];
  }

  private record Frame(int modifiers, @Nullable IElementType elementType) {
  }

  public static PsiBuilder adapt_builder_(IElementType root, PsiBuilder builder, PsiParser parser, TokenSet[] extendsSets) {
    ErrorState state = new ErrorState();
    if (extendsSets != null) state.extendsSets = extendsSets;
    builder.putUserData(ERROR_STATE, state);
    return builder;
  }

  public static TokenSet create_token_set_(IElementType... tokenTypes) {
    return TokenSet.create(tokenTypes);
  }

  /** Whether child is parent or stands with it in one of the parser's extends sets. */
  private static boolean typeExtends(ErrorState state, IElementType child, IElementType parent) {
    if (child == parent) return true;
    for (TokenSet set : state.extendsSets) {
      if (set.contains(child) && set.contains(parent)) return true;
    }
    return false;
  }

  private static @NotNull ErrorState state(PsiBuilder builder) {
    ErrorState state = builder.getUserData(ERROR_STATE);
    if (state == null) {
      state = new ErrorState();
      builder.putUserData(ERROR_STATE, state);
    }
    return state;
  }

  public static boolean recursion_guard_(PsiBuilder builder, int level, String funcName) {
    if (level <= MAX_RECURSION_LEVEL) return true;
    builder.mark().error("Maximum recursion level (" + MAX_RECURSION_LEVEL + ") reached in '" + funcName + "'");
    return false;
  }

  public static int current_position_(PsiBuilder builder) {
    return builder.rawTokenIndex();
  }

  /** False when a loop body matched without consuming a token, so the loop stops. */
  public static boolean empty_element_parsed_guard_(PsiBuilder builder, String funcName, int position) {
    return position != current_position_(builder);
  }

  public static boolean nextTokenIs(PsiBuilder builder, IElementType token) {
    return builder.getTokenType() == token;
  }

  public static boolean nextTokenIs(PsiBuilder builder, String frameName, IElementType... tokens) {
    IElementType type = builder.getTokenType();
    for (IElementType token : tokens) {
      if (type == token) return true;
    }
    return false;
  }

  public static boolean consumeToken(PsiBuilder builder, IElementType token) {
    if (builder.getTokenType() != token) return false;
    builder.advanceLexer();
    return true;
  }

  /** Matches the current token by its text, in any letter case. */
  public static boolean consumeToken(PsiBuilder builder, String text) {
    String tokenText = builder.getTokenText();
    if (builder.eof() || tokenText == null || !tokenText.equalsIgnoreCase(text)) return false;
    builder.advanceLexer();
    return true;
  }

  /**
   * Consumes the tokens in order. Once the first pin tokens matched (pin > 0) the match stands: a later token
   * that is missing is reported, and the result is true.
   */
  public static boolean consumeTokens(PsiBuilder builder, int pin, IElementType... tokens) {
    for (int i = 0; i < tokens.length; i++) {
      if (!consumeToken(builder, tokens[i])) {
        if (pin > 0 && i >= pin) {
          report_error_(builder, false);
          return true;
        }
        return false;
      }
    }
    return true;
  }

  /** Like consumeTokens, but gives back what it consumed when the tokens do not all match. */
  public static boolean parseTokens(PsiBuilder builder, int pin, IElementType... tokens) {
    PsiBuilder.Marker marker = builder.mark();
    boolean result = consumeTokens(builder, pin, tokens);
    if (result) marker.drop();
    else marker.rollbackTo();
    return result;
  }

  /** Reports an error at the current token when a part of a pinned rule is missing; gives back the result. */
  public static boolean report_error_(PsiBuilder builder, boolean result) {
    if (!result) {
      ErrorState state = state(builder);
      int offset = builder.getCurrentOffset();
      if (state.predicates == 0 && state.lastErrorOffset != offset) {
        state.lastErrorOffset = offset;
        String text = builder.getTokenText();
        builder.error(builder.eof() || text == null ? "unexpected end of input" : "'" + text + "' unexpected");
      }
    }
    return result;
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder) {
    return builder.mark();
  }

  public static void exit_section_(PsiBuilder builder, PsiBuilder.Marker marker, @Nullable IElementType elementType, boolean result) {
    if (!result) marker.rollbackTo();
    else if (elementType != null) marker.done(elementType);
    else marker.drop();
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers) {
    return enter_section_(builder, level, modifiers, null, null);
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, @Nullable String frameName) {
    return enter_section_(builder, level, modifiers, null, frameName);
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, @Nullable IElementType elementType,
                                                 @Nullable String frameName) {
    ErrorState state = state(builder);
    state.frames.push(new Frame(modifiers, elementType));
    if ((modifiers & (_AND_ | _NOT_)) != 0) state.predicates++;
    return builder.mark();
  }

  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, boolean result, boolean pinned,
                                   @Nullable Parser eatMore) {
    exit_section_(builder, level, marker, null, result, pinned, eatMore);
  }

  /**
   * Closes a section: a look-ahead is always given back; a section that matched, or whose pin matched, becomes a
   * node of its type; any other is given back. eatMore takes the tokens left over into an error node.
   */
  /** Whether the node finished last spans the whole section and its type extends the section's. */
  private static boolean collapses(ErrorState state, PsiBuilder builder, PsiBuilder.Marker marker, IElementType type) {
    List<? extends SyntaxTreeBuilder.Production> productions = builder.getProductions();
    if (productions.isEmpty() || !(marker instanceof SyntaxTreeBuilder.Production section)) return false;
    SyntaxTreeBuilder.Production last = productions.get(productions.size() - 1);
    return last != section && last.getTokenType() != null && typeExtends(state, last.getTokenType(), type) &&
           last.getStartOffset() == section.getStartOffset() && last.getEndOffset() == builder.getCurrentOffset();
  }

  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, @Nullable IElementType elementType,
                                   boolean result, boolean pinned, @Nullable Parser eatMore) {
    ErrorState state = state(builder);
    Frame frame = state.frames.isEmpty() ? new Frame(_NONE_, null) : state.frames.pop();
    if ((frame.modifiers() & (_AND_ | _NOT_)) != 0) {
      state.predicates--;
      marker.rollbackTo();
      return;
    }
    if (!result && !pinned) {
      marker.rollbackTo();
      return;
    }
    boolean eaten = false;
    if (eatMore != null && !builder.eof()) {
      String text = builder.getTokenText();
      PsiBuilder.Marker rest = builder.mark();
      while (!builder.eof() && eatMore.parse(builder, level + 1)) {
        builder.advanceLexer();
        eaten = true;
      }
      if (eaten) rest.error("'" + text + "' unexpected");
      else rest.drop();
    }
    if (!result && !eaten) report_error_(builder, false);
    IElementType type = elementType != null ? elementType : frame.elementType();
    if (type != null && (frame.modifiers() & _COLLAPSE_) != 0 && collapses(state, builder, marker, type)) {
      marker.drop();
      return;
    }
    if (type != null) marker.done(type);
    else marker.drop();
  }
}
