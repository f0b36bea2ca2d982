/*
 * Helpers for name-segment arrays and PHP string literals. The array methods compare elements in
 * lockstep from the front or back, optionally ignoring case, to find shared runs or strip one
 * array from another. For literals, escaping and unescaping share one character map for each quote
 * style, and unescaping and validation lex the text with PhpStringLiteralLexer.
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

    /**
     * Returns the longest common leading run, copied from arr1, so arr1's casing wins: {A,b,c} and
     * {a,B,d} without case sensitivity give {A,b}.
     */
    public static @NotNull String[] intersectFromBegin(String[] arr1, String[] arr2, boolean caseSensitive) {
        int i;
        for (i = 0; i < arr1.length && i < arr2.length && (caseSensitive ? arr1[i].equals(arr2[i]) : arr1[i].equalsIgnoreCase(arr2[i])); i++)
            ;
        return Arrays.copyOfRange(arr1, 0, i);
    }

    /**
     * The indexes walk both arrays back from their ends until the first mismatch; {x,A,B} and
     * {y,a,b} without case sensitivity give {A,B}.
     */
    public static @NotNull String[] intersectFromEnd(String[] arr1, String[] arr2, boolean caseSensitive) {
        int a, b;
        for (a = arr1.length - 1, b = arr2.length - 1; a > -1 && b > -1 && (caseSensitive ? arr1[a].equals(arr2[b]) : arr1[a].equalsIgnoreCase(arr2[b])); a--, b--)
            ;
        return Arrays.copyOfRange(arr1, a + 1, arr1.length);
    }

    public static @NotNull String[] subtractFromBegin(String[] where, String[] what, boolean caseSensitive) {
        int i;
        for (i = 0; i < where.length && i < what.length && isEquals(what[i], where[i], caseSensitive); i++)
            ;
        // Strips only the matched leading run, even if what is not a full prefix: where {a,b,c}
        // and what {a,x} give {b,c}; with no match, where itself is returned, not a copy.
        return i == 0 ? where : Arrays.copyOfRange(where, i, where.length);
    }

    public static @NotNull String[] subtractFromEnd(String[] where, String[] what, boolean caseSensitive) {
        int a, b;
        for (a = where.length - 1, b = what.length - 1; a > -1 && b > -1 && (caseSensitive ? where[a].equals(what[b]) : where[a].equalsIgnoreCase(what[b])); a--, b--)
            ;
        // Where {a,b,c} and what {x,c}: c matches, b does not, so a stops at 1 and {a,b} is
        // returned.
        return Arrays.copyOfRange(where, 0, a + 1);
    }

    public static boolean isPrefix(String[] where, String[] what, boolean caseSensitive) {
      int i;
      for (i = 0; i < what.length; i++) {
        // Each element of what needs a matching element at the same index in where; an empty what
        // is a prefix of anything.
        if (!(i < where.length && isEquals(what[i], where[i], caseSensitive)))
          return false;
      }
      return true;
    }

    public static boolean isPrefix(String[] where, String[] what) {
      return isPrefix(where, what, false);
    }

    public static boolean isSuffix(String[] where, String[] what) {
        int a, b;
        // Always ignores case and compares only where the two tails overlap, so where {b} and what
        // {a,b} also return true.
        for (a = where.length - 1, b = what.length - 1; a > -1 && b > -1; a--, b--)
            if (!what[b].equalsIgnoreCase(where[a]))
                return false;
        return true;
    }

    public static boolean isEquals(String[] a, String[] b, boolean caseSensitive) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (caseSensitive ? !a[i].equals(b[i]) : !a[i].equalsIgnoreCase(b[i]))
                return false;
        }
        return true;
    }

    public static boolean isEquals(@NotNull String a, @NotNull String b, boolean caseSensitive) {
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    public static @NotNull StringBuilder escapeStringCharacters(int length, @NotNull String str, @NonNls @NotNull StringBuilder buffer, boolean isSingleLiteral, Character... exceptedEscapeSymbols) {

        // Characters listed in exceptedEscapeSymbols are copied raw even when the map has an
        // escape for them. Only the first length characters of str are read, and output is
        // appended to the caller's buffer, which is returned.
        final Set<Character> filter = new HashSet<Character>(Arrays.asList(exceptedEscapeSymbols));
        // Single-quoted mode escapes only the quote and the backslash; double-quoted mode also
        // escapes control characters, the double quote and $, so a"b$ becomes a\"b\$.
        final BidirectionalMap<Character, String> escapeMap = isSingleLiteral ? escapeMapSQ : escapeMapDQ;

        for (int idx = 0; idx < length; idx++) {
            char ch = str.charAt(idx);
            String escapedChar = filter.contains(ch) ? null : escapeMap.get(ch);
            if (escapedChar != null) {
                buffer.append(escapedChar);
            } else {
                buffer.append(ch);
            }
        }
        return buffer;
    }

    /**
     * unescapeChar reads these maps in reverse with getKeysByValue and uses the first key it
     * finds.
     */
    private static final BidirectionalMap<Character, String> escapeMapDQ = new BidirectionalMap<Character, String>();
    private static final BidirectionalMap<Character, String> escapeMapSQ = new BidirectionalMap<Character, String>();
    static {
        escapeMapDQ.put('\b', "\\b");
        escapeMapDQ.put('\t', "\\t");
        escapeMapDQ.put('\n', "\\n");
        escapeMapDQ.put('\f', "\\f");
        escapeMapDQ.put('\r', "\\r");
        escapeMapDQ.put((char)27, "\\e");
        escapeMapDQ.put((char)11, "\\v");
        escapeMapDQ.put('"', "\\\"");
        escapeMapDQ.put('$', "\\$");
        escapeMapDQ.put('\\', "\\\\");

        escapeMapSQ.put('\'', "\\'");
        escapeMapSQ.put('\\', "\\\\");
    }


    public static String escapeText(String arg, boolean isSingleLiteral, Character... exceptedEscapeSymbols) {

        StringBuilder buffer = new StringBuilder(arg.length());
        escapeStringCharacters(arg.length(), arg, buffer, isSingleLiteral, exceptedEscapeSymbols);
        return buffer.toString();
    }

    public static String unescapeText(String arg, boolean isSingleLiteral, String... exceptedEscapeSymbols) {
        Set<String> exceptedSet = new HashSet<String>();
        exceptedSet.addAll(Arrays.asList(exceptedEscapeSymbols));

        // Only valid escape tokens that are not excepted are decoded; every other token, such as
        // an excepted \n, is copied as written.
        String answer = "";
        PhpStringLiteralLexer lexer;
        if(isSingleLiteral){
            lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
        } else {
            lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, 2);
        }
        lexer.start(arg);

        while (lexer.getTokenEnd() <= arg.length()) {
            String token = lexer.getTokenText();
            if (StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN.equals(lexer.getTokenType()) && !exceptedSet.contains(token)) {
                answer += unescapeChar(token, isSingleLiteral);
            } else {
                answer += token;
            }
            // Stopping once a token reaches the end of arg means advance is never called after the
            // last token.
            if(lexer.getTokenEnd() >= arg.length()) break;
            lexer.advance();
        }

        return answer;
    }

    public static boolean isUnescapableText(String arg, boolean isSingleLiteral){
        PhpStringLiteralLexer lexer;
        if(isSingleLiteral){
            lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
        } else {
            lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, 2);
        }
        lexer.start(arg);

        while (lexer.getTokenEnd() <= arg.length()) {
            // A single invalid escape anywhere makes the text fail; reaching the end without one
            // returns true.
            if(StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN.equals(lexer.getTokenType())) return false;
            if(lexer.getTokenEnd() >= arg.length()) break;
            lexer.advance();
        }

        return true;
    }

    private static @NotNull String unescapeChar(String token, boolean isSingleLiteral) {
        // Simple escapes are reversed through the map first, so \$ in double-quoted mode gives $.
        final List<Character> unescapedChar = isSingleLiteral ? escapeMapSQ.getKeysByValue(token) : escapeMapDQ.getKeysByValue(token);
        if (unescapedChar != null) {
            return String.valueOf(unescapedChar.get(0));
        }
        if (token.startsWith("\\")) {
            if (token.startsWith("\\x")) {
                token = token.substring(2);
                // \xff gives the char 0xFF; an empty or non-hex remainder gives an empty string.
                return isHex(token) ? String.valueOf((char) Integer.parseInt(token, 16)) : "";
            } else if (token.startsWith("\\u")) {
                token = token.substring(3, token.length() - 1);
                if (!isHex(token)) return "";
                int codePoint = Integer.parseInt(token, 16);
                return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : String.valueOf((char) codePoint);
            } else {
                // Any other backslash token is read as octal, so \101 gives char 65.
                token = token.substring(1);
                return isOct(token) ? String.valueOf((char) Integer.parseInt(token, 8)) : "";
            }
        }
        return token;
    }

    private static boolean isHex(String token) {
        // An empty token counts as non-hex, so \x with no digits gives an empty string rather than
        // reaching parseInt.
        if(token.length() == 0) return false;

        for (char c : token.toCharArray()) {
            if (!StringUtil.isHexDigit(c)) return false;
        }
        return true;
    }

    private static boolean isOct(String token) {
        for (char c : token.toCharArray()) {
            if (!StringUtil.isOctalDigit(c)) return false;
        }
        return true;
    }
}
