package com.jetbrains.php.lang.documentation.phpdoc.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/*
 * The PHPDoc lexer: one doc comment, from its opening to its end. Free text is DOC_TEXT, a word of it alone
 * a DOC_IDENTIFIER (a bare name in a doc comment reads as in a tag value); a tag name
 * and what follows it on its line (types, variables, strings, brackets) are read as separate
 * tokens. Inside brackets a type goes on over the next lines, after their leading asterisks.
 * An @method tag, to its line's end, is the lazy special tag (pieces that PhpDocLexer merges into one).
 */
%%

%class _PhpDocLexer
%public
%implements FlexLexer
%unicode
%function advance
%type IElementType

%{
  /** How deep the tag value is inside brackets, parentheses, braces or angle brackets. */
  private int myDepth;

  public _PhpDocLexer() {
    this((java.io.Reader)null);
  }

  private void onReset(int initialState) {
    myDepth = 0;
  }

  private IElementType open(IElementType type) {
    myDepth++;
    return type;
  }

  private IElementType close(IElementType type) {
    if (myDepth > 0) myDepth--;
    return type;
  }

  /** A line end in a tag value ends the value's line, unless a bracket is still open. */
  private IElementType lineEnd() {
    yybegin(myDepth == 0 ? ST_LINE_START : ST_TAG_LINE_START);
    return PhpDocTokenTypes.DOC_WHITESPACE;
  }
%}

WHITE_SPACE_CHAR = [ \t\f]
NEWLINE = \r\n|\n|\r
LINE_WS = {WHITE_SPACE_CHAR}*{NEWLINE}({WHITE_SPACE_CHAR}|{NEWLINE})*
IDENTIFIER = [a-zA-Z_\x7f-\uffff][a-zA-Z0-9_\x7f-\uffff-]*
TAG_NAME = "@"[a-zA-Z_\x7f-\uffff][a-zA-Z0-9_\x7f-\uffff:\\-]*
URL = ("http"s?|"ftp")"://"[^ \t\f\r\n<>\"']+
MAIL = [a-zA-Z0-9._%+-]+"@"[a-zA-Z0-9-]+("."[a-zA-Z0-9-]+)+
HTML_TAG = "<""/"?[a-zA-Z][a-zA-Z0-9]*([^<>\r\n])*">"
TEXT_CHAR = [^ \t\f\r\n*@{}<]

%state ST_COMMENT
%state ST_LINE_START
%state ST_TAG
%state ST_TAG_LINE_START
%state ST_SPECIAL_TAG

%%

<YYINITIAL> {
  "/**" { yybegin(ST_COMMENT); return PhpDocTokenTypes.DOC_COMMENT_START; }
  [^] { yybegin(ST_COMMENT); yypushback(1); }
}

<ST_COMMENT, ST_LINE_START, ST_TAG, ST_TAG_LINE_START, ST_SPECIAL_TAG> "*/" { yybegin(ST_COMMENT); return PhpDocTokenTypes.DOC_COMMENT_END; }

<ST_LINE_START> {
  {WHITE_SPACE_CHAR}+ { return PhpDocTokenTypes.DOC_WHITESPACE; }
  "*" { yybegin(ST_COMMENT); return PhpDocTokenTypes.DOC_LEADING_ASTERISK; }
  [^] { yypushback(1); yybegin(ST_COMMENT); }
}

<ST_TAG_LINE_START> {
  {WHITE_SPACE_CHAR}+ { return PhpDocTokenTypes.DOC_WHITESPACE; }
  "*" { yybegin(ST_TAG); return PhpDocTokenTypes.DOC_LEADING_ASTERISK; }
  [^] { yypushback(1); yybegin(ST_TAG); }
}

<ST_COMMENT> {
  {LINE_WS} { yybegin(ST_LINE_START); return PhpDocTokenTypes.DOC_WHITESPACE; }
  {WHITE_SPACE_CHAR}+ { return PhpDocTokenTypes.DOC_WHITESPACE; }
  "@method" { yybegin(ST_SPECIAL_TAG); return PhpDocStubElementTypes.phpDocSpecialTag; }
  {TAG_NAME} { myDepth = 0; yybegin(ST_TAG); return PhpDocTokenTypes.DOC_TAG_NAME; }
  "{"/"@" { return PhpDocTokenTypes.DOC_LBRACE; }
  "}" { return PhpDocTokenTypes.DOC_RBRACE; }
  {URL} { return PhpDocTokenTypes.DOC_URL; }
  {MAIL} { return PhpDocTokenTypes.DOC_MAIL; }
  {HTML_TAG} { return PhpDocTokenTypes.DOC_HTML_TAG; }
  {IDENTIFIER} { return PhpDocTokenTypes.DOC_IDENTIFIER; }
  {TEXT_CHAR}+ | [^] { return PhpDocTokenTypes.DOC_TEXT; }
}

<ST_TAG> {
  {LINE_WS} { return lineEnd(); }
  {WHITE_SPACE_CHAR}+ { return PhpDocTokenTypes.DOC_WHITESPACE; }
  {TAG_NAME} { return PhpDocTokenTypes.DOC_TAG_NAME; }
  "static" { return PhpDocTokenTypes.DOC_STATIC; }
  {IDENTIFIER} { return PhpDocTokenTypes.DOC_IDENTIFIER; }
  "$"{IDENTIFIER} { return PhpDocTokenTypes.DOC_VARIABLE; }
  "\\" { return PhpDocTokenTypes.DOC_NAMESPACE; }
  "|" { return PhpDocTokenTypes.DOC_PIPE; }
  "&" { return PhpDocTokenTypes.DOC_AMPERSAND; }
  "?" { return PhpDocTokenTypes.DOC_QUESTION_MARK; }
  "," { return PhpDocTokenTypes.DOC_COMMA; }
  "." { return PhpDocTokenTypes.DOC_DOT; }
  "#" { return PhpDocTokenTypes.DOC_HASH; }
  "->" { return PhpDocTokenTypes.DOC_ARROW; }
  "(" { return open(PhpDocTokenTypes.DOC_LPAREN); }
  ")" { return close(PhpDocTokenTypes.DOC_RPAREN); }
  "{" { return open(PhpDocTokenTypes.DOC_LBRACE); }
  "}" {
    if (myDepth == 0) {
      yybegin(ST_COMMENT);
      return PhpDocTokenTypes.DOC_RBRACE;
    }
    return close(PhpDocTokenTypes.DOC_RBRACE);
  }
  "[" { return open(PhpDocTokenTypes.DOC_LBRACKET); }
  "]" { return close(PhpDocTokenTypes.DOC_RBRACKET); }
  "<" { return open(PhpDocTokenTypes.DOC_LAB); }
  ">" { return close(PhpDocTokenTypes.DOC_RAB); }
  "'"[^'\r\n]*"'" | "\""[^\"\r\n]*"\"" { return PhpDocTokenTypes.DOC_STRING; }
  "//"[^\r\n]* { return myDepth > 0 ? PhpTokenTypes.ARRAY_SHAPE_LINE_COMMENT : PhpDocTokenTypes.DOC_TEXT; }
  {URL} { return PhpDocTokenTypes.DOC_URL; }
  {MAIL} { return PhpDocTokenTypes.DOC_MAIL; }
  "..." | "::" | "=>" { return PhpDocTokenTypes.DOC_TEXT; }
  [^] { return PhpDocTokenTypes.DOC_TEXT; }
}

<ST_SPECIAL_TAG> {
  {LINE_WS} { yybegin(ST_LINE_START); return PhpDocTokenTypes.DOC_WHITESPACE; }
  [^\r\n*]+ | "*" { return PhpDocStubElementTypes.phpDocSpecialTag; }
}
