/*
 * Defines the Twig token types as shared constants, each a TwigElementType named after its field.
 * It also groups them into token sets for keywords, operators, brackets and string literals. Since
 * interface fields are static and final, each type is created once, and other code compares them
 * by reference. The completion contributor compares against TAG_NAME and FILTER this way, and the
 * brace matcher pairs the bracket and print-block tokens.
 */
package com.jetbrains.twig;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface TwigTokenTypes {
  IElementType LEXER_TESTS_ELEMENT = new TwigElementType("LEXER_TESTS_ELEMENT");

  IElementType BAD_CHARACTER = new TwigElementType("BAD_CHARACTER");
  IElementType COMMENT = new TwigElementType("COMMENT");
  IElementType WHITE_SPACE = new TwigElementType("WHITE_SPACE");

  /**
   * The brace matcher pairs the print-block start and end tokens with each other.
   */
  IElementType PRINT_BLOCK_START = new TwigElementType("PRINT_BLOCK_START");
  IElementType PRINT_BLOCK_END = new TwigElementType("PRINT_BLOCK_END");

  IElementType STATEMENT_BLOCK_START = new TwigElementType("STATEMENT_BLOCK_START");
  /**
   * The statement-block start and end tokens are in PARENTHS but are not paired by the brace
   * matcher.
   */
  IElementType STATEMENT_BLOCK_END = new TwigElementType("STATEMENT_BLOCK_END");


  // operators
  IElementType OR = new TwigElementType("OR");
  IElementType AND = new TwigElementType("AND");
  IElementType NOT = new TwigElementType("NOT");

  IElementType IN = new TwigElementType("IN");
  IElementType IS = new TwigElementType("IS");
  /**
   * "not in" is one token type of its own rather than NOT followed by IN.
   */
  IElementType NOT_IN = new TwigElementType("NOT_IN");

  IElementType EQ = new TwigElementType("EQ");

  IElementType EQ_EQ = new TwigElementType("EQ_EQ");

  IElementType NOT_EQ = new TwigElementType("NOT_EQ");

  IElementType LT = new TwigElementType("LT");
  IElementType GT = new TwigElementType("GT");
  IElementType LE = new TwigElementType("LE");
  IElementType GE = new TwigElementType("GE");

  IElementType PLUS = new TwigElementType("PLUS");
  IElementType MINUS = new TwigElementType("MINUS");
  IElementType CONCAT = new TwigElementType("CONCAT");

  IElementType MUL = new TwigElementType("MUL");
  IElementType DIV = new TwigElementType("DIV");
  IElementType MOD = new TwigElementType("MOD");
  IElementType DIV_DIV = new TwigElementType("DIV_DIV");

  IElementType RANGE = new TwigElementType("RANGE");

  IElementType POW = new TwigElementType("POW");

  /**
   * When the caret sits on a token of this type, completion offers the tag keyword list.
   */
  IElementType TAG_NAME = new TwigElementType("TAG_NAME");
  IElementType IDENTIFIER = new TwigElementType("IDENTIFIER");

  IElementType RESERVED_ID = new TwigElementType("RESERVED_ID");

  // literals
  IElementType NUMBER = new TwigElementType("NUMBER");
  IElementType BOOLEAN = new TwigElementType("BOOLEAN");
  IElementType NONE = new TwigElementType("NONE");

  // punctuations
  IElementType LBRACE_SQ = new TwigElementType("LBRACE_SQ");
  IElementType RBRACE_SQ = new TwigElementType("RBRACE_SQ");

  IElementType COLON = new TwigElementType("COLON");
  IElementType COMMA = new TwigElementType("COMMA");

  IElementType LBRACE = new TwigElementType("LBRACE");
  IElementType RBRACE = new TwigElementType("RBRACE");

  IElementType LBRACE_CURL = new TwigElementType("LBRACE_CURL");
  IElementType RBRACE_CURL = new TwigElementType("RBRACE_CURL");

  /**
   * Completion offers the built-in filter names after a token of this type.
   */
  IElementType FILTER = new TwigElementType("FILTER");

  IElementType DOT = new TwigElementType("DOT");
  IElementType QUESTION = new TwigElementType("QUESTION");

  IElementType DOUBLE_QUOTE = new TwigElementType("DOUBLE_QUOTE");
  IElementType STRING_TEXT = new TwigElementType("STRING_TEXT");
  IElementType SINGLE_QUOTE = new TwigElementType("SINGLE_QUOTE");

  /**
   * A string literal is lexed as separate quote and text tokens, and this set holds all three.
   */
  TokenSet STRING_LITERALS = TokenSet.create(SINGLE_QUOTE, DOUBLE_QUOTE, STRING_TEXT);

  /**
   * Besides word operators and literals, this set also holds TAG_NAME, so tag names fall in the
   * keyword group.
   */
  TokenSet KEYWORDS = TokenSet.create(
    RESERVED_ID,
    BOOLEAN,
    NONE,
    IN,
    IS,
    NOT,
    AND,
    OR,
    NOT_IN,
    TAG_NAME
  );

  /**
   * Besides arithmetic and comparison tokens, this set also holds punctuation such as DOT, COMMA,
   * COLON, QUESTION and FILTER, plus the assignment EQ.
   */
  TokenSet OPERATORS = TokenSet.create(
    EQ_EQ,
    NOT_EQ,
    LT,
    GT,
    LE,
    GE,
    PLUS,
    MINUS,
    CONCAT,
    MUL,
    DIV,
    MOD,
    DIV_DIV,
    RANGE,
    POW,
    DOT,
    QUESTION,
    COMMA,
    COLON,
    FILTER,
    EQ
  );

  TokenSet PARENTHS = TokenSet.create(
    LBRACE,
    RBRACE,
    LBRACE_SQ,
    RBRACE_SQ,
    PRINT_BLOCK_START,
    PRINT_BLOCK_END,
    STATEMENT_BLOCK_START,
    STATEMENT_BLOCK_END,
    LBRACE_CURL,
    RBRACE_CURL
  );
}
