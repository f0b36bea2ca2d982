/*
 * Parses PHPDoc tags and the type expressions inside them by opening and closing PSI markers on a
 * shared PhpPsiBuilder. parse marks the tag name, an optional parenthesized attribute list and,
 * for top-level tags or when params is set, the remaining value up to DOC_TAG_VALUE_END.
 * parseTypes is the common entry for type expressions: it repeats parseSingleDocType over pipe and
 * ampersand separators. parseSingleDocType tries quoted literals, parenthesized types, callable
 * signatures, conditional types, class-constant refs and plain references with generic or shape
 * brackets, and these recurse back into parseTypes. The builder's insideGenericArray and
 * allowMultilineDocTypes flags are shared state that helpers set and then restore around nested
 * parsing.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;

import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @noinspection unused
 */

@ApiStatus.Internal
public class PhpDocTagParser implements PhpDocElementTypes {

  /**
   * Lets the `$this` variable token stand as a type name in parseSingleDocType and
   * parseReferenceType.
   */
  public static final String $THIS = "$this";

  /**
   * Separators between union and intersection members; parseTypes eats one of them to continue its
   * loop.
   */
  public static final TokenSet TYPE_SEP = TokenSet.create(DOC_PIPE, DOC_AMPERSAND);

  /**
   * Parses one callable parameter such as `string $a = ...`; the variable may come before or after
   * the type. The marker becomes phpDocParam only if a type parsed, otherwise EMPTY_INPUT tells
   * the list helper there is no element.
   */
  private static final ParserPart ADVANCED_CLOSURE_PARAMETER = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder b) {
      PsiBuilder.Marker param = b.mark();
      boolean pr = PhpDocVarTagParser.parseVar(b);
      if (parseTypes(b)) {
        if (!pr) {
          PhpDocVarTagParser.parseVar(b);
        }
        // A default marker `=` and a variadic `...` are alternatives; at most one of them is
        // eaten.
        if (!compareAndEatTextWithValue(b, "=")) {
          compareAndEatTextWithValue(b, "...");
        }
        param.done(PhpDocStubElementTypes.phpDocParam);
        return PhpDocStubElementTypes.phpDocParam;
      }
      else {
        param.drop();
        return PhpElementTypes.EMPTY_INPUT;
      }
    }
  };

  /**
   * parseContents calls this with inner=true and params=false, so a tag nested inside another
   * tag's parentheses gets no value of its own.
   */
  public void parse(PhpPsiBuilder b, boolean inner, boolean params) {
    PsiBuilder.Marker m = b.mark();

    b.match(DOC_TAG_NAME);
    parseContents(b);

    if (params || !inner) {
      parseValue(b, params);
    }

    m.done(getElementType());
  }

  /**
   * Subclasses override this to give the completed tag marker their own element type.
   */
  public IElementType getElementType() {
    return phpDocTag;
  }

  /**
   * Parses an optional `( ... )` right after the tag name: nested tag names become inner tags,
   * strings become phpDocString, and other tokens are skipped. The loop also stops at a leading
   * asterisk, the comment end or EOF, so an unclosed paren cannot swallow later lines. The method
   * returns true in every case.
   */
  protected boolean parseContents(PhpPsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    if (b.compareAndEat(DOC_LPAREN)) {

      while (!b.compare(DOC_RPAREN) && !b.compare(DOC_COMMENT_LEADING_ASTERISK) && !b.compare(DOC_COMMENT_END) && !b.eof()) {
        if (b.compare(DOC_TAG_NAME)) {
          parse(b, true, false);
        }
        else if (b.compare(DOC_STRING)) {
          PsiBuilder.Marker s = b.mark();
          b.match(DOC_STRING);
          s.done(phpDocString);
        }
        else {
          b.advanceLexer();
        }
      }
      compareAndEatTextWithValue(b, "...");
      b.compareAndEat(DOC_RPAREN);
      m.done(phpDocAttributeList);
    }
    else {
      m.drop();
    }
    return true;
  }


  @SuppressWarnings("WeakerAccess")
  public static boolean parseTypes(PhpPsiBuilder b) {
    boolean only = false;
    while (parseSingleDocType(b)) {
      only = true;
      // Inside generic brackets a `|` may arrive as plain text; remapping it to DOC_PIPE lets
      // TYPE_SEP match it below.
      if ((b.isInsideGenericArray()) && b.compare(DOC_TEXT) && "|".equals(b.getTokenText())) {
        b.remapCurrentTokenWithDocPipe();
      }
      // The loop goes on only when the next token is not `(` and a separator was eaten; for
      // `int|string&Foo` three types are parsed and true is returned.
      if (!b.compare(DOC_LPAREN) & b.compareAndEat(TYPE_SEP)) {
        // continue
      }
      else {
        break;
      }
    }
    return only;
  }

  // constant(1)
  // \Closure::call(  \Closure $closure ,  object  $newThis,  object|string|null  $newScope =  &$self  ) :  mixed
  // int<10, 'bla'>
  // Foo['bar'], Foo[bar][yii], Foo[yii::class]

  private static boolean parseSingleDocType(PhpPsiBuilder b) {
    // "static" is a token of its own (DOC_STATIC); as a type it is a name like any other (@return static)
    if (b.compare(DOC_STATIC)) {
      // Remapping lets the start check below and Namespace.parseReference treat `static` as an
      // ordinary name.
      b.remapCurrentToken(DOC_IDENTIFIER);
    }
    // Any other start token fails at once with nothing consumed.
    if (!b.compare(DOC_IDENTIFIER) && !b.compare(DOC_NAMESPACE) &&
        !(b.compare(DOC_VARIABLE) && $THIS.equals(b.getTokenText()))
        && !b.compare(DOC_HASH)
        && !b.compare(DOC_TEXT)  // run through doc text
        && !b.compare(DOC_QUESTION_MARK)
        && !b.compare(DOC_LAB) && !b.compare(DOC_STRING)
        && !b.compare(DOC_LPAREN)) {
      return false;
    }

    // A bare `*` inside generic brackets, as in `Foo<*>`, is a complete type by itself.
    if (b.isInsideGenericArray() && b.compare(DOC_TEXT) &&"*".equals(b.getTokenText())) {
      PsiBuilder.Marker marker = b.mark();
      b.advanceLexer();
      marker.done(phpDocType);
      return true;
    }

    // Variance keywords before a template argument, as in `Foo<covariant T>`, are skipped and left
    // outside the type marker.
    if ("covariant".equals(b.getTokenText()) || "contravariant".equals(b.getTokenText())) {
      b.advanceLexer();
    }

    // A quoted literal spread over several tokens is read up to the next `'` text token, with the
    // tokens in between remapped to DOC_TEXT. With no closing quote before EOF, the marker is
    // rolled back and parsing goes on from the opening quote.
    if ("'".equals(b.getTokenText())) {
      PsiBuilder.Marker m = b.mark();
      b.advanceLexer();
      boolean ok = false;
      while (!b.eof()) {
        if (compareAndEatTextWithValue(b, "'")) {
          ok = true;
          break;
        }
        else {
          b.remapCurrentToken(DOC_TEXT);
          b.advanceLexer();
        }
      }
      if (ok) {
        m.done(phpDocType);
        return true;
      }
      else {
        m.rollbackTo();
      }
    }
    else if ("''".equals(b.getTokenText()) || (b.compare(DOC_STRING))) {
      // handle compact string
      PsiBuilder.Marker m = b.mark();
      // A literal that is a single token, `''` or a DOC_STRING, forms the whole type.
      b.advanceLexer();
      m.done(phpDocType);
      return true;
    }

    // variants marks a type that starts with DOC_TEXT other than `?`. A leading `?` is eaten
    // before the type marker opens, so the nullable sign stays outside phpDocType.
    boolean variants = false;
    if (b.getTokenType() == DOC_TEXT) {
      final String tokenText = b.getTokenText();
      if (tokenText != null && tokenText.equals("?")) {
        b.remapCurrentTokenWithDocQuestion();
        b.advanceLexer();
      }
      else {
        variants = true;
      }
    }
    else if (b.getTokenType() == DOC_QUESTION_MARK) {
      b.advanceLexer();
    }


    PsiBuilder.Marker m = b.mark();
    // Such text is accepted only as an int range bound inside generic brackets (`10` or `max`) or
    // after a leading `!`; anything else fails.
    if (!variants || (b.isInsideGenericArray() && eatIntRangeBound(b))) {
    }
    else if (!compareAndEatTextWithValue(b, "!")) {
      m.drop();
      return false;
    }
    b.compareAndEat(DOC_HASH);
    // Parenthesized types come first, then callable signatures, then conditional types. A `(` none
    // of them accepts fails the whole type so the caller can handle it, and non-paren input tries
    // `Foo::BAR` forms before a plain reference.
    if (!tryParseDocTypeInparens(b) && !parseAdvancedClosure(b)) {
      if (!parseConditionalType(b)) {
        if (b.compare(DOC_LPAREN)) {
          m.drop();
          return false;
        }
        else if (!parseExtendedDocRef(b)) {
          parseReferenceType(b);
        }
      }
    }

    // Each complete `[]` pair moves m2 past it, so rolling back to m2 keeps `string[][]` inside
    // the type. It also leaves a partial bracket such as `['bar']` in `Foo['bar']` unconsumed.
    PsiBuilder.Marker m2 = b.mark();
    while (b.compareAndEat(DOC_LBRACKET)) {
      if (b.compareAndEat(DOC_RBRACKET)) {
        m2.drop();
        m2 = b.mark();
      }
      else {
        break;
      }
    }
    m2.rollbackTo();
    m.done(phpDocType);
    return true;
  }

  /**
   * Accepts `(int|string)` only with a closing paren. Otherwise it rolls back, so input such as
   * `($x is int ? a : b)` can reach parseConditionalType.
   */
  private static boolean tryParseDocTypeInparens(PhpPsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    if (b.compareAndEat(DOC_LPAREN)) {
      boolean result = parseTypes(b);
      if (result && b.compareAndEat(DOC_RPAREN)) {
        m.drop();
        return true;
      }
    }
    m.rollbackTo();
    return false;
  }

  /**
   * Rolls back everything tryParseAdvancedCallable ate if it fails, so a partial signature
   * consumes nothing.
   */
  private static boolean parseAdvancedClosure(PhpPsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    if (tryParseAdvancedCallable(b)) {
      m.drop();
      return true;
    }

    m.rollbackTo();

    return false;
  }

  protected static boolean parseConditionalType(PhpPsiBuilder b) {
    //(\ReflectionType::getName is (for PHP8)) ? string : (\ReflectionNamedType::getName is ? string : string|null)
    //($param is (int<0,max>|lowercase-string)) ? string : int

    PsiBuilder.Marker start = b.mark();
    // Multiline types are switched on for the conditional and restored in finally, even on early
    // return.
    boolean opt = b.isAllowMultilineDocTypes();

    try {
      b.setAllowMultilineDocTypes(true);
      if (b.compareAndEat(DOC_LPAREN)) {
        // Once the condition matches, the start marker is dropped and the remaining parts are not
        // rolled back. The first parseTypes reads the type after `is`, before `?` and `:`.
        if (parseCondition(b)) {
          start.drop();
          return parseTypes(b) && parseIf(b) && parseElse(b) && b.compareAndEat(DOC_RPAREN);
        }
      }
      start.rollbackTo();
      return false;
    }
    finally {
      b.setAllowMultilineDocTypes(opt);
    }
  }

  /**
   * Reads the sign text, then types, optionally wrapped in single quotes; with the quotes both
   * must be present.
   */
  private static boolean parseStatement(PhpPsiBuilder b, String sign) {
    if (!compareAndEatTextWithValue(b, sign)) {
      return false;
    }
    final boolean isParen = compareAndEatTextWithValue(b, "'");
    if (isParen) {
      return parseTypes(b) && compareAndEatTextWithValue(b, "'");
    }
    else {
      return parseTypes(b);
    }
  }

  private static boolean parseIf(PhpPsiBuilder b) {
    return parseStatement(b, "?");
  }

  private static boolean parseElse(PhpPsiBuilder b) {
    return parseStatement(b, ":");
  }

  /**
   * A condition is an identifier-led type or a variable, followed by the identifier `is`, which is
   * eaten.
   */
  private static boolean parseCondition(PhpPsiBuilder b) {
    return (b.compare(DOC_IDENTIFIER) && parseSingleDocType(b) ||
            PhpDocVarTagParser.parseVar(b))
           && "is".equals(b.getTokenText())
           && b.compareAndEat(DOC_IDENTIFIER);
  }

  /**
   * Reads an optional namespace prefix and a name or `$this`. Then it tries, in order, an int
   * range for `int`, a `<...>` generic list, and a `{...}` array shape.
   */
  private static void parseReferenceType(PhpPsiBuilder b) {
    Namespace.parseReference(b);

    String id = null;
    if (b.compare(DOC_IDENTIFIER)) {
      id = b.getTokenText();
      b.advanceLexer();
    }
    else if ($THIS.equals(b.getTokenText())) {
      b.advanceLexer();
    }

    if (!tryParseIntRange(id, b)) {
      if (!parseGenericArray(b, DOC_LAB, DOC_RAB, PhpDocTagParser::parseTypes)) {
        boolean opt = b.isAllowMultilineDocTypes();

        try {
          b.setAllowMultilineDocTypes(true);
          // Each shape entry may be surrounded by leading asterisks or line comments and may have
          // a key. Only the entry's type result decides whether the comma loop continues.
          parseGenericArray(b, DOC_LBRACE, DOC_RBRACE, o -> {
            parseComment(b);
            parseKey(b, false);
            boolean tp =  parseTypes(b);
            parseComment(b);
            return tp;
          });
        }
        finally {
          b.setAllowMultilineDocTypes(opt);
        }
      }
    }
  }

  /**
   * Skips any run of leading asterisks and shape line comments, so multiline shapes parse as one.
   */
  private static void parseComment(PhpPsiBuilder b) {
    while (DOC_LEADING_ASTERISK == b.getTokenType() || b.getTokenType() == PhpTokenTypes.ARRAY_SHAPE_LINE_COMMENT) {
      if (DOC_LEADING_ASTERISK == b.getTokenType()) {
        b.eatLeadingAsterisk();
      }
      if (b.getTokenType() == PhpTokenTypes.ARRAY_SHAPE_LINE_COMMENT) {
        b.advanceLexer();
      }
    }
  }

  /**
   * Only `int<a, b>` with both bounds and `>` present is taken, for example `int<0, max>`.
   * Otherwise the marker rolls back and parseReferenceType tries generic brackets instead.
   */
  private static boolean tryParseIntRange(@Nullable String s, PhpPsiBuilder b) {
    if ("int".equals(s)) {
      PsiBuilder.Marker marker = b.mark();
      if (b.compareAndEat(DOC_LAB)) {
        if (eatIntRangeBound(b) && b.compareAndEat(DOC_COMMA) && eatIntRangeBound(b) && b.compareAndEat(DOC_RAB)) {
          marker.done(phpDocAttributeList);
          return true;
        }
      }
      marker.rollbackTo();
    }
    return false;
  }

  @Contract(mutates = "param1")
  private static boolean eatIntRangeBound(PhpPsiBuilder b) {
    if (isIntRangeBound(b.getTokenText())) {
      b.advanceLexer();
      return true;
    }
    return false;
  }

  /**
   * Accepts `min`, `max` and whatever Integer.parseInt accepts: `-3` passes, while `3.5` and
   * values above 2147483647 fail.
   */
  public static boolean isIntRangeBound(@Nullable String s) {
    if (s == null) {
      return false;
    }
    if ("max".equals(s) || "min".equals(s)) {
      return true;
    }
    try {
      Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * Parses an optional shape key: `...`, `name:`, `name?:`, `'quoted':` or numeric keys like
   * `0?:`. isQuotteted means an opening quote was already eaten. A false result leaves the
   * position where it started.
   */
  private static boolean parseKey(PhpPsiBuilder p, boolean isQuotteted) {
    if (compareAndEatTextWithValue(p, "...")) { //-V6021
      return true;
    }

    PsiBuilder.Marker m2 = p.mark();
    if (p.compareAndEat(DOC_IDENTIFIER)) {
      return parseRestOfIdentifier(p, isQuotteted, m2);
    }
    else {
      // Tries a string key with an optional `?` before it; without the string, the `?` is given
      // back.
      PsiBuilder.Marker m3 = p.mark();
      compareAndEatTextWithValue(p, "?");
      if (p.compareAndEat(DOC_STRING)) {
        m3.drop();
        return parseRestOfIdentifier(p, isQuotteted, m2);
      }
      m3.rollbackTo();
    }
    m2.drop();

    if (p.compare(DOC_TEXT)) {
      String tt = p.getTokenText();
      if (tt != null) {
        // `3?` is taken with an optional `:` after it, and `3?:` as a single token.
        if (isNumberEndingWith(tt, "?")) {
          p.advanceLexer();
          compareAndEatTextWithValue(p, ":");
          return true;
        }
        if (isNumberEndingWith(tt, "?:")) {
          p.advanceLexer();
          return true;
        }
        // After an opening quote, the key is parsed again in quoted mode, so `'foo':` matches
        // through parseRestOfIdentifier.
        if (tt.equals("'") || tt.equals("?'")) {
          PsiBuilder.Marker m = p.mark();
          p.advanceLexer();
          if (parseKey(p, true)) {
            m.drop();
            return true;
          }
          else {
            m.rollbackTo();
            return false;
          }
        }
      }
    }

    return false;
  }

  /**
   * Matches the suffix after a key name: `?:`, or an optional `?` followed by closing-quote forms
   * and a colon. In quoted mode a `|` after the closing quote parses a further key, as in
   * `'a'|'b':`. On failure it rolls back to before the key name.
   */
  private static boolean parseRestOfIdentifier(PhpPsiBuilder p, boolean closeQuote, PsiBuilder.Marker m2) {
    if (!compareAndEatTextWithValue(p, "?:")) {
      compareAndEatTextWithValue(p, "?");
      if (closeQuote) {
        if (!compareAndEatTextWithValue(p, "'")) {
          compareAndEatTextWithValue(p, "'?");
        }
        if (p.compareAndEat(DOC_PIPE)) {
          m2.drop();
          return parseKey(p, false);
        }
      }
      if (!compareAndEatTextWithValue(p, ":") && !compareAndEatTextWithValue(p, "?:")) {
        if (!closeQuote || !compareAndEatTextWithValue(p, "':")) {
          if (!compareAndEatTextWithValue(p, "'?:")) {
            m2.rollbackTo();
            return false;
          }
        }
      }
    }
    m2.drop();

    return true;
  }

  /**
   * For `12?` with ending `?`, the prefix `12` is a non-negative number, so this is true; `a?`
   * gives false.
   */
  private static boolean isNumberEndingWith(String s, final String ending) {
    return StringUtil.endsWith(s, ending) && StringUtil.isNotNegativeNumber(s.substring(0, s.length() - ending.length()));
  }

  private static boolean parseGenericArray(PhpPsiBuilder b, IElementType lb, IElementType rb, Function<PhpPsiBuilder, Boolean> sub) {
    return parseGenericArray(b, lb, rb, DOC_COMMA, sub);
  }

  /**
   * The opener must not be preceded by whitespace. Elements come from sub separated by comma until
   * sub fails or no comma follows. The previous insideGenericArray value is restored for nested
   * brackets, and once the opener is eaten a phpDocAttributeList is always completed, closing
   * bracket or not.
   */
  public static boolean parseGenericArray(PhpPsiBuilder b,
                                          final IElementType lb,
                                          final IElementType rb,
                                          final IElementType comma,
                                          Function<PhpPsiBuilder, Boolean> sub) {
    if ((b.rawLookup(0) != DOC_WHITESPACE) && b.compare(lb)) {
      PsiBuilder.Marker m = b.mark();
      b.advanceLexer();
      boolean inside = b.isInsideGenericArray();
      b.setInsideGenericArray(true);
      while (sub.apply(b) && b.compareAndEat(comma)) {
        // continue
      }
      b.setInsideGenericArray(inside);
      compareAndEatTextWithValue(b, "...");
      b.compareAndEat(rb);
      m.done(phpDocAttributeList);
      return true;
    }
    return false;
  }

  /**
   * Punctuation such as `=`, `...`, `'`, `?` and `:` arrives as DOC_TEXT, so the match is by exact
   * token text.
   */
  private static boolean compareAndEatTextWithValue(PhpPsiBuilder b, String value) {
    if (b.compare(DOC_TEXT) && value.equals(b.getTokenText())) {
      b.advanceLexer();
      return true;
    }
    return false;
  }
// Foo<object>|string[]|boolean,
// callable (string|int):callable(mixed|other):void
//(callable(string,object):\Transform|\Closure(string,object):mixed)|null
  private static boolean tryParseAdvancedCallable(PhpPsiBuilder p) {
    // Needs a name, `(params)` and a `:` return type; without the colon it returns false and
    // parseAdvancedClosure rolls back. The first parameter is parsed before the call as the list's
    // lead element. The return type is either a parenthesized union or a single type, as in
    // `callable(string|int):callable(mixed):void`.
    Namespace.parseReference(p);

    if (!p.compareAndEat(DOC_IDENTIFIER)) {
      return false;
    }

    if (!p.compareAndEat(PhpDocTokenTypes.DOC_LPAREN)) {
      return false;
    }

    ListParsingHelper.parseDelimitedExpressionWithLeadExpr(p, ADVANCED_CLOSURE_PARAMETER.parse(p), ADVANCED_CLOSURE_PARAMETER,
                                                           PhpDocTokenTypes.DOC_COMMA,
                                                           false, true);

    if (!p.compareAndEat(PhpDocTokenTypes.DOC_RPAREN)) {
      return false;
    }

    if (p.getTokenType() == DOC_TEXT && ":".equals(p.getTokenText())) {
      p.advanceLexer();
      if (p.compareAndEat(DOC_LPAREN)) {
        return parseTypes(p) && p.compareAndEat(DOC_RPAREN);
      }
      else {
        return parseSingleDocType(p);
      }
    }

    return false;
  }

  /**
   * A parenthesized prefix is skipped only if its `)` is found before a variable, a leading
   * asterisk or the comment end; otherwise it rolls back.
   */
  protected static boolean parseProperty(PhpPsiBuilder b) {
    if (b.compare(DOC_LPAREN)) {
      PsiBuilder.Marker paren = b.mark();
      b.advanceLexer();
      while (!b.compare(DOC_RPAREN) && !b.compare(DOC_LEADING_ASTERISK) && !b.compare(DOC_COMMENT_END) && !b.compare(DOC_VARIABLE) &&
             !b.eof()) {
        b.advanceLexer();
      }
      if (b.compare(DOC_RPAREN)) {
        b.advanceLexer();
        paren.drop();
      }
      else {
        paren.rollbackTo();
      }
    }

    PsiBuilder.Marker tag = b.mark();

    // A name followed by a namespace separator or a pipe is part of a type, as in `Foo|Bar $x`, so
    // no property is marked and false is returned.
    if ((b.compareAndEat(DOC_VARIABLE) || b.compareAndEat(DOC_IDENTIFIER)) && !b.compare(DOC_NAMESPACE) && !b.compare(DOC_PIPE)) {
      tag.done(phpDocProperty);
    }
    else {
      tag.rollbackTo();
      return false;
    }

    return true;
  }


  private static void parseValue(PhpPsiBuilder b, boolean inner) {
    PsiBuilder.Marker value = b.mark();

    boolean lbrace = false;

    while (!b.compare(DOC_TAG_VALUE_END) && !b.eof() && (!inner || !b.compare(DOC_RBRACE))) {
      if (lbrace && b.compare(DOC_TAG_NAME)) {
        PhpDocTagParserRegistry.parse(b, true);
      }
      else {
        lbrace = b.compare(DOC_LBRACE);
        b.advanceLexer();
      }
    }

    value.done(phpDocTagValue);
  }

  /**
   * Matches an identifier, a DOC_STATIC token, then an identifier and/or `*`, marked as phpDocRef.
   * On failure it rolls back, including the namespace prefix.
   */
  private static boolean parseExtendedDocRef(PhpPsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    Namespace.parseReference(b);
    if (!parseExtendedClassReference(b)) {
      m.rollbackTo();
      return false;
    }
    m.done(phpDocRef);
    return true;
  }

  private static boolean parseExtendedClassReference(@NotNull PhpPsiBuilder b) {
    if (b.compareAndEat(DOC_IDENTIFIER) && b.compareAndEat(DOC_STATIC)) {
      boolean result = b.compareAndEat(DOC_IDENTIFIER);
      return PhpDocTypeTagParser.compareAndEatText(b, "*") || result;
    }
    return false;
  }

  // type, then a variable optionally followed by ->method()
  protected static boolean parseAssert(PhpPsiBuilder b) {
    // at least type should be
    if (!parseTypes(b)) {
      return false;
    }
    // The variable, with an optional `->name()` after it, is marked phpDocRef only when a method
    // name follows the arrow, and the parens are optional. An arrow without a name rolls back the
    // variable as well, though true is still returned because the type parsed.
    PsiBuilder.Marker varAndMethodMarker = b.mark();
    if (!PhpDocVarTagParser.parseVar(b)) {
      varAndMethodMarker.drop();
      return false;
    }
    if (b.compareAndEat(DOC_ARROW)) {
      if (b.compareAndEat(DOC_IDENTIFIER)) {
        b.compareAndEat(DOC_LPAREN);
        b.compareAndEat(DOC_RPAREN);
        varAndMethodMarker.done(phpDocRef);
      }
      else {
        varAndMethodMarker.rollbackTo();
      }
    }
    else {
      varAndMethodMarker.drop();
    }
    return true;
  }
}
