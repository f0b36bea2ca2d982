/*
 * Models a PHP string literal (quoted, heredoc or a PhpDoc string) as a PSI element into which
 * other languages, regular expressions among them, can be injected. The value range between the
 * delimiters feeds both the cached contents and the escaper. The escaper decodes that text with
 * parseStringCharacters and records, for each decoded character, its source offset, so that
 * positions in injected code map back into the host. Edits go through updateText, which builds a
 * new literal from text and replaces this element; subtreeChanged then drops the cached contents.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.intellij.lang.regexp.DefaultRegExpPropertiesProvider;
import org.intellij.lang.regexp.RegExpLanguageHost;
import org.intellij.lang.regexp.psi.RegExpBoundary;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.intellij.lang.regexp.psi.RegExpNumber;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringLiteralExpressionImpl extends PhpExpressionImpl implements StringLiteralExpression, RegExpLanguageHost {
  /**
   * Lazily computed text inside the delimiters. It is null until getContents runs and is reset by
   * subtreeChanged after any edit below this element.
   */
  private String contents;

  public StringLiteralExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not PHP visitors get the generic visitElement callback instead.
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpStringLiteralExpression(this);
    else visitor.visitElement(this);
  }

  @Override
  public boolean isValidHost() {
    final int length = getTextLength();
    // Heredocs are judged by length alone: more than 7 characters is required, and their tokens
    // are not inspected.
    if (isHeredoc()) return length > 7;

    final ASTNode node = getNode();

    // PhpDoc strings are checked on raw text, which must start and end with a double quote. The
    // length >= 2 test stops a lone '"' from passing both checks.
    if (node.getElementType() == PhpDocElementTypes.phpDocString) {
      final CharSequence text = node.getChars();

      return length >= 2 && StringUtil.startsWithChar(text, '"') && StringUtil.endsWithChar(text, '"');
    }

    ASTNode[] children = node.getChildren(null);

    // Other literals need at least two child tokens, and both the first and the last must be
    // string edge tokens.
    return children.length >= 2 && PhpTokenTypes.tsSTRING_EDGE.contains(children[0].getElementType()) &&
           PhpTokenTypes.tsSTRING_EDGE.contains(children[children.length - 1].getElementType());
  }

  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    if (isHeredoc()) {
      if (!text.startsWith("<<<")) {
        // Plain heredoc body text is wrapped in a full echo statement that reuses this heredoc's
        // label, so the factory can parse it. For example, body "x" with label EOT becomes "echo
        // <<<EOT\nx\nEOT;\n".
        text = "echo <<<" + getName() + "\n" + text + "\n" + getName() + ";\n";
      }
      else if (!text.endsWith("\n")) {
        // Text already starting with "<<<" only needs a trailing line break after its closing
        // label.
        text = text + "\n";
      }
    }
    else if (text.charAt(0) != '\'' && text.charAt(0) != '"') {
      // Quoted text (a manipulator's, already escaped) is taken as it is.
      text = '"' + text + '"';
    }

    // The first string literal parsed from the text replaces this element in the tree. Callers
    // must continue with the returned element.
    StringLiteralExpression newExpr = PhpPsiElementFactory.createFirstFromText(getProject(), StringLiteralExpression.class, text);
    assert newExpr != null : text;
    return (StringLiteralExpression)replace(newExpr);
  }

  @NotNull
  @Override
  public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {

    return new StringLiteralEscaper(this);
  }

  @NotNull
  public TextRange getValueRange() {
    // Quoted literals drop one delimiter character at each end, so "'abc'" (length 5) gives the
    // range (1,4). Math.max keeps the range valid for very short text: length 1 gives the empty
    // range (1,1).
    if (!isHeredoc()) return new TextRange(1, Math.max(1, getTextLength()-1));

    PsiElement firstChild = getFirstChild();
    assert firstChild != null : getText();

    // The heredoc value starts right after the first child, the start token.
    int s = firstChild.getTextLength();

    PsiElement end = findChildByType(PhpTokenTypes.HEREDOC_END);
    // The closing label token is excluded from the value; without one, the value runs to the end
    // of the text.
    int e = end != null ? getTextLength() - end.getTextLength() : getTextLength();
    return new TextRange(s, e);
  }


  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // Any edit in the subtree invalidates the cached contents, so the next getContents call
    // recomputes them.
    contents = null;
  }

  @NotNull
  public String getContents() {
    if (contents == null) {
      contents = getValueRange().substring(getText());
    }
    return this.contents;
  }

  public boolean isHeredoc() {
    return getNode().getElementType() == HEREDOC;
  }

  public boolean isSingleQuote() {
    PsiElement first = getFirstChild();
    IElementType firstType = first.getNode().getElementType();

    // a nowdoc's start is "<<<'LABEL'": the quote follows the "<<<"
    return firstType == PhpTokenTypes.chLSINGLE_QUOTE || (firstType == PhpTokenTypes.HEREDOC_START && first.getText().indexOf('\'') >= 0);
  }

  @Override
  public String getName() {
    if (isHeredoc()) {
      PsiElement firstChild = getFirstChild();
      assert firstChild != null : getText();

      String text = firstChild.getText().trim();
      // After trimming, drops "<<<" plus one space if one follows it, so "<<< 'EOT'" becomes
      // "'EOT'".
      text = text.substring(text.charAt(3) == ' ' ? 4 : 3);

      // A quoted label loses one character at each end, so "'EOT'" becomes "EOT".
      if (text.charAt(0) == '\'' || text.charAt(0) == '"') {
        text = text.substring(1, text.length() - 1);
      }
      return text;
    }
    // Non-heredoc literals have no name.
    return null;
  }

  /**
   * Named groups, named group references and the other regex features reported below are accepted
   * without further checks.
   */
  public boolean supportsNamedGroupSyntax(RegExpGroup group) {
    return true;
  }

  public boolean supportsNamedGroupRefSyntax(RegExpNamedGroupRef ref) {
    return true;
  }

  public boolean characterNeedsEscaping(char c) {
    final String contents = getContents();
    // Only a character equal to the first character of the contents needs escaping; for contents
    // "/a+/" that is '/'. Empty contents require no escaping.
    return !contents.isEmpty() && c == contents.charAt(0);
  }

  @Override
  public boolean supportsPerl5EmbeddedComments() {
    return true;
  }

  @Override
  public boolean supportsPossessiveQuantifiers() {
    return true;
  }

  @Override
  public boolean supportsPythonConditionalRefs() {
    return true;
  }

  @Override
  public boolean supportsExtendedHexCharacter(RegExpChar regExpChar) {
    return true;
  }

  /**
   * A category is valid when it equals the first entry of a known property row; otherwise it is
   * tested as a Java Unicode script name.
   */
  public boolean isValidCategory(@NotNull final String category) {
    for (String[] property : getAllKnownProperties()) {
      if (property[0].equals(category)) return true;
    }
    return isValidUnicodeScript(category);
  }

  public boolean supportsBoundary(RegExpBoundary boundary) {
    return true;
  }

  private static boolean isValidUnicodeScript(@NotNull String category) {
    try {
      // forName throws IllegalArgumentException for unknown names, which is turned into false.
      return Character.UnicodeScript.forName(category) != null;
    }
    catch (IllegalArgumentException ignore) {
      return false;
    }
  }

  /**
   * Property names come from the PHP regex properties provider, while character classes come from
   * the default regex provider.
   */
  @NotNull
  public String[][] getAllKnownProperties() {
    return PhpRegExprPropertiesProvider.getAllKnownProperties();
  }

  @Nullable
  public String getPropertyDescription(@Nullable final String name) {
    return PhpRegExprPropertiesProvider.getPropertyDescription(name);
  }

  @NotNull
  public String[][] getKnownCharacterClasses() {
    return DefaultRegExpPropertiesProvider.getInstance().getKnownCharacterClasses();
  }

  @Nullable
  public Number getQuantifierValue(@NotNull RegExpNumber number) {
    try {
      int result = Integer.parseInt(number.getUnescapedText());

      // Bounds above Character.MAX_VALUE (65535) return null. So do texts that do not parse as a
      // decimal int, such as "99999999999".
      return result > Character.MAX_VALUE ? null : result;
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public static class StringLiteralEscaper extends LiteralTextEscaper<StringLiteralExpression> {
    /**
     * Filled by decode: entry i is the source offset within the decoded range where output
     * character i begins, plus one end slot. getOffsetInHost reads it, so decode must run first.
     */
    private int[] outSourceOffsets;

    protected StringLiteralEscaper(@NotNull PsiLanguageInjectionHost host) {
      super((StringLiteralExpression)host);
    }

    public boolean decode(@NotNull final TextRange rangeInsideHost, @NotNull final StringBuilder outChars) {
      final String text = rangeInsideHost.substring(myHost.getText());
      outChars.ensureCapacity(text.length());
      // Text length + 1 slots suffice, because decoding never emits more characters than it reads.
      outSourceOffsets = new int[text.length() + 1];
      try {
        return parseStringCharacters(text, outChars, outSourceOffsets, myHost.isHeredoc(), myHost.isSingleQuote());
      }
      catch (ProcessCanceledException e) {
        // Cancellation propagates unchanged. Any other failure is rethrown together with the text
        // and the partial output.
        throw e;
      }
      catch (Exception e) {
        throw new RuntimeException("Error decoding " + text + " out = " + outChars, e);
      }
    }

    public int getOffsetInHost(final int offsetInDecoded, @NotNull final TextRange rangeInsideHost) {
      // Offsets beyond the table give -1. Others are clamped to the range length and shifted by
      // the range start, so source offset 3 in a range starting at 1 gives 4.
      int result = offsetInDecoded < outSourceOffsets.length ? outSourceOffsets[offsetInDecoded] : -1;
      if (result == -1) return -1;
      return Math.min(result, rangeInsideHost.getLength()) + rangeInsideHost.getStartOffset();
    }

    public boolean isOneLine() {
      // Decoded text may span several lines.
      return false;
    }
  }

  /**
   * Maps the letter after a backslash to the control character it denotes, for example 'n' to a
   * line feed.
   */
  private static final Map<Character, Character> whitespaceTokens;
  static {
    Map<Character, Character> map = new HashMap<Character, Character>();
    map.put('b', '\b');
    map.put('t', '\t');
    map.put('n', '\n');
    map.put('f', '\f');
    map.put('r', '\r');
    whitespaceTokens = Collections.unmodifiableMap(map);
  }

  private static boolean parseStringCharacters(@NotNull String chars, @NotNull StringBuilder outChars,
                                               @Nullable int[] sourceOffsets, boolean isHeredoc, boolean isSingleQuote) {
    assert sourceOffsets == null || sourceOffsets.length == chars.length() + 1;
    // Without any backslash the text is copied unchanged and each offset maps to itself, so "ab"
    // gives offsets 0, 1, 2.
    if (chars.indexOf('\\') < 0) {
      outChars.append(chars);
      if (sourceOffsets != null) for (int i = 0; i < sourceOffsets.length; i++) sourceOffsets[i] = i;
      return true;
    }

    int index = 0;
    // outOffset lets decoding append to a non-empty builder while keeping offsets relative to this
    // call's output.
    int outOffset = outChars.length();
    while (index < chars.length()) {
      char c = chars.charAt(index++);

      // Before each character, records where it and the next output slot begin in the source. An
      // escape overwrites the next slot once it knows how much it consumed.
      if (sourceOffsets != null) sourceOffsets[outChars.length() - outOffset] = index - 1;
      if (sourceOffsets != null) sourceOffsets[outChars.length() + 1 - outOffset] = index;
      if (c == '\\') {
        // A backslash at the very end makes the text invalid.
        if (index == chars.length()) return false;
        c = chars.charAt(index++);

        index = processEscapedCharacter(c, chars, outChars, index, isHeredoc, isSingleQuote);
        // A negative index from the escape handler means a malformed escape and fails the whole
        // decode.
        if (index < 0) return false;

        // For "\x41b", 'A' maps to 0 and the next slot to 4, where 'b' begins.
        if (sourceOffsets != null) sourceOffsets[outChars.length() - outOffset] = index;
      }
      else {
        outChars.append(c);
      }
    }

    return true;
  }

  /**
   * Decodes one escape whose letter c is already consumed, with index just past it. Returns the
   * index after any extra characters read, or -1 for a malformed escape.
   */
  private static int processEscapedCharacter(char c, @NotNull String chars, @NotNull StringBuilder outChars, int index, boolean isHeredoc, boolean isSingleQuote) {
    if (whitespaceTokens.containsKey(c)) {
      // Single-quoted text keeps these escapes literally, so "\n" stays a backslash followed by
      // 'n'.
      if (isSingleQuote) {
        appendEscapedChar(c, outChars);
      }
      else {
        outChars.append(whitespaceTokens.get(c));
      }
      return index;
    }

    switch (c) {
      case 'x':
        try {
          int code;

          // At the end of the text charAt throws, and the catch below turns that into -1.
          c = chars.charAt(index);
          // A sign after x is rejected here, since Integer.parseInt would accept it.
          if (c == '+' || c == '-') return -1;
          if (c == '{') {
            int firstDigitIndex = index + 1;
            int closingBraceIndex = chars.indexOf('}', firstDigitIndex);
            // -1 means there is no closing brace; equality means the braces are empty. Both fail.
            if (closingBraceIndex <= firstDigitIndex) return -1;

            code = Integer.parseInt(chars.substring(firstDigitIndex, closingBraceIndex), 16);
            index = closingBraceIndex + 1;
          }
          else {
            int endIndex = index;
            endIndex = advanceIfDigit(chars, endIndex);
            endIndex = advanceIfDigit(chars, endIndex);
            // With no hex digit after x, nothing is appended and scanning resumes at the same
            // index.
            if (endIndex == index) return index;

            // At most two hex digits are read, so "\x4g" yields code 0x04 and leaves 'g' for the
            // main loop.
            code = parseCode(chars, index, endIndex);
            index = endIndex;
          }

          outChars.append((char)code);
          break;
        }
        catch (Exception e) {
          //index out of range or malformed hex code
          return -1;
        }

      case '$':
        // In single quotes, "\$" keeps both the backslash and the "$".
        if (isSingleQuote) appendEscapedChar(c, outChars);
        else outChars.append("$");
        break;
      case '\\':
        outChars.append('\\');
        break;
      case '\"':
        // In heredocs the backslash before a double quote is kept; elsewhere only the quote
        // remains.
        if (isHeredoc) outChars.append('\\');
        outChars.append('\"');
        break;
      case '\'':
        // The backslash is dropped only in single-quoted text that is not a heredoc; all other
        // strings keep it.
        if (!isSingleQuote || isHeredoc) outChars.append('\\');
        outChars.append('\'');
        break;
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
        char startC = c;
        int v = c - '0';
        if (index < chars.length()) {
          c = chars.charAt(index++);
          if ('0' <= c && c <= '7') {
            v <<= 3;
            v += c - '0';
            // A third octal digit is read only when the first is 0-3, so "\101" gives 'A' while
            // "\477" reads just "47".
            if (startC <= '3' && index < chars.length()) {
              c = chars.charAt(index++);
              if ('0' <= c && c <= '7') {
                v <<= 3;
                v += c - '0';
              }
              else {
                // The non-octal character is pushed back for the main loop.
                index--;
              }
            }
          }
          else {
            // The non-octal character is pushed back here as well.
            index--;
          }
        }
        outChars.append((char)v);
        break;

      default:
        // Unknown escapes are kept as written, so "\q" stays two characters.
        appendEscapedChar(c, outChars);
    }
    return index;
  }

  private static int parseCode(@NotNull final String chars, final int startIndex, final int endIndex) {
    String codeString = chars.substring(startIndex, endIndex);
    // A single hex digit is padded with a leading zero, so "A" parses as "0A", which is 10.
    if (endIndex - startIndex == 1) codeString = '0' + codeString;
    return Integer.parseInt(codeString, 16);
  }

  private static int advanceIfDigit(@NotNull String s, int idx) {
    // Steps past one hex digit if present; two calls read at most two digits.
    if (idx < s.length() && StringUtil.isHexDigit(s.charAt(idx))) idx++;
    return idx;
  }

  private static void appendEscapedChar(final char c, @NotNull final StringBuilder outChars) {
    // keeps the backslash together with the escaped character
    outChars.append('\\');
    outChars.append(c);
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // References come from the reference providers registered for this element.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @NotNull
  @Override
  public PhpType getType() {
    // Every string literal has the PHP string type, whatever its contents.
    return PhpType.STRING;
  }
}
