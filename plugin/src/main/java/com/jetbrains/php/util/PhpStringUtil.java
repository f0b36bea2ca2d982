/*
 * Compares string arrays element by element (common prefixes and suffixes, prefix and suffix
 * tests, equality with optional case folding) and converts text to and from PHP string literal
 * escape syntax. Escaping looks up each character in one of two static bidirectional maps, one per
 * quote style. Unescaping runs a PhpStringLiteralLexer over the text and turns each valid escape
 * token back into characters, either through the same maps read in reverse or by parsing hex,
 * unicode or octal digits. The maps are filled once in a static initializer, so both directions
 * share one table per quote style. StringLiteralSpliterator exposes that lexer's token ranges and
 * types as a stream source.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.util.containers.BidirectionalMap;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpStringUtil {
  /*
   *  1,2,3,4 v 1,2,6,7,8 = 1,2 (case sensitive)
   */

  @NotNull
  public static String[] intersectFromBegin(String[] arr1, String[] arr2, boolean caseSensitive) {
    // The loop body is empty; it counts matching leading elements and leaves i at the first
    // mismatch or at the shorter length. Example: {a,b,c,d} vs {a,b,f}, case-sensitive, stops at i
    // = 2, giving {a,b}.
    int i = 0;
    for (; i < arr1.length && i < arr2.length &&
           (caseSensitive ? arr1[i].equals(arr2[i]) : arr1[i].equalsIgnoreCase(arr2[i])); ++i);
    // The result is always a new array copied from arr1, so with case folding the spelling from
    // arr1 is kept; it is empty when the first elements differ or either array is empty.
    final String[] ss = Arrays.copyOfRange(arr1, 0, i);
    if (ss == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                    "intersectFromBegin"));
    }
    return ss;
  }

  /*
  *  1,2,3,4 v 6,3,4 = 3,4 (case sensitive)
  */

  @NotNull
  public static String[] intersectFromEnd(String[] arr1, String[] arr2, boolean caseSensitive) {
    // Both indices walk backwards in step from the last elements; i1 ends at the last position in
    // arr1 that did not match, or -1 if all of arr1 matched.
    int i1 = arr1.length - 1;
    int i2 = arr2.length - 1;
    for (; i1 > -1 && i2 > -1 &&
           (caseSensitive ? arr1[i1].equals(arr2[i2]) : arr1[i1].equalsIgnoreCase(arr2[i2])); --i1, --i2);
    // Example: {1,2,3,4} vs {6,3,4} stops at i1 = 1, i2 = 0, so arr1 from index 2 on, {3,4}, is
    // copied.
    final String[] ss = Arrays.copyOfRange(arr1, i1 + 1, arr1.length);
    if (ss == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                    "intersectFromEnd"));
    }
    return ss;
  }

  /*
  *  remove common prefix from begin
  *  1,2,3,4 v 1,2,6,7,8 = 3,4 (case sensitive)
  */

  @NotNull
  public static String[] subtractFromBegin(String[] where, String[] what, boolean caseSensitive) {
    // Goes through the String overload of isEquals, which turns a null element into an
    // IllegalArgumentException.
    int i = 0;
    for (; i < where.length && i < what.length &&
           isEquals(what[i], where[i], caseSensitive); ++i);
    // When nothing matched, the input array itself is returned rather than a copy, so callers must
    // not assume they own the result; otherwise the tail after the common prefix is copied, e.g.
    // {1,2,3,4} minus {1,2,6} gives {3,4}.
    final String[] ss = i == 0 ? where : Arrays.copyOfRange(where, i, where.length);
    if (ss == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                    "subtractFromBegin"));
    }
    return ss;
  }

  /*
  *  remove common suffix from end
  *  1,2,3,4 v 6,3,4 = 1,2 (case sensitive)
  */

  @NotNull
  public static String[] subtractFromEnd(String[] where, String[] what, boolean caseSensitive) {
    // Walks both arrays backwards in step; iWhere ends at the last unmatched element of where, or
    // at -1 when all of where matches the end of what.
    int iWhere = where.length - 1;
    int iWhat = what.length - 1;
    for (; iWhere > -1 && iWhat > -1 &&
           (caseSensitive ? where[iWhere].equals(what[iWhat]) : where[iWhere].equalsIgnoreCase(what[iWhat]));
         --iWhere, --iWhat);
    // Copies the head before the common suffix: {1,2,3,4} minus {6,3,4} leaves iWhere = 1 and
    // returns {1,2}; the result is always a fresh array, empty when all of where matched.
    final String[] ss = Arrays.copyOfRange(where, 0, iWhere + 1);
    if (ss == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                    "subtractFromEnd"));
    }
    return ss;
  }


  /*
  *  1,2,5,6 v 1,2 = true
  */

  public static boolean isPrefix(String[] where, String[] what, boolean caseSensitive) {
    // A what longer than where fails once i reaches where.length, while an empty what returns true
    // for any where.
    for (int i = 0; i < what.length; ++i) {
      if (i >= where.length || !isEquals(what[i], where[i], caseSensitive))
        return false;
    }
    return true;
  }

  /*
  *  1,2,5,6 v 1,2 = true  (case insensitive equals)
  */

  public static boolean isPrefix(String[] where, String[] what) {
    // Passing false makes the comparison ignore case.
    return isPrefix(where, what, false);
  }


  /*
  *  1,2 v -1,0,1,2 = true  (case insensitive equals)
  */

  public static boolean isSuffix(String[] where, String[] what) {

    // This overload takes no flag, so the comparison always ignores case.
    int iR = where.length - 1;
    int iL = what.length - 1;

    // Only the overlapping tails are compared: for where {1,2} and what {-1,0,1,2}, it checks 2
    // against 2 and 1 against 1, then where runs out and the result is true.
    for (; iR > -1 && iL > -1; --iR, --iL) {
      if (!what[iL].equalsIgnoreCase(where[iR]))
        return false;
    }
    return true;
  }


  /*
  *  are equals or not
  */

  public static boolean isEquals(String[] a, String[] b, boolean caseSensitive) {
    // Arrays of different length are never equal, which also lets the loop below index both arrays
    // with the same i.
    if (a.length != b.length)
      return false;

    for (int i = 0; i < a.length; ++i) {
      if (caseSensitive ? !a[i].equals(b[i]) : !a[i].equalsIgnoreCase(b[i]))
        return false;
    }
    return true;
  }


  /**
   * Both arguments are checked, so a null becomes an IllegalArgumentException that names the
   * parameter instead of a NullPointerException from equals.
   */
  public static boolean isEquals(@NotNull String a, @NotNull final String b, final boolean caseSensitive) {
    //noinspection ConstantConditions
    if (a == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "a", "com/jetbrains/php/util/PhpStringUtil",
                      "isEquals"));
    }
    //noinspection ConstantConditions
    if (b == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "b", "com/jetbrains/php/util/PhpStringUtil",
                      "isEquals"));
    }

    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }

  /*
   * Escape characters to PHP escape sequences for a double or single quoted string, except the given symbols
   */
  @NotNull
  public static StringBuilder escapeStringCharacters(int length, @NotNull String str, @NotNull @NonNls StringBuilder buffer, boolean isSingleLiteral, Character... exceptedEscapeSymbols) {
    //noinspection ConstantConditions
    if (str == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "str", "com/jetbrains/php/util/PhpStringUtil",
                      "escapeStringCharacters"));
    }
    //noinspection ConstantConditions
    if (buffer == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "buffer", "com/jetbrains/php/util/PhpStringUtil",
                      "escapeStringCharacters"));
    }
    // Characters listed in exceptedEscapeSymbols are copied unchanged even when the chosen map has
    // an escape for them.
    Set<Character> filter = new HashSet<Character>(Arrays.asList(exceptedEscapeSymbols));
    // The single-quoted map escapes only the quote and the backslash; the double-quoted one also
    // covers several control characters, the double quote and the dollar sign.
    BidirectionalMap<Character, String> escapeMap = isSingleLiteral ? escapeMapSQ : escapeMapDQ;
    // Only the first length characters of str are read, so length must not exceed str.length();
    // output is appended after whatever buffer already holds. Example: in double-quoted mode, a$b
    // becomes a\$b.
    for (int idx = 0; idx < length; idx++) {
      char ch = str.charAt(idx);
      String escapedChar = filter.contains(ch) ? null : escapeMap.get(ch);
      if (escapedChar != null) buffer.append(escapedChar);
      else buffer.append(ch);
    }
    if (buffer == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                    "escapeStringCharacters"));
    }
    return buffer;
  }

  /**
   * Maps each character to its PHP escape text for double-quoted literals; because the map is
   * bidirectional, unescapeChar reads it backwards to turn an escape token into its character.
   */
  private final static BidirectionalMap<Character, String> escapeMapDQ = new BidirectionalMap<Character, String>();
  /**
   * The single-quoted counterpart holds only the quote and the backslash.
   */
  private final static BidirectionalMap<Character, String> escapeMapSQ = new BidirectionalMap<Character, String>();
  static {
    // Each key is charAt(0) of a one-character Java literal, and each value is the two-character
    // PHP escape for it.
    escapeMapDQ.put("\b".charAt(0), "\\b");
    escapeMapDQ.put("\t".charAt(0), "\\t");
    escapeMapDQ.put("\n".charAt(0), "\\n");
    escapeMapDQ.put("\f".charAt(0), "\\f");
    escapeMapDQ.put("\33".charAt(0), "\\e");
    escapeMapDQ.put("\13".charAt(0), "\\v");
    escapeMapDQ.put("\"".charAt(0), "\\\"");
    escapeMapDQ.put("$".charAt(0), "\\$");
    // The backslash maps to a doubled backslash, so escaped output can be read back without
    // ambiguity.
    escapeMapDQ.put("\\".charAt(0), "\\\\");
    escapeMapSQ.put("\'".charAt(0), "\\\'");
    escapeMapSQ.put("\\".charAt(0), "\\\\");
  }

  public static String escapeText(String arg, boolean isSingleLiteral, Character... exceptedEscapeSymbols) {
    // The input length is only a starting capacity; escapes that add characters make the builder
    // grow.
    StringBuilder buffer = new StringBuilder(arg.length());

    escapeStringCharacters(arg.length(), arg, buffer, isSingleLiteral, exceptedEscapeSymbols);

    return buffer.toString();
  }

  /**
   * Reverses escapeText by lexing arg as the contents of a single- or double-quoted literal.
   * Escape tokens listed in exceptedEscapeSymbols are matched by their full token text, such as a
   * backslash followed by n, and kept as written.
   */
  public static String unescapeText(String arg, boolean isSingleLiteral, String... exceptedEscapeSymbols) {

    Set<String> exceptedSet = new HashSet<String>();
    exceptedSet.addAll(Arrays.asList(exceptedEscapeSymbols));

    String answer = "";

    PhpStringLiteralLexer lexer;

    // The two lexers differ in the literal token type and the numeric mode argument passed to
    // them.
    if (isSingleLiteral) {
      lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
    }
    else {
      lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, 2);
    }

    lexer.start(arg);

    // Tokens are appended in order. The end check runs before advance, so the loop stops after the
    // token that reaches the end of arg and the lexer never steps past the text.
    while (lexer.getTokenEnd() <= arg.length()) {
      String token = lexer.getTokenText();

      if (StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN.equals(lexer.getTokenType()) && !exceptedSet.contains(token)) {
        // Valid escapes are decoded by unescapeChar, while invalid escapes and plain text runs are
        // copied verbatim; e.g. in double-quoted mode, a\tb yields a, a tab character, then b.
        answer += unescapeChar(token, isSingleLiteral);
      }
      else {
        answer += token;
      }
      if (lexer.getTokenEnd() >= arg.length()) {
        break;
      }
      lexer.advance();
    }

    return answer;
  }

  /**
   * Returns false at the first invalid escape, or at a valid escape rejected by isBadEscapeSymbol;
   * the loop follows the same shape as unescapeText.
   */
  public static boolean isUnescapableText(String arg, boolean isSingleLiteral) {
    PhpStringLiteralLexer lexer;

    if (isSingleLiteral) {
      lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
    }
    else {
      lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, 2);
    }

    lexer.start(arg);

    while (lexer.getTokenEnd() <= arg.length()) {
      if (StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN.equals(lexer.getTokenType()) || isBadEscapeSymbol(lexer)) {
        return false;
      }

      if (lexer.getTokenEnd() >= arg.length()) {
        break;
      }

      lexer.advance();
    }
    return true;
  }

  private static boolean isBadEscapeSymbol(PhpStringLiteralLexer lexer) {
    // A backslash-r escape counts as bad even though the lexer accepts it as valid; escapeMapDQ
    // also has no entry for that token.
    return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN.equals(lexer.getTokenType())
           && lexer.getTokenText().equals("\\r");
  }
  
  @NotNull
  private static String unescapeChar(String token, boolean isSingleLiteral) {
    // Named escapes are found by reverse lookup in the map for the quote style; getKeysByValue is
    // null when the token is not a value there, and otherwise the first key is used.
    List<Character> unescapedChar = isSingleLiteral ? escapeMapSQ.getKeysByValue(token) :
                                    escapeMapDQ.getKeysByValue(token);
    if (unescapedChar != null) {
      final String string = String.valueOf(unescapedChar.get(0));
      if (string == null) {
        throw new IllegalStateException(
          String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil", "unescapeChar"));
      }
      return string;
    }
    if (token.startsWith("\\")) {
      // The text after backslash-x is parsed as base 16 and narrowed to a char, so backslash x41
      // gives A; an empty or non-hex remainder yields an empty string.
      if (token.startsWith("\\x")) {
        token = token.substring(2);
        final String string = isHex(token) ? String.valueOf((char)Integer.parseInt(token, 16)) : "";
        if (string == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                        "unescapeChar"));
        }
        return string;
      }

      if (token.startsWith("\\u")) {
        // Drops the three leading characters and the last one, as in PHP's backslash u{41},
        // leaving only the hex digits.
        token = token.substring(3, token.length() - 1);
        final int codePoint = isHex(token) ? Integer.parseInt(token, 16) : -1;
        // A valid code point above the basic plane becomes a surrogate pair through
        // Character.toChars; an out-of-range value is narrowed to a single char, and unparsable
        // digits give an empty string.
        final String string = codePoint < 0 ? "" : Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint))
                                                                                         : String.valueOf((char)codePoint);
        if (string == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil",
                                                        "unescapeChar"));
        }
        return string;
      }
      // Any other backslash escape is read as octal digits after the backslash.
      token = token.substring(1);
      final String string = isOct(token) ? String.valueOf((char)Integer.parseInt(token, 8)) : "";
      if (string == null) {
        throw new IllegalStateException(
          String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil", "unescapeChar"));
      }
      return string;
    }
    // A token without a leading backslash is returned unchanged.
    final String string = token;
    if (string == null) {
      throw new IllegalStateException(
        String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/util/PhpStringUtil", "unescapeChar"));
    }
    return string;
  }

  private static boolean isHex(String token) {
    // Rejecting an empty token keeps an empty string away from Integer.parseInt.
    if (token.length() == 0) {
      return false;
    }
    for (char c : token.toCharArray()) {
      if (!StringUtil.isHexDigit(c)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isOct(String token) {
    for (char c : token.toCharArray()) {
      if (!StringUtil.isOctalDigit(c)) {
        return false;
      }
    }
    return true;
  }

  /** A set of names where case does not matter, as with PHP's class and function names. */
  public static @NotNull Set<String> createCaseInsensitiveSet() {
    return com.intellij.util.containers.CollectionFactory.createCaseInsensitiveStringSet();
  }

  public static @NotNull java.util.stream.Collector<String, ?, Set<String>> toCaseInsensitiveSet() {
    // Collects names from a stream into a new case-insensitive set, so entries that differ only in
    // case end up as one.
    return java.util.stream.Collectors.toCollection(PhpStringUtil::createCaseInsensitiveSet);
  }

  /**
   * The pieces of a string literal's contents as PHP reads them: each escape sequence and each run of
   * plain text, with its range in the text and its token type (an escape type of
   * StringEscapesTokenTypes for escapes).
   */
  public static final class StringLiteralSpliterator
    extends java.util.Spliterators.AbstractSpliterator<com.intellij.openapi.util.Pair<com.intellij.openapi.util.TextRange, com.intellij.psi.tree.IElementType>> {
    /**
     * The lexer is started once in the constructor over the whole text, and each tryAdvance reads
     * its current token and then advances it, so the spliterator can be traversed only once.
     */
    private final PhpStringLiteralLexer myLexer;

    public StringLiteralSpliterator(@NotNull CharSequence text, boolean isSingleQuote) {
      // The size is unknown in advance, hence Long.MAX_VALUE; elements come in text order and are
      // never null.
      super(Long.MAX_VALUE, ORDERED | NONNULL);
      myLexer = isSingleQuote
                ? new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpStringLiteralLexer.SINGLE_QUOTED)
                : new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, PhpStringLiteralLexer.DOUBLE_QUOTED);
      myLexer.start(text);
    }

    @Override
    public boolean tryAdvance(java.util.function.Consumer<? super com.intellij.openapi.util.Pair<com.intellij.openapi.util.TextRange, com.intellij.psi.tree.IElementType>> action) {
      com.intellij.psi.tree.IElementType type = myLexer.getTokenType();
      // A null token type means the lexer has reached the end of the input, which ends the
      // traversal.
      if (type == null) return false;
      // The range holds offsets into the text given to the constructor.
      action.accept(com.intellij.openapi.util.Pair.create(new com.intellij.openapi.util.TextRange(myLexer.getTokenStart(), myLexer.getTokenEnd()), type));
      myLexer.advance();
      return true;
    }
  }
}
