/*
 * Builds the texts of parser error messages by putting "Expected: " or "Unexpected: " before a
 * token name, a free text or the joined names of a TokenSet. Messages and joined names are cached
 * in static maps. Those maps are read and filled only inside synchronized static methods. Tokens
 * are named by their toString. The two bundle getters return the expression and class-reference
 * messages by key, beside the fixed English constants.
 */
package com.jetbrains.php.lang.parser;

import com.jetbrains.php.PhpFrontBackBundle;
import org.jetbrains.annotations.Nls;

import com.intellij.psi.impl.source.CharTableImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.CharTable;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpParserErrors {
  private PhpParserErrors() {}

  @NotNull
  synchronized public static String expected(String text) {
    String message = expectedCache.get(text);
    if (message == null) {
      message = EXPECTED_MESSAGE + text;
      expectedCache.put(text, message);
    }
    return message;
  }

  @NotNull
  synchronized private static String unexpected(@NotNull String s) {
    String message = unexpectedCache.get(s);
    if (message == null) {
      message = UNEXPECTED_MESSAGE + s;
      unexpectedCache.put(s, message);
    }
    return message;
  }

  @NotNull
  public static String expected(IElementType token) {
    return expected(getPresentableName(token));
  }

  @NotNull
  private static String getPresentableName(IElementType token) {
    // A null token gives an empty name, so the message is the bare prefix.
    return token != null ? token.toString() : "";
  }

  @NotNull
  public static String unexpected(IElementType token) {
    return unexpected(getPresentableName(token));
  }

  @NotNull
  public static String expected(TokenSet expected) {
    // Only the joined names are cached; the prefix is added anew on each call.
    return EXPECTED_MESSAGE + setToString(expected);
  }

  private static final String EXPECTED_MESSAGE = "Expected: ";
  private static final String UNEXPECTED_MESSAGE = "Unexpected: ";

  public static final String EXPRESSION_EXPECTED_MESSAGE = "Expected: expression";
  public static final String CLASS_REFERENCE_EXPECTED_MESSAGE = "Expected: class reference";

  private static final THashMap<String, String> expectedCache = new THashMap<String, String>();
  private static final THashMap<String, String> unexpectedCache = new THashMap<String, String>();
  private static final THashMap<TokenSet, CharSequence> errorCache = new THashMap<TokenSet, CharSequence>();
  private static final CharTable CHAR_TABLE = new CharTableImpl();

  @NotNull
  private static synchronized CharSequence setToString(@NotNull TokenSet s) {
    CharSequence cachedString = errorCache.get(s);
    if (cachedString != null) {
      return cachedString;
    }
    
    Set<String> set = new THashSet<String>();
    StringBuilder buffer = new StringBuilder();
    // Names are joined with " or " in the set's order, skipping empty names and repeats. For
    // example, tokens named A, B and A give "A or B", and an empty set gives "".
    for (IElementType myToken : s.getTypes()) {
      String tokenText = getPresentableName(myToken);
      if (tokenText.length() != 0 && !set.contains(tokenText)) {
        if (buffer.length() != 0) {
          buffer.append(" or ");
        }
        set.add(tokenText);
        buffer.append(tokenText);
      }
    }

    String errorString = buffer.toString();

    // The interned copy goes into the cache while the freshly built string is returned, so the
    // first call and later calls may hand back different but equal objects.
    errorCache.put(s, CHAR_TABLE.intern(errorString));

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
