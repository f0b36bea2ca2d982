/*
 * Builds localized parser error messages of the form "expected X" or "unexpected X" from a token
 * type, a token set or plain text, and memoizes them in static concurrent maps shared by every
 * caller. A token type is shown by its toString, and a null type by an empty name. A token set is
 * first flattened into its distinct non-empty names joined by " or ". That joined text is cached
 * per set, but the full message for a set is looked up from the bundle again on each call.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.impl.source.CharTableImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.CharTable;
import com.jetbrains.php.PhpFrontBackBundle;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpParserErrors {
  /**
   * Keyed by the text passed in, so each distinct text resolves its bundle message once and is
   * then reused; nothing in this class removes entries.
   */
  private static final Map<String, String> expectedCache = new ConcurrentHashMap<>();

  private static final Map<String, String> unexpectedCache = new ConcurrentHashMap<>();

  /**
   * Holds the joined token names per set, not the finished message; the stored value is the copy
   * interned through CHAR_TABLE.
   */
  private static final Map<TokenSet, CharSequence> errorCache = new ConcurrentHashMap<>();

  private static final CharTable CHAR_TABLE = new CharTableImpl();

  private PhpParserErrors() {
  }

  public static @NotNull @NlsContexts.ParsingError String expected(@Nls String text) {
    String result = expectedCache.computeIfAbsent(text, k -> PhpFrontBackBundle.message("parser.expected", text));

    return result;
  }

  private static @NotNull @NlsContexts.ParsingError String unexpected(@NotNull String text) {
    String result = unexpectedCache.computeIfAbsent(text, k -> PhpFrontBackBundle.message("parser.unexpected", text));

    return result;
  }

  public static @NotNull @NlsContexts.ParsingError @Nls String expected(IElementType type) {
    return PhpParserErrors.expected(getPresentableName(type));
  }

  @NotNull
  @NlsSafe
  private static String getPresentableName(IElementType type) {
    // A null type gives an empty name; setToString drops empty names, while the expected and
    // unexpected overloads still build a message around it.
    return type != null ? type.toString() : "";
  }

  public static @NotNull @NlsContexts.ParsingError String unexpected(IElementType type) {
    return PhpParserErrors.unexpected(getPresentableName(type));
  }

  public static @NotNull @NlsContexts.ParsingError String expected(TokenSet types) {
    String message = PhpFrontBackBundle.message("parser.expected", setToString(types));

    return message;
  }

  private static @NotNull CharSequence setToString(@NotNull TokenSet set) {
    // This is a check followed by a later put rather than computeIfAbsent, so two threads may both
    // build the text; both build equal text, so the second put only replaces an equal value.
    CharSequence cachedString = errorCache.get(set);

    if (cachedString != null) {
      return cachedString;
    }

    Set<String> stringSet = new HashSet<>();
    StringBuilder buffer = new StringBuilder();

    for (IElementType myToken : set.getTypes()) {
      String tokenText = getPresentableName(myToken);

      // stringSet drops repeated names. For example, two types that both print "(" plus one that
      // prints ";" give "( or ;" when getTypes lists them in that order.
      if (!tokenText.isEmpty() && stringSet.add(tokenText)) {
        if (!buffer.isEmpty()) {
          buffer.append(" or ");
        }

        buffer.append(tokenText);
      }
    }

    String errorString = buffer.toString();
    errorCache.put(set, CHAR_TABLE.intern(errorString));

    // The first call returns the freshly built String, and later calls return the interned copy
    // from errorCache; both have the same text.
    return errorString;
  }

  @Nls
  public static String getExpressionExpectedMessage() {
    return PhpFrontBackBundle.message("expected.expression");
  }

  @Nls
  public static String getClassReferenceExpectedMessage() {
    return PhpFrontBackBundle.message("expected.class.reference");
  }
}
