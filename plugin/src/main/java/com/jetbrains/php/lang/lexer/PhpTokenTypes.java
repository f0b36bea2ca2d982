/*
 * Declares PHP token types as IElementType constants of PhpLanguage, then groups them into
 * TokenSet constants that other code tests membership against. Each constant is one object created
 * here, and code such as the concatenation check compares against it with ==. An alias such as
 * kwABSTACT or COMMENTS refers to the same object as the constant it names. Sets are built with
 * TokenSet.create and TokenSet.orSet from constants and sets declared above them, so a token
 * reaches a broad set like tsOPERATORS only through the narrower sets it is listed in.
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;

/**
 * Token types of PHP as {@link _PhpLexer} gives them, and the sets of them that the parser, the
 * highlighter and the inspections test against. The PHPDoc token types come in through
 * {@link PhpDocTokenTypes}; the comment itself is one token of the doc comment element type.
 * Each debug name is the text the token stands for, where it has one.
 */
public interface PhpTokenTypes extends PhpDocTokenTypes {
  /**
   * Reuses the platform's language-independent whitespace type rather than a PHP one, so platform
   * code that checks for TokenType.WHITE_SPACE treats PHP whitespace the same way; it is in none
   * of the sets below.
   */
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;

  // Markup and comments
  IElementType HTML = new IElementType("HTML", PhpLanguage.INSTANCE);
  /**
   * Both opening tags form tsPHP_OPENING_TAGS, which leaves out PHP_CLOSING_TAG; all three tags
   * and HTML are in tsSTATEMENT_FIRST_TOKENS.
   */
  IElementType PHP_OPENING_TAG = new IElementType("php opening tag", PhpLanguage.INSTANCE);
  IElementType PHP_ECHO_OPENING_TAG = new IElementType("php echo opening tag", PhpLanguage.INSTANCE);
  IElementType PHP_CLOSING_TAG = new IElementType("php closing tag", PhpLanguage.INSTANCE);
  /**
   * These three comment kinds make up tsCOMMENTS; the PHPDoc comment type is not in that set.
   */
  IElementType LINE_COMMENT = new IElementType("line comment", PhpLanguage.INSTANCE);
  IElementType C_STYLE_COMMENT = new IElementType("C style comment", PhpLanguage.INSTANCE);
  IElementType ARRAY_SHAPE_LINE_COMMENT = new IElementType("array shape line comment", PhpLanguage.INSTANCE);
  /**
   * In no token set here, so every set-based check passes over it.
   */
  IElementType UNKNOWN_SYMBOL = new IElementType("unknown symbol", PhpLanguage.INSTANCE);

  // Names, variables and literals
  IElementType IDENTIFIER = new IElementType("identifier", PhpLanguage.INSTANCE);
  IElementType PREDEFINED_IDENTIFIER = new IElementType("predefined identifier", PhpLanguage.INSTANCE);
  IElementType VARIABLE = new IElementType("variable", PhpLanguage.INSTANCE);
  IElementType VARIABLE_NAME = new IElementType("variable name", PhpLanguage.INSTANCE);
  IElementType VARIABLE_VARIABLE = new IElementType("variable variable", PhpLanguage.INSTANCE);
  IElementType DOLLAR = new IElementType("$", PhpLanguage.INSTANCE);
  IElementType DOLLAR_LBRACE = new IElementType("${", PhpLanguage.INSTANCE);
  /**
   * Both integer kinds are in tsINTEGERS and, with FLOAT_LITERAL, in tsNUMBERS; telling an octal
   * from another integer needs a direct comparison with OCTAL_INTEGER.
   */
  IElementType INTEGER_LITERAL = new IElementType("integer", PhpLanguage.INSTANCE);
  IElementType OCTAL_INTEGER = new IElementType("octal integer", PhpLanguage.INSTANCE);
  IElementType FLOAT_LITERAL = new IElementType("float", PhpLanguage.INSTANCE);
  /**
   * Both string kinds are in tsSTRINGS together with HEREDOC_CONTENTS and EXEC_COMMAND;
   * ESCAPE_SEQUENCE is not, so a check against tsSTRINGS alone does not match escape tokens.
   */
  IElementType STRING_LITERAL = new IElementType("string", PhpLanguage.INSTANCE);
  IElementType STRING_LITERAL_SINGLE_QUOTE = new IElementType("single quoted string", PhpLanguage.INSTANCE);
  IElementType ESCAPE_SEQUENCE = new IElementType("escape sequence", PhpLanguage.INSTANCE);
  IElementType EXEC_COMMAND = new IElementType("exec command", PhpLanguage.INSTANCE);
  /**
   * The heredoc markers form tsHEREDOC_IDS and HEREDOC_CONTENTS is in tsSTRINGS; the two sets
   * share no member.
   */
  IElementType HEREDOC_START = new IElementType("heredoc start", PhpLanguage.INSTANCE);
  IElementType HEREDOC_CONTENTS = new IElementType("heredoc", PhpLanguage.INSTANCE);
  IElementType HEREDOC_END = new IElementType("heredoc end", PhpLanguage.INSTANCE);

  // Punctuation
  IElementType chLPAREN = new IElementType("(", PhpLanguage.INSTANCE);
  IElementType chRPAREN = new IElementType(")", PhpLanguage.INSTANCE);
  IElementType chLBRACE = new IElementType("{", PhpLanguage.INSTANCE);
  IElementType chRBRACE = new IElementType("}", PhpLanguage.INSTANCE);
  IElementType chLBRACKET = new IElementType("[", PhpLanguage.INSTANCE);
  IElementType chRBRACKET = new IElementType("]", PhpLanguage.INSTANCE);
  /**
   * The four quote tokens make up tsSTRING_EDGE; only the two opening ones are also in
   * tsCOMMON_SCALARS.
   */
  IElementType chLDOUBLE_QUOTE = new IElementType("opening double quote", PhpLanguage.INSTANCE);
  IElementType chRDOUBLE_QUOTE = new IElementType("closing double quote", PhpLanguage.INSTANCE);
  IElementType chLSINGLE_QUOTE = new IElementType("opening single quote", PhpLanguage.INSTANCE);
  IElementType chRSINGLE_QUOTE = new IElementType("closing single quote", PhpLanguage.INSTANCE);
  /**
   * The backquote pair is in no set here, not even tsSTRING_EDGE, although EXEC_COMMAND is in
   * tsSTRINGS.
   */
  IElementType chLBACKTRICK = new IElementType("opening backquote", PhpLanguage.INSTANCE);
  IElementType chRBACKTRICK = new IElementType("closing backquote", PhpLanguage.INSTANCE);
  /**
   * ARROW and SCOPE_RESOLUTION reach tsOPERATORS only through the extra set at its end, not
   * through tsBINARY_OPS.
   */
  IElementType ARROW = new IElementType("->", PhpLanguage.INSTANCE);
  IElementType SCOPE_RESOLUTION = new IElementType("::", PhpLanguage.INSTANCE);
  /**
   * The Java literal holds one backslash, so this type's debug name is a single backslash
   * character.
   */
  IElementType NAMESPACE_RESOLUTION = new IElementType("\\", PhpLanguage.INSTANCE);
  IElementType ATTRIBUTE_START = new IElementType("#[", PhpLanguage.INSTANCE);

  // Operators
  IElementType opASGN = new IElementType("=", PhpLanguage.INSTANCE);
  IElementType opPLUS_ASGN = new IElementType("+=", PhpLanguage.INSTANCE);
  IElementType opMINUS_ASGN = new IElementType("-=", PhpLanguage.INSTANCE);
  IElementType opMUL_ASGN = new IElementType("*=", PhpLanguage.INSTANCE);
  IElementType opDIV_ASGN = new IElementType("/=", PhpLanguage.INSTANCE);
  IElementType opREM_ASGN = new IElementType("%=", PhpLanguage.INSTANCE);
  IElementType opEXP_ASGN = new IElementType("**=", PhpLanguage.INSTANCE);
  IElementType opCONCAT_ASGN = new IElementType(".=", PhpLanguage.INSTANCE);
  IElementType opBIT_AND_ASGN = new IElementType("&=", PhpLanguage.INSTANCE);
  IElementType opBIT_OR_ASGN = new IElementType("|=", PhpLanguage.INSTANCE);
  IElementType opBIT_XOR_ASGN = new IElementType("^=", PhpLanguage.INSTANCE);
  IElementType opSHIFT_LEFT_ASGN = new IElementType("<<=", PhpLanguage.INSTANCE);
  IElementType opSHIFT_RIGHT_ASGN = new IElementType(">>=", PhpLanguage.INSTANCE);
  IElementType opCOALESCE_ASGN = new IElementType("??=", PhpLanguage.INSTANCE);
  /**
   * opPLUS and opMINUS sit in tsMATH_OPS, tsBINARY_OPS and tsUNARY_PREFIX_OPS alike, so membership
   * alone cannot tell the binary operator from a sign; opPLUS is also in tsCOMMUTATIVE_OPS while
   * opMINUS is not.
   */
  IElementType opPLUS = new IElementType("+", PhpLanguage.INSTANCE);
  IElementType opMINUS = new IElementType("-", PhpLanguage.INSTANCE);
  IElementType opMUL = new IElementType("*", PhpLanguage.INSTANCE);
  IElementType opDIV = new IElementType("/", PhpLanguage.INSTANCE);
  IElementType opREM = new IElementType("%", PhpLanguage.INSTANCE);
  IElementType opEXP = new IElementType("**", PhpLanguage.INSTANCE);
  /**
   * opCONCAT is not in tsMATH_OPS; tsBINARY_OPS takes it from its own extra set.
   */
  IElementType opCONCAT = new IElementType(".", PhpLanguage.INSTANCE);
  /**
   * Increment and decrement are in both tsUNARY_PREFIX_OPS and tsUNARY_POSTFIX_OPS, as one token
   * type serves either position.
   */
  IElementType opINCREMENT = new IElementType("++", PhpLanguage.INSTANCE);
  IElementType opDECREMENT = new IElementType("--", PhpLanguage.INSTANCE);
  /**
   * The three bitwise binary operators are also in tsCOMMUTATIVE_OPS; opBIT_NOT joins only
   * tsBIT_OPS and the prefix set.
   */
  IElementType opBIT_AND = new IElementType("&", PhpLanguage.INSTANCE);
  IElementType opBIT_OR = new IElementType("|", PhpLanguage.INSTANCE);
  IElementType opBIT_XOR = new IElementType("^", PhpLanguage.INSTANCE);
  IElementType opBIT_NOT = new IElementType("~", PhpLanguage.INSTANCE);
  /**
   * The shifts are in tsSHIFT_OPS and also in tsBIT_BINARY_OPS, so the first set is a subset of
   * the second.
   */
  IElementType opSHIFT_LEFT = new IElementType("<<", PhpLanguage.INSTANCE);
  IElementType opSHIFT_RIGHT = new IElementType(">>", PhpLanguage.INSTANCE);
  /**
   * opAND and opOR share the short-circuit sets with their word forms; opNOT is in no logical set,
   * only in tsUNARY_PREFIX_OPS.
   */
  IElementType opAND = new IElementType("&&", PhpLanguage.INSTANCE);
  IElementType opOR = new IElementType("||", PhpLanguage.INSTANCE);
  IElementType opNOT = new IElementType("!", PhpLanguage.INSTANCE);
  /**
   * The word operators keep their keyword spelling as debug name; opLIT_XOR is in tsLIT_OPS and
   * tsLOGICAL_OPS but in neither short-circuit set.
   */
  IElementType opLIT_AND = new IElementType("and", PhpLanguage.INSTANCE);
  IElementType opLIT_OR = new IElementType("or", PhpLanguage.INSTANCE);
  IElementType opLIT_XOR = new IElementType("xor", PhpLanguage.INSTANCE);
  /**
   * The four equality tokens form tsCOMPARE_EQUALITY_OPS and are all commutative; the five order
   * comparisons, spaceship included, are not.
   */
  IElementType opEQUAL = new IElementType("==", PhpLanguage.INSTANCE);
  IElementType opNOT_EQUAL = new IElementType("!=", PhpLanguage.INSTANCE);
  IElementType opIDENTICAL = new IElementType("===", PhpLanguage.INSTANCE);
  IElementType opNOT_IDENTICAL = new IElementType("!==", PhpLanguage.INSTANCE);
  IElementType opLESS = new IElementType("<", PhpLanguage.INSTANCE);
  IElementType opGREATER = new IElementType(">", PhpLanguage.INSTANCE);
  IElementType opLESS_OR_EQUAL = new IElementType("<=", PhpLanguage.INSTANCE);
  IElementType opGREATER_OR_EQUAL = new IElementType(">=", PhpLanguage.INSTANCE);
  IElementType opSPACESHIP = new IElementType("<=>", PhpLanguage.INSTANCE);
  IElementType opQUEST = new IElementType("?", PhpLanguage.INSTANCE);
  IElementType opCOLON = new IElementType(":", PhpLanguage.INSTANCE);
  /**
   * opCOALESCE is a binary operator through the extra set of tsBINARY_OPS, while opCOALESCE_ASGN
   * counts as an assignment.
   */
  IElementType opCOALESCE = new IElementType("??", PhpLanguage.INSTANCE);
  /**
   * Despite the op prefix, opSEMICOLON and opCOMMA are in no operator set; opSEMICOLON is in
   * tsSTATEMENT_FIRST_TOKENS.
   */
  IElementType opSEMICOLON = new IElementType(";", PhpLanguage.INSTANCE);
  IElementType opCOMMA = new IElementType(",", PhpLanguage.INSTANCE);
  /**
   * The "=>" token reaches tsOPERATORS only through that set's extra members, as does opVARIADIC.
   */
  IElementType opHASH_ARRAY = new IElementType("=>", PhpLanguage.INSTANCE);
  /**
   * The "@" token is a prefix operator in tsUNARY_PREFIX_OPS.
   */
  IElementType opSILENCE = new IElementType("@", PhpLanguage.INSTANCE);
  IElementType opVARIADIC = new IElementType("...", PhpLanguage.INSTANCE);
  /**
   * All eight cast tokens, (void) included, form tsCAST_OPS, which tsUNARY_OPS and tsOPERATORS
   * both take in.
   */
  IElementType opINTEGER_CAST = new IElementType("(int)", PhpLanguage.INSTANCE);
  IElementType opFLOAT_CAST = new IElementType("(float)", PhpLanguage.INSTANCE);
  IElementType opSTRING_CAST = new IElementType("(string)", PhpLanguage.INSTANCE);
  IElementType opARRAY_CAST = new IElementType("(array)", PhpLanguage.INSTANCE);
  IElementType opOBJECT_CAST = new IElementType("(object)", PhpLanguage.INSTANCE);
  IElementType opBOOLEAN_CAST = new IElementType("(bool)", PhpLanguage.INSTANCE);
  IElementType opUNSET_CAST = new IElementType("(unset)", PhpLanguage.INSTANCE);
  IElementType opVOID_CAST = new IElementType("(void)", PhpLanguage.INSTANCE);

  // Keywords; "get" and "set" are keywords only where the parser remaps them in a property hook.
  IElementType kwABSTRACT = new IElementType("abstract", PhpLanguage.INSTANCE);
  IElementType kwARRAY = new IElementType("array", PhpLanguage.INSTANCE);
  IElementType kwAS = new IElementType("as", PhpLanguage.INSTANCE);
  IElementType kwBREAK = new IElementType("break", PhpLanguage.INSTANCE);
  IElementType kwCALLABLE = new IElementType("callable", PhpLanguage.INSTANCE);
  IElementType kwCASE = new IElementType("case", PhpLanguage.INSTANCE);
  IElementType kwCATCH = new IElementType("catch", PhpLanguage.INSTANCE);
  IElementType kwCLASS = new IElementType("class", PhpLanguage.INSTANCE);
  IElementType kwCLONE = new IElementType("clone", PhpLanguage.INSTANCE);
  IElementType kwCONST = new IElementType("const", PhpLanguage.INSTANCE);
  IElementType kwCONTINUE = new IElementType("continue", PhpLanguage.INSTANCE);
  IElementType kwDECLARE = new IElementType("declare", PhpLanguage.INSTANCE);
  IElementType kwDEFAULT = new IElementType("default", PhpLanguage.INSTANCE);
  /**
   * kwDIE and kwEXIT together form tsEXIT, so a check against that set matches either spelling.
   */
  IElementType kwDIE = new IElementType("die", PhpLanguage.INSTANCE);
  IElementType kwDO = new IElementType("do", PhpLanguage.INSTANCE);
  IElementType kwECHO = new IElementType("echo", PhpLanguage.INSTANCE);
  IElementType kwELSE = new IElementType("else", PhpLanguage.INSTANCE);
  IElementType kwELSEIF = new IElementType("elseif", PhpLanguage.INSTANCE);
  /**
   * The six end keywords make up ALT_SYNTAX_END_KEYWORDS.
   */
  IElementType kwENDDECLARE = new IElementType("enddeclare", PhpLanguage.INSTANCE);
  IElementType kwENDFOR = new IElementType("endfor", PhpLanguage.INSTANCE);
  IElementType kwENDFOREACH = new IElementType("endforeach", PhpLanguage.INSTANCE);
  IElementType kwENDIF = new IElementType("endif", PhpLanguage.INSTANCE);
  IElementType kwENDSWITCH = new IElementType("endswitch", PhpLanguage.INSTANCE);
  IElementType kwENDWHILE = new IElementType("endwhile", PhpLanguage.INSTANCE);
  IElementType kwENUM = new IElementType("enum", PhpLanguage.INSTANCE);
  IElementType kwEXIT = new IElementType("exit", PhpLanguage.INSTANCE);
  IElementType kwEXTENDS = new IElementType("extends", PhpLanguage.INSTANCE);
  IElementType kwFINAL = new IElementType("final", PhpLanguage.INSTANCE);
  IElementType kwFINALLY = new IElementType("finally", PhpLanguage.INSTANCE);
  IElementType kwFN = new IElementType("fn", PhpLanguage.INSTANCE);
  IElementType kwFOR = new IElementType("for", PhpLanguage.INSTANCE);
  IElementType kwFOREACH = new IElementType("foreach", PhpLanguage.INSTANCE);
  IElementType kwFUNCTION = new IElementType("function", PhpLanguage.INSTANCE);
  IElementType kwGET = new IElementType("get", PhpLanguage.INSTANCE);
  IElementType kwGLOBAL = new IElementType("global", PhpLanguage.INSTANCE);
  IElementType kwGOTO = new IElementType("goto", PhpLanguage.INSTANCE);
  IElementType kwIF = new IElementType("if", PhpLanguage.INSTANCE);
  IElementType kwIMPLEMENTS = new IElementType("implements", PhpLanguage.INSTANCE);
  IElementType kwINCLUDE = new IElementType("include", PhpLanguage.INSTANCE);
  IElementType kwINCLUDE_ONCE = new IElementType("include_once", PhpLanguage.INSTANCE);
  IElementType kwINSTANCEOF = new IElementType("instanceof", PhpLanguage.INSTANCE);
  IElementType kwINSTEADOF = new IElementType("insteadof", PhpLanguage.INSTANCE);
  IElementType kwINTERFACE = new IElementType("interface", PhpLanguage.INSTANCE);
  IElementType kwLIST = new IElementType("list", PhpLanguage.INSTANCE);
  IElementType kwMATCH = new IElementType("match", PhpLanguage.INSTANCE);
  IElementType kwNAMESPACE = new IElementType("namespace", PhpLanguage.INSTANCE);
  IElementType kwNEW = new IElementType("new", PhpLanguage.INSTANCE);
  IElementType kwPRINT = new IElementType("print", PhpLanguage.INSTANCE);
  IElementType kwPRIVATE = new IElementType("private", PhpLanguage.INSTANCE);
  IElementType kwPROTECTED = new IElementType("protected", PhpLanguage.INSTANCE);
  IElementType kwPUBLIC = new IElementType("public", PhpLanguage.INSTANCE);
  IElementType kwREQUIRE = new IElementType("require", PhpLanguage.INSTANCE);
  IElementType kwREQUIRE_ONCE = new IElementType("require_once", PhpLanguage.INSTANCE);
  IElementType kwRETURN = new IElementType("return", PhpLanguage.INSTANCE);
  IElementType kwSET = new IElementType("set", PhpLanguage.INSTANCE);
  /**
   * kwSTATIC is both in tsMODIFIERS and in tsSTATEMENT_FIRST_TOKENS.
   */
  IElementType kwSTATIC = new IElementType("static", PhpLanguage.INSTANCE);
  IElementType kwSWITCH = new IElementType("switch", PhpLanguage.INSTANCE);
  IElementType kwTHROW = new IElementType("throw", PhpLanguage.INSTANCE);
  IElementType kwTRAIT = new IElementType("trait", PhpLanguage.INSTANCE);
  IElementType kwTRY = new IElementType("try", PhpLanguage.INSTANCE);
  IElementType kwUNSET = new IElementType("unset", PhpLanguage.INSTANCE);
  IElementType kwUSE = new IElementType("use", PhpLanguage.INSTANCE);
  /**
   * Among the modifier sets, kwVAR is only in tsVARIABLE_MODIFIERS.
   */
  IElementType kwVAR = new IElementType("var", PhpLanguage.INSTANCE);
  IElementType kwWHILE = new IElementType("while", PhpLanguage.INSTANCE);
  IElementType kwYIELD = new IElementType("yield", PhpLanguage.INSTANCE);

  /** The same token under the names that different callers use. */
  IElementType kwABSTACT = kwABSTRACT;
  /**
   * opAND_ASGN and opOR_ASGN name the bitwise "&=" and "|=" tokens; no assignment form of "&&" or
   * "||" is declared here.
   */
  IElementType opAND_ASGN = opBIT_AND_ASGN;
  IElementType opOR_ASGN = opBIT_OR_ASGN;

  /**
   * Leaves out PHP_CLOSING_TAG.
   */
  TokenSet tsPHP_OPENING_TAGS = TokenSet.create(PHP_OPENING_TAG, PHP_ECHO_OPENING_TAG);
  TokenSet tsCOMMENTS = TokenSet.create(LINE_COMMENT, C_STYLE_COMMENT, ARRAY_SHAPE_LINE_COMMENT);
  /**
   * The same TokenSet object as tsCOMMENTS, so either name sees the same three types.
   */
  TokenSet COMMENTS = tsCOMMENTS;

  TokenSet tsINTEGERS = TokenSet.create(INTEGER_LITERAL, OCTAL_INTEGER);
  /**
   * The union of tsINTEGERS and FLOAT_LITERAL: INTEGER_LITERAL, OCTAL_INTEGER and FLOAT_LITERAL.
   */
  TokenSet tsNUMBERS = TokenSet.orSet(tsINTEGERS, TokenSet.create(FLOAT_LITERAL));
  /**
   * Holds the string content tokens only; the quote tokens around them are in tsSTRING_EDGE.
   */
  TokenSet tsSTRINGS = TokenSet.create(STRING_LITERAL, STRING_LITERAL_SINGLE_QUOTE, HEREDOC_CONTENTS, EXEC_COMMAND);
  TokenSet tsSTRING_EDGE = TokenSet.create(chLDOUBLE_QUOTE, chRDOUBLE_QUOTE, chLSINGLE_QUOTE, chRSINGLE_QUOTE);
  TokenSet tsHEREDOC_IDS = TokenSet.create(HEREDOC_START, HEREDOC_END);
  /** Tokens that open a number or a string with constant text. */
  TokenSet tsCOMMON_SCALARS = TokenSet.orSet(tsNUMBERS, TokenSet.create(chLSINGLE_QUOTE, chLDOUBLE_QUOTE));

  TokenSet tsPARENTHESES = TokenSet.create(chLPAREN, chRPAREN);
  TokenSet tsBRACKETS = TokenSet.create(chLBRACKET, chRBRACKET);
  TokenSet tsBRACES = TokenSet.create(chLBRACE, chRBRACE);

  /**
   * The three access keywords; the set-visibility intention passes this set to
   * PhpPsiElementFactory.createFromText to find the modifier in its parsed text.
   */
  TokenSet tsVISIBILITY_MODIFIERS = TokenSet.create(kwPRIVATE, kwPROTECTED, kwPUBLIC);
  /**
   * Adds abstract, final and static to the access keywords; tsVARIABLE_MODIFIERS then adds var.
   */
  TokenSet tsMODIFIERS = TokenSet.orSet(tsVISIBILITY_MODIFIERS, TokenSet.create(kwABSTRACT, kwFINAL, kwSTATIC));
  TokenSet tsVARIABLE_MODIFIERS = TokenSet.orSet(tsMODIFIERS, TokenSet.create(kwVAR));
  TokenSet tsPROPERTY_HOOKS_KEYWORDS = TokenSet.create(kwGET, kwSET);
  TokenSet tsEXIT = TokenSet.create(kwEXIT, kwDIE);
  /**
   * The six keywords that close alternative-syntax blocks; each is also in tsKEYWORDS.
   */
  TokenSet ALT_SYNTAX_END_KEYWORDS = TokenSet.create(kwENDIF, kwENDWHILE, kwENDFOR, kwENDFOREACH, kwENDSWITCH, kwENDDECLARE);
  /**
   * The keywords are listed by hand in declaration order, not derived from the constants above, so
   * a new kw constant stays out of this set until it is added here.
   */
  TokenSet tsKEYWORDS = TokenSet.create(
    kwABSTRACT, kwARRAY, kwAS, kwBREAK, kwCALLABLE, kwCASE, kwCATCH, kwCLASS,
    kwCLONE, kwCONST, kwCONTINUE, kwDECLARE, kwDEFAULT, kwDIE, kwDO, kwECHO,
    kwELSE, kwELSEIF, kwENDDECLARE, kwENDFOR, kwENDFOREACH, kwENDIF, kwENDSWITCH, kwENDWHILE,
    kwENUM, kwEXIT, kwEXTENDS, kwFINAL, kwFINALLY, kwFN, kwFOR, kwFOREACH,
    kwFUNCTION, kwGET, kwGLOBAL, kwGOTO, kwIF, kwIMPLEMENTS, kwINCLUDE, kwINCLUDE_ONCE,
    kwINSTANCEOF, kwINSTEADOF, kwINTERFACE, kwLIST, kwMATCH, kwNAMESPACE, kwNEW, kwPRINT,
    kwPRIVATE, kwPROTECTED, kwPUBLIC, kwREQUIRE, kwREQUIRE_ONCE, kwRETURN, kwSET, kwSTATIC,
    kwSWITCH, kwTHROW, kwTRAIT, kwTRY, kwUNSET, kwUSE, kwVAR, kwWHILE,
    kwYIELD);

  /** Tokens that can start a statement other than an expression statement. */
  TokenSet tsSTATEMENT_FIRST_TOKENS = TokenSet.create(
    kwIF, kwWHILE, kwDO, kwFOR, kwFOREACH, kwSWITCH, kwBREAK, kwCONTINUE, kwRETURN, kwGLOBAL, kwSTATIC, kwECHO, kwPRINT,
    kwUNSET, kwTRY, kwTHROW, kwDECLARE, kwGOTO, kwFUNCTION, kwCLASS, kwINTERFACE, kwTRAIT, kwENUM, kwABSTRACT, kwFINAL,
    kwNAMESPACE, kwUSE, kwCONST, chLBRACE, opSEMICOLON, PHP_OPENING_TAG, PHP_ECHO_OPENING_TAG, PHP_CLOSING_TAG, HTML);

  TokenSet tsCAST_OPS = TokenSet.create(
    opINTEGER_CAST, opFLOAT_CAST, opSTRING_CAST, opARRAY_CAST, opOBJECT_CAST, opBOOLEAN_CAST, opUNSET_CAST, opVOID_CAST);
  /**
   * The same object as tsCAST_OPS.
   */
  TokenSet CAST_OPERATORS = tsCAST_OPS;

  TokenSet tsASGN_OPS = TokenSet.create(
    opASGN, opPLUS_ASGN, opMINUS_ASGN, opMUL_ASGN, opDIV_ASGN, opREM_ASGN, opEXP_ASGN, opCONCAT_ASGN, opBIT_AND_ASGN,
    opBIT_OR_ASGN, opBIT_XOR_ASGN, opSHIFT_LEFT_ASGN, opSHIFT_RIGHT_ASGN, opCOALESCE_ASGN);
  /**
   * The six arithmetic operators; opCONCAT is left out, so concatenation does not count as math.
   */
  TokenSet tsMATH_OPS = TokenSet.create(opPLUS, opMINUS, opMUL, opDIV, opREM, opEXP);
  TokenSet tsSHIFT_OPS = TokenSet.create(opSHIFT_LEFT, opSHIFT_RIGHT);
  /**
   * The shifts are included along with "&", "|" and "^".
   */
  TokenSet tsBIT_BINARY_OPS = TokenSet.create(opBIT_AND, opBIT_OR, opBIT_XOR, opSHIFT_LEFT, opSHIFT_RIGHT);
  /**
   * Adds the unary opBIT_NOT, so this set mixes unary and binary tokens.
   */
  TokenSet tsBIT_OPS = TokenSet.orSet(tsBIT_BINARY_OPS, TokenSet.create(opBIT_NOT));
  TokenSet tsSHORT_CIRCUIT_AND_OPS = TokenSet.create(opAND, opLIT_AND);
  TokenSet tsSHORT_CIRCUIT_OR_OPS = TokenSet.create(opOR, opLIT_OR);
  /**
   * tsAND_OPS and tsOR_OPS are the same objects as the short-circuit sets, each holding a symbol
   * and its word form.
   */
  TokenSet tsAND_OPS = tsSHORT_CIRCUIT_AND_OPS;
  TokenSet tsOR_OPS = tsSHORT_CIRCUIT_OR_OPS;
  /**
   * The three word operators; xor is here but in neither short-circuit set.
   */
  TokenSet tsLIT_OPS = TokenSet.create(opLIT_AND, opLIT_OR, opLIT_XOR);
  /**
   * All five logical binary operators in symbol and word form; opNOT is not included.
   */
  TokenSet tsLOGICAL_OPS = TokenSet.create(opAND, opOR, opLIT_AND, opLIT_OR, opLIT_XOR);
  TokenSet tsCOMPARE_EQUALITY_OPS = TokenSet.create(opEQUAL, opNOT_EQUAL, opIDENTICAL, opNOT_IDENTICAL);
  TokenSet tsCOMPARE_ORDER_OPS = TokenSet.create(opLESS, opGREATER, opLESS_OR_EQUAL, opGREATER_OR_EQUAL, opSPACESHIP);
  /**
   * Nine comparison tokens: four equality and five order ones.
   */
  TokenSet tsCOMPARE_OPS = TokenSet.orSet(tsCOMPARE_EQUALITY_OPS, tsCOMPARE_ORDER_OPS);
  /** Operators whose operands can change places without changing the result. */
  TokenSet tsCOMMUTATIVE_OPS = TokenSet.create(
    opPLUS, opMUL, opBIT_AND, opBIT_OR, opBIT_XOR, opAND, opOR, opLIT_AND, opLIT_OR, opLIT_XOR, opEQUAL, opNOT_EQUAL,
    opIDENTICAL, opNOT_IDENTICAL);
  /**
   * Holds "?" and ":".
   */
  TokenSet tsTERNARY_OPS = TokenSet.create(opQUEST, opCOLON);
  /**
   * Holds 28 binary tokens whose parts do not overlap: six math, five bitwise, five logical and
   * nine comparison tokens, plus concatenation, "??" and instanceof. kwINSTANCEOF is the only
   * keyword among them and is in tsKEYWORDS too.
   */
  TokenSet tsBINARY_OPS = TokenSet.orSet(
    tsMATH_OPS, tsBIT_BINARY_OPS, tsLOGICAL_OPS, tsCOMPARE_OPS, TokenSet.create(opCONCAT, opCOALESCE, kwINSTANCEOF));
  /**
   * Prefix tokens, including "@" and the signs that are also binary operators.
   */
  TokenSet tsUNARY_PREFIX_OPS = TokenSet.create(opNOT, opBIT_NOT, opMINUS, opPLUS, opINCREMENT, opDECREMENT, opSILENCE);
  TokenSet tsUNARY_POSTFIX_OPS = TokenSet.create(opINCREMENT, opDECREMENT);
  /**
   * Adds the casts to the prefix set; tsUNARY_POSTFIX_OPS is not joined, but both of its tokens
   * are already prefix members.
   */
  TokenSet tsUNARY_OPS = TokenSet.orSet(tsUNARY_PREFIX_OPS, tsCAST_OPS);
  /**
   * The broadest operator set: the binary, assignment, prefix, cast and ternary sets plus "->",
   * "::", "=>" and "..."; postfix tokens come in through the prefix set.
   */
  TokenSet tsOPERATORS = TokenSet.orSet(
    tsBINARY_OPS, tsASGN_OPS, tsUNARY_PREFIX_OPS, tsCAST_OPS, tsTERNARY_OPS,
    TokenSet.create(ARROW, SCOPE_RESOLUTION, opHASH_ARRAY, opVARIADIC));
}
