/*
 * Parses property declarations: attributes, modifiers, an optional type, then comma-separated
 * variables, each with an optional initializer and an optional braced block of property hooks.
 * parse wraps the list in CLASS_FIELDS, PARSER_PART builds each CLASS_FIELD, and tryToParseHooks
 * builds a PROPERTY_HOOKS node holding one PROPERTY_HOOK per hook. The closing semicolon is
 * skipped when the productions show a hooks block just before the last one, so the order in which
 * hooks and fields are completed matters to that check.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.SyntaxTreeBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

import java.util.List;

public final class ClassField {
  /**
   * Tokens that may begin a hook body; used only to report what was expected when none of them is
   * present.
   */
  private static final TokenSet START_OF_HOOK_BODY =
    TokenSet.create(PhpTokenTypes.chLBRACE, PhpTokenTypes.opSEMICOLON, PhpTokenTypes.opHASH_ARRAY);

  private static final ParserPart PARSER_PART = new ParserPart() {
    @Override
    public IElementType parse(final PhpPsiBuilder builder) {
      // Checked before marking, so a non-variable token leaves no marker behind and nothing is
      // consumed.
      if (!builder.compare(PhpTokenTypes.VARIABLE)) {
        return PhpElementTypes.EMPTY_INPUT;
      }
      // récupération de la position du début de déclaration de variable
      final PsiBuilder.Marker field = builder.mark();
      builder.match(PhpTokenTypes.VARIABLE);

      if (builder.compareAndEat(PhpTokenTypes.opASGN)) {
        IElementType result = Expression.parse(builder);
        if (result == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("initializer")));
        }
      }
      tryToParseHooks(builder);
      field.done(PhpStubElementTypes.CLASS_FIELD);
      return PhpStubElementTypes.CLASS_FIELD;
    }
  };

  /**
   * Walks over a run of identifiers, retyping get and set (in any letter case) to their keyword
   * tokens. Any other name is matched against the hook keyword set. Each identifier is consumed
   * whatever its text.
   */
  private static void remapPropertyHookKw(PhpPsiBuilder builder) {
    while (builder.compare(PhpTokenTypes.IDENTIFIER)) {
      final String text = builder.getTokenText();
      if (text == null) {
        return;
      }
      if (text.equalsIgnoreCase("set")) {
        builder.remapCurrentToken(PhpTokenTypes.kwSET);
      }
      else if (text.equalsIgnoreCase("get")) {
        builder.remapCurrentToken(PhpTokenTypes.kwGET);
      }
      else {
        builder.match(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS);
      }
      // always eat the identifier, to not cause a parsing explosion
      builder.advanceLexer();
    }
  }

  public static boolean tryToParseHooks(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.chLBRACE)) {
      return false;
    }
    PsiBuilder.Marker hooks = builder.mark();
    builder.advanceLexer();
    boolean parsedHook = false;
    while (true) {
      // A hook may start with &, a name, an attribute, a variable modifier or readonly. Anything
      // else, such as the closing brace, ends the loop.
      if (!builder.compare(PhpTokenTypes.opBIT_AND) && !builder.compare(PhpTokenTypes.IDENTIFIER) && !builder.compare(PhpTokenTypes.ATTRIBUTE_START) &&
          !builder.compare(PhpTokenTypes.tsVARIABLE_MODIFIERS) && !ClassMemberModifiers.mayBeReadonlyKeyword(builder)) {
        break;
      }
      PsiBuilder.Marker hook = builder.mark();
      Attributes.parseAttributesList(builder);
      ClassMemberModifiers.parseVariableModifiers(builder);
      builder.compareAndEat(PhpTokenTypes.opBIT_AND); // refable
      remapPropertyHookKw(builder);
      parsedHook = true;
      parsePropertyHookParameterListIfNeeded(builder);
      // The body is either a braced statement list or => followed by one expression and a
      // semicolon. Otherwise an error naming the expected starts is recorded.
      if (builder.compare(PhpTokenTypes.chLBRACE)) {
        StatementList.parseFast(builder);
      } else if (builder.compareAndEat(PhpTokenTypes.opHASH_ARRAY)) {
        IElementType expression = Expression.parse(builder);
        if (expression == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("expression1")));
        }
        builder.match(PhpTokenTypes.opSEMICOLON);
      } else {
        builder.match(START_OF_HOOK_BODY);
      }
      hook.done(PhpStubElementTypes.PROPERTY_HOOK);
    }
    // An empty block such as { } gets an error asking for a hook keyword but is still completed as
    // PROPERTY_HOOKS.
    if (!parsedHook) {
      builder.error(PhpParserErrors.expected(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS));
    }
    if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
      // error recording, because infinite parsing loop otherwise possible
      builder.error(PhpParserErrors.unexpected(PhpTokenTypes.IDENTIFIER));
    }
    builder.match(PhpTokenTypes.chRBRACE);
    hooks.done(PhpElementTypes.PROPERTY_HOOKS);
    return true;
  }

  public static IElementType parse(final PhpPsiBuilder builder)
  {
    // récupération de la postion du début de déclaration de variable
    final PsiBuilder.Marker classFields = builder.mark();

    Attributes.parseAttributesList(builder);

    // Modifiers are required; without them the marker rolls back, so a bare typed variable is not
    // taken as a field here.
    IElementType parseVariableModifiers = ClassMemberModifiers.parseVariableModifiers(builder);
    if (parseVariableModifiers == PhpElementTypes.EMPTY_INPUT) {
      classFields.rollbackTo();

      return PhpElementTypes.EMPTY_INPUT;
    }

    IElementType typeResult = TypeDeclaration.parseType(builder, PhpElementTypes.FIELD_TYPE);
    if (typeResult != PhpElementTypes.EMPTY_INPUT) {
      Attributes.parseAttributesList(builder);
    }
    IElementType result = PARSER_PART.parse(builder);

    // If no variable follows, a parsed type alone still forms a CLASS_FIELDS node with an error,
    // as in public int;. Modifiers with neither a type nor a variable are rolled back so another
    // member parser can try.
    if (result == PhpElementTypes.EMPTY_INPUT) {
      if (typeResult == PhpElementTypes.EMPTY_INPUT) {
        classFields.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
      }
      builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("variable1")));
    }

    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, result, PARSER_PART, false);
    parseSemicolonAfterFieldDeclarationIfNeeded(builder);
    classFields.done(PhpElementTypes.CLASS_FIELDS);

    return PhpElementTypes.CLASS_FIELDS;
  }

  private static void parsePropertyHookParameterListIfNeeded(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
      ParameterList.parse(builder, true);
      builder.match(PhpTokenTypes.chRPAREN);
    }
  }

  /**
   * Skips the semicolon when the second-to-last recorded production is a PROPERTY_HOOKS node, as
   * with public int $x { get => 1; }. A declaration such as public int $x = 1; still has its
   * semicolon matched.
   */
  private static void parseSemicolonAfterFieldDeclarationIfNeeded(PhpPsiBuilder builder) {
    // The semicolon is needed only if the field body doesn't have a property hooks declaration

    List<? extends SyntaxTreeBuilder.Production> productions = builder.getProductions();

    if (productions.size() >= 2 && productions.get(productions.size() - 2).getTokenType() == PhpElementTypes.PROPERTY_HOOKS) {
      return;
    }

    builder.match(PhpTokenTypes.opSEMICOLON);
  }
}
