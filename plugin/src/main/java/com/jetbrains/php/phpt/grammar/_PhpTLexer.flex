package com.jetbrains.php.phpt.grammar;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.phpt.psi.PhpTTypes;

/*
 * The lexer of PHP test files: a line that is only a section marker such as --FILE-- is that
 * section's token, any other line is one STRING token, and line ends are white space.
 */
%%

%class _PhpTLexer
%public
%implements FlexLexer
%unicode
%ignorecase
%function advance
%type IElementType

%{
  public _PhpTLexer() {
    this((java.io.Reader)null);
  }

  private void onReset(int initialState) {
  }
%}

NEWLINE = \r\n|\n|\r

%%

<YYINITIAL> {
  "--ARGS--" { return PhpTTypes.ARGS; }
  "--CAPTURE_STDIO--" { return PhpTTypes.CAPTURE_STDIO; }
  "--CGI--" { return PhpTTypes.CGI; }
  "--CLEAN--" { return PhpTTypes.CLEAN; }
  "--CONFLICTS--" { return PhpTTypes.CONFLICTS; }
  "--COOKIE--" { return PhpTTypes.COOKIE; }
  "--CREDITS--" { return PhpTTypes.CREDITS; }
  "--DEFLATE_POST--" { return PhpTTypes.DEFLATE_POST; }
  "--DESCRIPTION--" { return PhpTTypes.DESCRIPTION; }
  "--ENV--" { return PhpTTypes.ENV; }
  "--EXPECT--" { return PhpTTypes.EXPECT; }
  "--EXPECTF--" { return PhpTTypes.EXPECTF; }
  "--EXPECTF_EXTERNAL--" { return PhpTTypes.EXPECTF_EXTERNAL; }
  "--EXPECTHEADERS--" { return PhpTTypes.EXPECTHEADERS; }
  "--EXPECTREGEX--" { return PhpTTypes.EXPECTREGEX; }
  "--EXPECTREGEX_EXTERNAL--" { return PhpTTypes.EXPECTREGEX_EXTERNAL; }
  "--EXPECT_EXTERNAL--" { return PhpTTypes.EXPECT_EXTERNAL; }
  "--EXTENSIONS--" { return PhpTTypes.EXTENSIONS; }
  "--FILE--" { return PhpTTypes.FILE; }
  "--FILEEOF--" { return PhpTTypes.FILEEOF; }
  "--FILE_EXTERNAL--" { return PhpTTypes.FILE_EXTERNAL; }
  "--GET--" { return PhpTTypes.GET; }
  "--GZIP_POST--" { return PhpTTypes.GZIP_POST; }
  "--INI--" { return PhpTTypes.INI; }
  "--PHPDBG--" { return PhpTTypes.PHPDBG; }
  "--POST--" { return PhpTTypes.POST; }
  "--POST_RAW--" { return PhpTTypes.POSTRAW; }
  "--PUT--" { return PhpTTypes.PUT; }
  "--REDIRECTTEST--" { return PhpTTypes.REDIRECTTEST; }
  "--SKIPIF--" { return PhpTTypes.SKIPIF; }
  "--STDIN--" { return PhpTTypes.STDIN; }
  "--TEST--" { return PhpTTypes.TEST; }
  "--XFAIL--" { return PhpTTypes.XFAIL; }
  {NEWLINE}+ { return TokenType.WHITE_SPACE; }
  [^\r\n]+ { return PhpTTypes.STRING; }
}
