/*
 * Defines the token type constants for Smarty template code and groups them into TokenSets that
 * other code uses for membership checks. Each constant is one SmartyElementType instance created
 * once when the interface is initialized, so tokens are told apart by reference, not by their name
 * strings. The sets overlap: SUB, for example, is in both ADDITIVE_OPERATIONS and
 * UNARY_OPERATIONS, so a match in one set says nothing about the others.
 */
package com.jetbrains.smarty.lang;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Fields in an interface are implicitly public static final, so each constant is a single shared
 * instance for every class that uses it.
 */
public interface SmartyTokenTypes {
  IElementType BAD_CHARACTER = new SmartyElementType("BAD_CHARACTER");
  IElementType START_TAG_START = new SmartyElementType("START_TAG_START");
  IElementType END_TAG_START = new SmartyElementType("END_TAG_START");
  IElementType TAG_END = new SmartyElementType("TAG_END");
  IElementType COMMENT = new SmartyElementType("COMMENT");
  IElementType STRING_LITERAL = new SmartyElementType("STRING_LITERAL");
  IElementType DOUBLE_QUOTE = new SmartyElementType("DOUBLE_QUOTE");
  IElementType BACK_QUOTE = new SmartyElementType("BACK_QUOTE");
  IElementType SINGLE_QUOTE = new SmartyElementType("SINGLE_QUOTE");
  IElementType WHITE_SPACE = new SmartyElementType("WHITE_SPACE");
  IElementType NUMERIC_LITERAL = new SmartyElementType("NUMERIC_LITERAL");
  IElementType BOOLEAN_VALUE = new SmartyElementType("BOOLEAN_VALUE");
  IElementType IDENTIFIER = new SmartyElementType("IDENTIFIER");
  IElementType L_BRACKET = new SmartyElementType("L_BRACKET");
  IElementType R_BRACKET = new SmartyElementType("R_BRACKET");
  IElementType L_PAR = new SmartyElementType("L_PAR");
  IElementType R_PAR = new SmartyElementType("R_PAR");
  IElementType DOT = new SmartyElementType("DOT");
  IElementType COMMA = new SmartyElementType("COMMA");
  IElementType ARROW = new SmartyElementType("ARROW");
  IElementType ARRAY_ASSIGNMENT = new SmartyElementType("ARRAY_ASSIGNMENT");
  IElementType PLUS_PLUS = new SmartyElementType("PLUS_PLUS");
  IElementType MINUS_MINUS = new SmartyElementType("MINUS_MINUS");
  IElementType COLON_COLON = new SmartyElementType("COLON_COLON");

  IElementType DOT_DOT = new SmartyElementType("DOT_DOT");
  IElementType SEMICOLON = new SmartyElementType("SEMICOLON");
  IElementType SILENCE = new SmartyElementType("SILENCE");
  IElementType EQ = new SmartyElementType("EQ");
  IElementType GT = new SmartyElementType("GT");
  IElementType LT = new SmartyElementType("LT");
  IElementType GE = new SmartyElementType("GE");
  IElementType LE = new SmartyElementType("LE");
  IElementType EQ_EQ = new SmartyElementType("EQ_EQ");
  IElementType NE = new SmartyElementType("NE");
  IElementType IDENTICAL = new SmartyElementType("IDENTICAL");
  IElementType NOT_IDENTICAL = new SmartyElementType("NOT_IDENTICAL");
  IElementType IS_DIV_BY = new SmartyElementType("IS_DIV_BY");
  IElementType IS_NOT_DIV_BY = new SmartyElementType("IS_NOT_DIV_BY");
  IElementType IS_EVEN = new SmartyElementType("IS_EVEN");
  IElementType IS_NOT_EVEN = new SmartyElementType("IS_NOT_EVEN");
  IElementType IS_EVEN_BY = new SmartyElementType("IS_EVEN_BY");
  IElementType IS_NOT_EVEN_BY = new SmartyElementType("IS_NOT_EVEN_BY");
  IElementType IS_ODD = new SmartyElementType("IS_ODD");
  IElementType IS_NOT_ODD = new SmartyElementType("IS_NOT_ODD");
  IElementType IS_ODD_BY = new SmartyElementType("IS_ODD_BY");
  IElementType IS_NOT_ODD_BY = new SmartyElementType("IS_NOT_ODD_BY");

  IElementType EQ_KEYWORD = new SmartyElementType("EQ_KEYWORD");
  IElementType LTE_KEYWORD = new SmartyElementType("LTE_KEYWORD");
  IElementType GE_KEYWORD = new SmartyElementType("GE_KEYWORD");
  IElementType NEQ_KEYWORD = new SmartyElementType("NEQ_KEYWORD");
  IElementType GT_KEYWORD = new SmartyElementType("GT_KEYWORD");
  IElementType LE_KEYWORD = new SmartyElementType("LE_KEYWORD");
  IElementType LT_KEYWORD = new SmartyElementType("LT_KEYWORD");
  IElementType GTE_KEYWORD = new SmartyElementType("GTE_KEYWORD");
  IElementType ADD = new SmartyElementType("ADD");
  IElementType SUB = new SmartyElementType("SUB");
  IElementType MUL = new SmartyElementType("MUL");
  IElementType DIV = new SmartyElementType("DIV");
  IElementType MOD = new SmartyElementType("MOD");
  IElementType L_SHIFT = new SmartyElementType("L_SHIFT");
  IElementType R_SHIFT = new SmartyElementType("R_SHIFT");
  IElementType MOD_KEYWORD = new SmartyElementType("MOD_KEYWORD");
  IElementType NOT = new SmartyElementType("NOT");
  IElementType BIT_NOT = new SmartyElementType("BIT_NOT");
  IElementType NOT_KEYWORD = new SmartyElementType("NOT_KEYWORD");
  IElementType NE_KEYWORD = new SmartyElementType("NE_KEYWORD");
  IElementType AND_AND = new SmartyElementType("AND_AND");
  IElementType OR_OR = new SmartyElementType("OR_OR");
  IElementType OR = new SmartyElementType("OR");
  IElementType XOR = new SmartyElementType("XOR");
  IElementType AND = new SmartyElementType("AND");
  IElementType XOR_KEYWORD = new SmartyElementType("XOR_KEYWORD");
  IElementType OR_KEYWORD = new SmartyElementType("OR_KEYWORD");
  IElementType AND_KEYWORD = new SmartyElementType("AND_KEYWORD");
  IElementType SKIP = new SmartyElementType("SKIP");
  IElementType TO_KEYWORD = new SmartyElementType("TO_KEYWORD");
  IElementType AS_KEYWORD = new SmartyElementType("AS_KEYWORD");
  IElementType SCRIPT_CONTENT = new SmartyElementType("SCRIPT_CONTENT");
  IElementType DOLLAR = new SmartyElementType("DOLLAR");
  IElementType QUESTION = new SmartyElementType("QUESTION");
  IElementType SHARP = new SmartyElementType("SHARP");
  IElementType PREDEFINED_FUNCTION = new SmartyElementType("PREDEFINED_FUNCTION");
  IElementType SECTION_NAME = new SmartyElementType("SECTION_NAME");

  /**
   * ONE_WORD_KEYWORD differs from KEYWORDS. It holds SKIP, which KEYWORDS lacks, and it leaves out
   * EQ_KEYWORD, the IS_* tests, BOOLEAN_VALUE, DOLLAR and SHARP.
   */
  TokenSet ONE_WORD_KEYWORD = TokenSet.create(SECTION_NAME, XOR_KEYWORD, LTE_KEYWORD, NOT_KEYWORD,
    GE_KEYWORD, NEQ_KEYWORD, NE_KEYWORD, GT_KEYWORD, MOD_KEYWORD,
    LE_KEYWORD, OR_KEYWORD, AND_KEYWORD, LT_KEYWORD, GTE_KEYWORD, PREDEFINED_FUNCTION,
    TO_KEYWORD, AS_KEYWORD, SKIP);

  /**
   * Membership here is not limited to words. BOOLEAN_VALUE is also in STATIC_VALUES, and DOLLAR
   * and SHARP are single symbols.
   */
  TokenSet KEYWORDS = TokenSet.create(SECTION_NAME, EQ_KEYWORD, XOR_KEYWORD, LTE_KEYWORD, NOT_KEYWORD,
    GE_KEYWORD, NEQ_KEYWORD, NE_KEYWORD, GT_KEYWORD, MOD_KEYWORD,
    LE_KEYWORD, OR_KEYWORD, AND_KEYWORD, LT_KEYWORD, GTE_KEYWORD, AS_KEYWORD, TO_KEYWORD,
    PREDEFINED_FUNCTION, IS_DIV_BY, IS_NOT_DIV_BY, IS_EVEN, IS_NOT_EVEN,
    IS_EVEN_BY, IS_NOT_EVEN_BY, IS_ODD, IS_NOT_ODD, IS_ODD_BY, IS_NOT_ODD_BY, BOOLEAN_VALUE, DOLLAR, SHARP);

  /**
   * The three quote tokens count as string literals alongside STRING_LITERAL itself.
   */
  TokenSet STRING_LITERALS = TokenSet.create(STRING_LITERAL, DOUBLE_QUOTE, BACK_QUOTE, SINGLE_QUOTE);
  /**
   * OPERATORS holds only symbol tokens plus QUESTION. Keyword forms such as AND_KEYWORD stay out,
   * and so do PLUS_PLUS and MINUS_MINUS.
   */
  TokenSet OPERATORS = TokenSet.create(SILENCE, COLON_COLON, DOT_DOT, DOT, GT, LT, GE, LE, EQ_EQ, ARROW, NE, IDENTICAL,
    NOT_IDENTICAL, EQ, ADD, SUB, MUL, DIV, MOD, NOT, AND_AND, OR_OR, OR, XOR, AND, BIT_NOT, L_SHIFT, R_SHIFT, QUESTION);
  /**
   * The tag delimiters START_TAG_START, END_TAG_START and TAG_END are grouped with brackets and
   * parentheses, so they match as bracketing tokens.
   */
  TokenSet PARENTHS = TokenSet.create(START_TAG_START, END_TAG_START, TAG_END, L_BRACKET, R_BRACKET, L_PAR, R_PAR);
  TokenSet STATIC_VALUES = TokenSet.create(NUMERIC_LITERAL, BOOLEAN_VALUE);
  /**
   * Symbol and keyword forms share this set, so AND_AND and AND_KEYWORD both match.
   */
  TokenSet LOGICAL_OPERATIONS = TokenSet.create(AND_AND, OR_OR, XOR, AND, XOR_KEYWORD, OR_KEYWORD, AND_KEYWORD);
  /**
   * Covers comparisons in symbol and keyword form plus all ten IS_* divisibility and parity tests.
   */
  TokenSet RELATIONAL_OPERATIONS = TokenSet.create(GT, LT, GE, LE, EQ_EQ, NE, IDENTICAL, NOT_IDENTICAL,
    IS_DIV_BY, IS_NOT_DIV_BY, IS_EVEN, IS_NOT_EVEN, IS_EVEN_BY, IS_NOT_EVEN_BY,
    IS_ODD, IS_NOT_ODD, IS_ODD_BY, IS_NOT_ODD_BY,
    EQ_KEYWORD, LTE_KEYWORD, GE_KEYWORD, NEQ_KEYWORD, NE_KEYWORD, GT_KEYWORD,
    LE_KEYWORD, LT_KEYWORD, GTE_KEYWORD);
  /**
   * L_SHIFT and R_SHIFT are grouped with ADD and SUB, so they share the additive level in any code
   * that dispatches on these sets.
   */
  TokenSet ADDITIVE_OPERATIONS = TokenSet.create(ADD, SUB, L_SHIFT, R_SHIFT);
  /**
   * MOD_KEYWORD sits with MUL, DIV and MOD, so the word and symbol forms of modulo match the same
   * set.
   */
  TokenSet MULTIPLICATIVE_OPERATIONS = TokenSet.create(MUL, DIV, MOD, MOD_KEYWORD);
  /**
   * SUB is unary as well as additive. NE_KEYWORD is here, in PREFIX_OPERATIONS and in
   * RELATIONAL_OPERATIONS, so one set alone cannot tell which role such a token plays.
   */
  TokenSet UNARY_OPERATIONS = TokenSet.create(NOT, BIT_NOT, NOT_KEYWORD, NE_KEYWORD, SUB);
  /**
   * Unlike UNARY_OPERATIONS, this set omits SUB and adds PLUS_PLUS and MINUS_MINUS.
   */
  TokenSet PREFIX_OPERATIONS = TokenSet.create(NOT, BIT_NOT, NOT_KEYWORD, NE_KEYWORD, PLUS_PLUS, MINUS_MINUS);
  /**
   * PLUS_PLUS and MINUS_MINUS are both prefix and postfix. IS_EVEN, IS_NOT_EVEN, IS_ODD and
   * IS_NOT_ODD are postfix here, while their _BY forms are not in this set.
   */
  TokenSet POSTFIX_OPERATIONS = TokenSet.create(IS_EVEN, IS_NOT_EVEN, IS_ODD, IS_NOT_ODD, PLUS_PLUS, MINUS_MINUS);
}
