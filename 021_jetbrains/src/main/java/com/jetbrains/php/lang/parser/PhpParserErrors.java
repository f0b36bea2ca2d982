/*
 * Builds "Expected: …" and "Unexpected: …" parser messages and keeps them in static maps, so a
 * message for the same text or token set is built only once. The methods that touch the maps are
 * synchronized because the maps are shared static state and Trove hash maps do no locking of their
 * own.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.psi.impl.source.CharTableImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.CharTable;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import org.jetbrains.annotations.NotNull;

public class PhpParserErrors {

  private static final String EXPECTED_MESSAGE = "Expected: ";
  private static final String UNEXPECTED_MESSAGE = "Unexpected: ";

  public static final String EXPRESSION_EXPECTED_MESSAGE = EXPECTED_MESSAGE + "expression";

  private static final THashMap<String, String> expectedCache = new THashMap<String, String>();
  private static final THashMap<String, String> unexpectedCache = new THashMap<String, String>();
  private static final THashMap<TokenSet, CharSequence> errorCache = new THashMap<TokenSet, CharSequence>();
  private static final CharTable CHAR_TABLE = new CharTableImpl();

  private PhpParserErrors() {
  }

  @NotNull
  public static synchronized String expected(String expected) {
    String message = expectedCache.get(expected);
    if (message == null) {
      message = EXPECTED_MESSAGE + expected;
      expectedCache.put(expected, message);
    }
    return message;
  }

  @NotNull
  private static synchronized String unexpected(@NotNull String unexpected) {
    String message = unexpectedCache.get(unexpected);
    if (message == null) {
      message = UNEXPECTED_MESSAGE + unexpected;
      unexpectedCache.put(unexpected, message);
    }
    return message;
  }

  @NotNull
  public static String expected(IElementType expected) {
    return expected(getPresentableName(expected));
  }

  @NotNull
  private static String getPresentableName(IElementType type) {
    // A null type gives an empty name, so the message is just the prefix, such as "Expected: ".
    String res = type != null ? type.toString() : "";
    return res;
  }

  @NotNull
  public static String unexpected(IElementType unexpected) {
    return unexpected(getPresentableName(unexpected));
  }

  @NotNull
  public static String expected(TokenSet expected) {
    // Not locked itself; only the setToString lookup runs under the class lock.
    return EXPECTED_MESSAGE + setToString(expected);
  }

  @NotNull
  private static synchronized CharSequence setToString(@NotNull TokenSet expected) {
    CharSequence errorString = errorCache.get(expected);
    if (errorString != null) {
      return errorString;
    }
    // Joins the distinct, non-empty names in set order: a set whose types print as ";", ";" and
    // ")" gives "; or )".
    THashSet<String> stringSet = new THashSet<String>();
    StringBuilder buffer = new StringBuilder();
    for (IElementType myToken : expected.getTypes()) {
      String tokenText = getPresentableName(myToken);
      if (tokenText.length() != 0 && !stringSet.contains(tokenText)) {
        if (buffer.length() != 0) {
          buffer.append(" or ");
        }
        stringSet.add(tokenText);
        buffer.append(tokenText);
      }
    }
    errorString = buffer.toString();
    // The map keeps the copy interned in the char table, while this first call returns the built
    // string itself; later calls return the cached copy.
    errorCache.put(expected, CHAR_TABLE.intern(errorString));
    return errorString;
  }
}
