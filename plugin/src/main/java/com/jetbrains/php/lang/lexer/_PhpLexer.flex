package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.managers.DqStringManager;
import com.jetbrains.php.lang.lexer.managers.HeredocManager;
import com.jetbrains.php.lang.lexer.managers.NowDocManager;
import com.jetbrains.php.lang.lexer.managers.StatesManager;

/*
 * The PHP lexer: HTML text with PHP code between opening and closing tags, strings with
 * interpolation, heredoc and nowdoc. Strings, heredoc and nowdoc bodies are read by the managers
 * in package managers; the states manager keeps the stack of states that braces and quotes nest.
 *
 * The lexical states are numbered by JFlex in steps of two, in the order declared below; the
 * managers and the highlighting lexer name some of them by number (12 heredoc body, 14 nowdoc
 * body, 16 heredoc line start, 18 nowdoc line start), so the order must stay.
 *
 * In highlighting mode (hMode) the predefined constants and the magic constants are given as
 * PREDEFINED_IDENTIFIER instead of IDENTIFIER.
 */
%%

%class _PhpLexer
%public
%implements FlexLexer
%unicode
%ignorecase
%function advance
%type IElementType

%{
  public StatesManager sManager;
  private DqStringManager dqManager;
  private HeredocManager hdManager;
  private NowDocManager ndManager;

  private boolean myHighlightingMode;
  private boolean myAspTags;
  private boolean myShortTags;
  private boolean myEchoTags;

  public _PhpLexer(boolean hMode, int startState, boolean aspTags, boolean shortTags, boolean echoTags) {
    this((java.io.Reader)null);
    myHighlightingMode = hMode;
    myAspTags = aspTags;
    myShortTags = shortTags;
    myEchoTags = echoTags;
    sManager = new StatesManager(this);
    dqManager = new DqStringManager(this);
    hdManager = new HeredocManager(this);
    ndManager = new NowDocManager(this, sManager);
    yybegin(startState);
  }

  public _PhpLexer(boolean hMode, int startState, boolean shortTags, boolean echoTags) {
    this(hMode, startState, false, shortTags, echoTags);
  }

  public _PhpLexer(boolean hMode, boolean aspTags, boolean shortTags, boolean echoTags) {
    this(hMode, YYINITIAL, aspTags, shortTags, echoTags);
  }

  public _PhpLexer(boolean hMode, boolean shortTags, boolean echoTags) {
    this(hMode, YYINITIAL, false, shortTags, echoTags);
  }

  public HeredocManager getHdManager() {
    return hdManager;
  }

  public NowDocManager getNdManager() {
    return ndManager;
  }

  /** Starts the stack of states over; a restart inside a string or a heredoc returns to PHP code at its end. */
  private void onReset(int initialState) {
    sManager.reset();
    if (initialState != YYINITIAL && initialState != ST_IN_SCRIPTING) {
      sManager.toState(ST_IN_SCRIPTING);
    }
    sManager.toState(initialState);
    dqManager.reset();
    hdManager.reset();
    ndManager.reset();
  }

  private void toPreviousState() {
    if (sManager.getStackSize() >= 2) {
      sManager.toPreviousState();
    }
    else {
      yybegin(ST_IN_SCRIPTING);
    }
  }

  /** Leaves the state without taking anything: what was matched is read again in the state below. */
  private void leaveState() {
    yypushback(yylength());
    toPreviousState();
  }

  /** Moves from the lexical state that PHP code entered or left to a new bottom of the stack. */
  private void restartStack(int state) {
    sManager.reset();
    sManager.toState(state);
  }

  private boolean startsWithIgnoreCase(int pos, String s) {
    if (pos + s.length() > zzEndRead) return false;
    for (int i = 0; i < s.length(); i++) {
      if (java.lang.Character.toLowerCase(zzBuffer.charAt(pos + i)) != s.charAt(i)) return false;
    }
    return true;
  }

  /** Whether an opening tag, as the tag options allow it, starts at the position. */
  private boolean isOpeningTagAt(int pos) {
    if (zzBuffer.charAt(pos) != '<' || pos + 1 >= zzEndRead) return false;
    char next = zzBuffer.charAt(pos + 1);
    if (next == '?') {
      return myShortTags || startsWithIgnoreCase(pos, "<?php") || myEchoTags && startsWithIgnoreCase(pos, "<?=");
    }
    return next == '%' && myAspTags;
  }

  /** Takes the HTML text up to the next opening tag, or to the end. */
  private IElementType html() {
    int pos = zzStartRead + 1;
    while (pos < zzEndRead && !isOpeningTagAt(pos)) pos++;
    zzMarkedPos = pos;
    return PhpTokenTypes.HTML;
  }

  /** Takes a line comment up to the end of its line or a closing tag, whichever comes first. */
  private IElementType lineComment() {
    int pos = zzMarkedPos;
    while (pos < zzEndRead) {
      char c = zzBuffer.charAt(pos);
      if (c == '\n' || c == '\r') break;
      if (c == '?' && pos + 1 < zzEndRead && zzBuffer.charAt(pos + 1) == '>') break;
      if (myAspTags && c == '%' && pos + 1 < zzEndRead && zzBuffer.charAt(pos + 1) == '>') break;
      pos++;
    }
    zzMarkedPos = pos;
    return PhpTokenTypes.LINE_COMMENT;
  }

  /** Takes a block comment up to its end or the end of the text; one that opens with two asterisks is a doc comment. */
  private IElementType blockComment() {
    int start = zzStartRead;
    boolean doc = start + 3 < zzEndRead && zzBuffer.charAt(start + 2) == '*' && zzBuffer.charAt(start + 3) != '/';
    int pos = start + 2;
    while (pos + 1 < zzEndRead && !(zzBuffer.charAt(pos) == '*' && zzBuffer.charAt(pos + 1) == '/')) pos++;
    zzMarkedPos = pos + 1 < zzEndRead ? pos + 2 : zzEndRead;
    return doc ? PhpDocStubElementTypes.DOC_COMMENT : PhpTokenTypes.C_STYLE_COMMENT;
  }

  private IElementType predefined() {
    return myHighlightingMode ? PhpTokenTypes.PREDEFINED_IDENTIFIER : PhpTokenTypes.IDENTIFIER;
  }

  /** A variable inside a string: an arrow (or ?->) and a name after it, or an index, are read in their own states. */
  private IElementType variableInString() {
    pinHeredocBody();
    int pos = zzMarkedPos;
    if (pos < zzEndRead && zzBuffer.charAt(pos) == '[') {
      sManager.toState(ST_VAR_OFFSET);
    }
    else if (pos + 2 < zzEndRead && zzBuffer.charAt(pos) == '-' && zzBuffer.charAt(pos + 1) == '>' && isLabelStart(zzBuffer.charAt(pos + 2)) ||
             pos + 3 < zzEndRead && zzBuffer.charAt(pos) == '?' && zzBuffer.charAt(pos + 1) == '-' && zzBuffer.charAt(pos + 2) == '>' &&
             isLabelStart(zzBuffer.charAt(pos + 3))) {
      sManager.toState(ST_LOOKING_FOR_PROPERTY);
    }
    return PhpTokenTypes.VARIABLE;
  }

  /**
   * Inside a heredoc body the stack still holds the line start state that the heredoc began with;
   * before a nested state is entered, the body state takes its place, so the nested state returns
   * to the body.
   */
  private void pinHeredocBody() {
    if (yystate() == ST_HEREDOC) {
      sManager.toPreviousState();
      sManager.toState(ST_HEREDOC);
    }
  }

  private static boolean isLabelStart(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c >= 0x7f;
  }
%}

WHITESPACE = [ \t\r\n]+
TABS_AND_SPACES = [ \t]*
NEWLINE = \r\n|\n|\r
LABEL = [a-zA-Z_\x7f-\uffff][a-zA-Z0-9_\x7f-\uffff]*
NOT_LABEL_CHAR = [^a-zA-Z0-9_\x7f-\uffff]

LNUM = [0-9]+(_[0-9]+)*
DNUM = ({LNUM}?"."{LNUM})|({LNUM}"."{LNUM}?)
EXPONENT_DNUM = ({LNUM}|{DNUM})[eE][+-]?{LNUM}
HNUM = "0x"[0-9a-fA-F]+(_[0-9a-fA-F]+)*
BNUM = "0b"[01]+(_[01]+)*
ONUM = "0"[0-7]+(_[0-7]+)*|"0o"[0-7]+(_[0-7]+)*

HEREDOC_PREFIX = "b"?"<<<"{TABS_AND_SPACES}
CAST_START = "("{TABS_AND_SPACES}
CAST_END = {TABS_AND_SPACES}")"

%state ST_IN_SCRIPTING
%state ST_DOUBLE_QUOTES
%state ST_SINGLE_QUOTES
%state ST_BACKQUOTE
%state ST_LOOKING_FOR_PROPERTY
%state ST_HEREDOC
%state ST_NOWDOC
%state ST_START_HEREDOC
%state ST_START_NOWDOC
%state ST_VAR_OFFSET
%state ST_LOOKING_FOR_VARNAME
%state ST_HALTED

%%

<YYINITIAL> {
  "<?php" { restartStack(ST_IN_SCRIPTING); return PhpTokenTypes.PHP_OPENING_TAG; }
  "<?=" {
    if (!myEchoTags) return html();
    restartStack(ST_IN_SCRIPTING);
    return PhpTokenTypes.PHP_ECHO_OPENING_TAG;
  }
  "<?" {
    if (!myShortTags) return html();
    restartStack(ST_IN_SCRIPTING);
    return PhpTokenTypes.PHP_OPENING_TAG;
  }
  "<%=" {
    if (!myAspTags) return html();
    restartStack(ST_IN_SCRIPTING);
    return PhpTokenTypes.PHP_ECHO_OPENING_TAG;
  }
  "<%" {
    if (!myAspTags) return html();
    restartStack(ST_IN_SCRIPTING);
    return PhpTokenTypes.PHP_OPENING_TAG;
  }
  [^] { return html(); }
}

<ST_IN_SCRIPTING> {
  "?>"{NEWLINE}? { restartStack(YYINITIAL); return PhpTokenTypes.PHP_CLOSING_TAG; }
  "%>"{NEWLINE}? {
    if (!myAspTags) { yypushback(yylength() - 1); return PhpTokenTypes.opREM; }
    restartStack(YYINITIAL);
    return PhpTokenTypes.PHP_CLOSING_TAG;
  }

  {WHITESPACE} { return PhpTokenTypes.WHITE_SPACE; }
  "__halt_compiler();" { restartStack(ST_HALTED); return PhpTokenTypes.PHP_CLOSING_TAG; }
  "#[" { return PhpTokenTypes.ATTRIBUTE_START; }
  "#" | "//" { return lineComment(); }
  "/*" { return blockComment(); }

  {CAST_START}("int"|"integer"){CAST_END} { return PhpTokenTypes.opINTEGER_CAST; }
  {CAST_START}("bool"|"boolean"){CAST_END} { return PhpTokenTypes.opBOOLEAN_CAST; }
  {CAST_START}("float"|"double"|"real"){CAST_END} { return PhpTokenTypes.opFLOAT_CAST; }
  {CAST_START}("string"|"binary"){CAST_END} { return PhpTokenTypes.opSTRING_CAST; }
  {CAST_START}"array"{CAST_END} { return PhpTokenTypes.opARRAY_CAST; }
  {CAST_START}"object"{CAST_END} { return PhpTokenTypes.opOBJECT_CAST; }
  {CAST_START}"unset"{CAST_END} { return PhpTokenTypes.opUNSET_CAST; }
  {CAST_START}"void"{CAST_END} { return PhpTokenTypes.opVOID_CAST; }

  "abstract" { return PhpTokenTypes.kwABSTRACT; }
  "array" { return PhpTokenTypes.kwARRAY; }
  "as" { return PhpTokenTypes.kwAS; }
  "break" { return PhpTokenTypes.kwBREAK; }
  "callable" { return PhpTokenTypes.kwCALLABLE; }
  "case" { return PhpTokenTypes.kwCASE; }
  "catch" { return PhpTokenTypes.kwCATCH; }
  "class" { return PhpTokenTypes.kwCLASS; }
  "clone" { return PhpTokenTypes.kwCLONE; }
  "const" { return PhpTokenTypes.kwCONST; }
  "continue" { return PhpTokenTypes.kwCONTINUE; }
  "declare" { return PhpTokenTypes.kwDECLARE; }
  "default" { return PhpTokenTypes.kwDEFAULT; }
  "die" { return PhpTokenTypes.kwDIE; }
  "do" { return PhpTokenTypes.kwDO; }
  "echo" { return PhpTokenTypes.kwECHO; }
  "else" { return PhpTokenTypes.kwELSE; }
  "elseif" { return PhpTokenTypes.kwELSEIF; }
  "enddeclare" { return PhpTokenTypes.kwENDDECLARE; }
  "endfor" { return PhpTokenTypes.kwENDFOR; }
  "endforeach" { return PhpTokenTypes.kwENDFOREACH; }
  "endif" { return PhpTokenTypes.kwENDIF; }
  "endswitch" { return PhpTokenTypes.kwENDSWITCH; }
  "endwhile" { return PhpTokenTypes.kwENDWHILE; }
  "enum"/{WHITESPACE}{LABEL} { return PhpTokenTypes.kwENUM; }
  "exit" { return PhpTokenTypes.kwEXIT; }
  "extends" { return PhpTokenTypes.kwEXTENDS; }
  "final" { return PhpTokenTypes.kwFINAL; }
  "finally" { return PhpTokenTypes.kwFINALLY; }
  "fn" { return PhpTokenTypes.kwFN; }
  "for" { return PhpTokenTypes.kwFOR; }
  "foreach" { return PhpTokenTypes.kwFOREACH; }
  "function" { return PhpTokenTypes.kwFUNCTION; }
  "global" { return PhpTokenTypes.kwGLOBAL; }
  "goto" { return PhpTokenTypes.kwGOTO; }
  "if" { return PhpTokenTypes.kwIF; }
  "implements" { return PhpTokenTypes.kwIMPLEMENTS; }
  "include" { return PhpTokenTypes.kwINCLUDE; }
  "include_once" { return PhpTokenTypes.kwINCLUDE_ONCE; }
  "instanceof" { return PhpTokenTypes.kwINSTANCEOF; }
  "insteadof" { return PhpTokenTypes.kwINSTEADOF; }
  "interface" { return PhpTokenTypes.kwINTERFACE; }
  "list" { return PhpTokenTypes.kwLIST; }
  "namespace" { return PhpTokenTypes.kwNAMESPACE; }
  "new" { return PhpTokenTypes.kwNEW; }
  "print" { return PhpTokenTypes.kwPRINT; }
  "private" { return PhpTokenTypes.kwPRIVATE; }
  "protected" { return PhpTokenTypes.kwPROTECTED; }
  "public" { return PhpTokenTypes.kwPUBLIC; }
  "require" { return PhpTokenTypes.kwREQUIRE; }
  "require_once" { return PhpTokenTypes.kwREQUIRE_ONCE; }
  "return" { return PhpTokenTypes.kwRETURN; }
  "static" { return PhpTokenTypes.kwSTATIC; }
  "switch" { return PhpTokenTypes.kwSWITCH; }
  "throw" { return PhpTokenTypes.kwTHROW; }
  "trait" { return PhpTokenTypes.kwTRAIT; }
  "try" { return PhpTokenTypes.kwTRY; }
  "unset" { return PhpTokenTypes.kwUNSET; }
  "use" { return PhpTokenTypes.kwUSE; }
  "var" { return PhpTokenTypes.kwVAR; }
  "while" { return PhpTokenTypes.kwWHILE; }
  "yield" { return PhpTokenTypes.kwYIELD; }
  "and" { return PhpTokenTypes.opLIT_AND; }
  "or" { return PhpTokenTypes.opLIT_OR; }
  "xor" { return PhpTokenTypes.opLIT_XOR; }

  "true" | "false" | "null" | "__class__" | "__dir__" | "__file__" | "__function__" | "__line__" | "__method__"
    | "__namespace__" | "__trait__" | "__compiler_halt_offset__" { return predefined(); }

  {LABEL} { return PhpTokenTypes.IDENTIFIER; }
  "$"{LABEL} { return PhpTokenTypes.VARIABLE; }
  "$" { return PhpTokenTypes.DOLLAR; }

  {ONUM} { return PhpTokenTypes.OCTAL_INTEGER; }
  {LNUM} | {HNUM} | {BNUM} { return PhpTokenTypes.INTEGER_LITERAL; }
  {DNUM} | {EXPONENT_DNUM} { return PhpTokenTypes.FLOAT_LITERAL; }

  "'" { sManager.toState(ST_SINGLE_QUOTES); return PhpTokenTypes.chLSINGLE_QUOTE; }
  "b'" { sManager.toState(ST_SINGLE_QUOTES); return PhpTokenTypes.chLSINGLE_QUOTE; }
  "\"" | "b\"" { sManager.toState(ST_DOUBLE_QUOTES); return PhpTokenTypes.chLDOUBLE_QUOTE; }
  "`" { sManager.toState(ST_BACKQUOTE); return PhpTokenTypes.chLBACKTRICK; }
  {HEREDOC_PREFIX}("'"{LABEL}"'"){NEWLINE} { ndManager.start(); return PhpTokenTypes.HEREDOC_START; }
  {HEREDOC_PREFIX}({LABEL}|"\""{LABEL}"\""){NEWLINE} { hdManager.start(); return PhpTokenTypes.HEREDOC_START; }

  "{" { sManager.toState(ST_IN_SCRIPTING); return PhpTokenTypes.chLBRACE; }
  "}" { toPreviousState(); return PhpTokenTypes.chRBRACE; }
  "(" { return PhpTokenTypes.chLPAREN; }
  ")" { return PhpTokenTypes.chRPAREN; }
  "[" { return PhpTokenTypes.chLBRACKET; }
  "]" { return PhpTokenTypes.chRBRACKET; }

  "->" { sManager.toState(ST_LOOKING_FOR_PROPERTY); return PhpTokenTypes.ARROW; }
  "::" { return PhpTokenTypes.SCOPE_RESOLUTION; }
  "\\" { return PhpTokenTypes.NAMESPACE_RESOLUTION; }
  "..." { return PhpTokenTypes.opVARIADIC; }
  "=>" { return PhpTokenTypes.opHASH_ARRAY; }

  "=" { return PhpTokenTypes.opASGN; }
  "+=" { return PhpTokenTypes.opPLUS_ASGN; }
  "-=" { return PhpTokenTypes.opMINUS_ASGN; }
  "*=" { return PhpTokenTypes.opMUL_ASGN; }
  "/=" { return PhpTokenTypes.opDIV_ASGN; }
  "%=" { return PhpTokenTypes.opREM_ASGN; }
  "**=" { return PhpTokenTypes.opEXP_ASGN; }
  ".=" { return PhpTokenTypes.opCONCAT_ASGN; }
  "&=" { return PhpTokenTypes.opBIT_AND_ASGN; }
  "|=" { return PhpTokenTypes.opBIT_OR_ASGN; }
  "^=" { return PhpTokenTypes.opBIT_XOR_ASGN; }
  "<<=" { return PhpTokenTypes.opSHIFT_LEFT_ASGN; }
  ">>=" { return PhpTokenTypes.opSHIFT_RIGHT_ASGN; }
  "??=" { return PhpTokenTypes.opCOALESCE_ASGN; }

  "+" { return PhpTokenTypes.opPLUS; }
  "-" { return PhpTokenTypes.opMINUS; }
  "*" { return PhpTokenTypes.opMUL; }
  "/" { return PhpTokenTypes.opDIV; }
  "%" { return PhpTokenTypes.opREM; }
  "**" { return PhpTokenTypes.opEXP; }
  "." { return PhpTokenTypes.opCONCAT; }
  "++" { return PhpTokenTypes.opINCREMENT; }
  "--" { return PhpTokenTypes.opDECREMENT; }
  "&" { return PhpTokenTypes.opBIT_AND; }
  "|" { return PhpTokenTypes.opBIT_OR; }
  "^" { return PhpTokenTypes.opBIT_XOR; }
  "~" { return PhpTokenTypes.opBIT_NOT; }
  "<<" { return PhpTokenTypes.opSHIFT_LEFT; }
  ">>" { return PhpTokenTypes.opSHIFT_RIGHT; }
  "&&" { return PhpTokenTypes.opAND; }
  "||" { return PhpTokenTypes.opOR; }
  "!" { return PhpTokenTypes.opNOT; }
  "==" { return PhpTokenTypes.opEQUAL; }
  "!=" | "<>" { return PhpTokenTypes.opNOT_EQUAL; }
  "===" { return PhpTokenTypes.opIDENTICAL; }
  "!==" { return PhpTokenTypes.opNOT_IDENTICAL; }
  "<" { return PhpTokenTypes.opLESS; }
  ">" { return PhpTokenTypes.opGREATER; }
  "<=" { return PhpTokenTypes.opLESS_OR_EQUAL; }
  ">=" { return PhpTokenTypes.opGREATER_OR_EQUAL; }
  "<=>" { return PhpTokenTypes.opSPACESHIP; }
  "?" { return PhpTokenTypes.opQUEST; }
  ":" { return PhpTokenTypes.opCOLON; }
  "??" { return PhpTokenTypes.opCOALESCE; }
  ";" { return PhpTokenTypes.opSEMICOLON; }
  "," { return PhpTokenTypes.opCOMMA; }
  "@" { return PhpTokenTypes.opSILENCE; }

  [^] { return PhpTokenTypes.UNKNOWN_SYMBOL; }
}

<ST_LOOKING_FOR_PROPERTY> {
  {WHITESPACE} { return PhpTokenTypes.WHITE_SPACE; }
  "->" { return PhpTokenTypes.ARROW; }
  "?"/"->" { return PhpTokenTypes.opQUEST; }
  {LABEL} { toPreviousState(); return PhpTokenTypes.IDENTIFIER; }
  [^] { leaveState(); }
}

<ST_SINGLE_QUOTES> {
  ([^'\\]|\\[^])+ | \\ { return PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE; }
  "'" { toPreviousState(); return PhpTokenTypes.chRSINGLE_QUOTE; }
}

<ST_DOUBLE_QUOTES, ST_BACKQUOTE, ST_HEREDOC> {
  "$"{LABEL} { return variableInString(); }
  "${" { pinHeredocBody(); sManager.toState(ST_LOOKING_FOR_VARNAME); return PhpTokenTypes.DOLLAR_LBRACE; }
  "{$" { yypushback(1); pinHeredocBody(); sManager.toState(ST_IN_SCRIPTING); return PhpTokenTypes.chLBRACE; }
}

<ST_DOUBLE_QUOTES> [^] { return dqManager.tryStringBody(this, '"', PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.chRDOUBLE_QUOTE); }
<ST_BACKQUOTE> [^] { return dqManager.tryStringBody(this, '`', PhpTokenTypes.EXEC_COMMAND, PhpTokenTypes.chRBACKTRICK); }

<ST_START_HEREDOC> {
  {LABEL} { return HeredocManager.tryHeredocStart(this); }
  [^] { yypushback(1); yybegin(ST_HEREDOC); }
}
<ST_HEREDOC> [^] { return HeredocManager.tryHeredocBody(this); }

<ST_START_NOWDOC> {
  {LABEL}";"?{NOT_LABEL_CHAR} { return NowDocManager.tryHeredocStart(this); }
  [^] { yypushback(1); yybegin(ST_NOWDOC); }
}
<ST_NOWDOC> [^] { return NowDocManager.tryHeredocBody(this); }

<ST_VAR_OFFSET> {
  "[" { return PhpTokenTypes.chLBRACKET; }
  "]" { toPreviousState(); return PhpTokenTypes.chRBRACKET; }
  "-" { return PhpTokenTypes.opMINUS; }
  {LNUM} | {HNUM} | {BNUM} { return PhpTokenTypes.INTEGER_LITERAL; }
  "$"{LABEL} { return PhpTokenTypes.VARIABLE; }
  {LABEL} { return PhpTokenTypes.IDENTIFIER; }
  [^] { leaveState(); }
}

<ST_LOOKING_FOR_VARNAME> {
  {LABEL}/[\[}] { toPreviousState(); sManager.toState(ST_IN_SCRIPTING); return PhpTokenTypes.VARIABLE_NAME; }
  [^] { yypushback(1); toPreviousState(); sManager.toState(ST_IN_SCRIPTING); }
}

/* After __halt_compiler(); the rest of the text is data, one token. */
<ST_HALTED> [^]+ { return PhpTokenTypes.HTML; }
