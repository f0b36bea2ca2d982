/*
 * Parses the body of a class, trying each member as trait use, constant, field and then method
 * until a closing brace or end of input. parseUse handles trait imports, including the braced
 * block of `insteadof` and `as` rules. It builds METHOD_REFERENCE and CLASS_REFERENCE nodes, using
 * Namespace.parseReference for qualified names.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;

/**
 * @noinspection ALL
 */
public class ClassStatementList implements PhpTokenTypes {

  private static final TokenSet EXPECTED_AFTER_AS = TokenSet.orSet(tsVISIBILITY_MODIFIERS, TokenSet.create(IDENTIFIER, kwFINAL));
  private static final TokenSet EXPECTED_IN_USE_TRAIT_RULE = TokenSet.create(kwAS, kwINSTEADOF);
  /**
   * Visibility modifiers plus final are the tokens allowed right after `as` to change a method's
   * modifiers.
   */
  private static final TokenSet MODIFIERS = TokenSet.orSet(tsVISIBILITY_MODIFIERS, TokenSet.create(kwFINAL));

  public static void parse(final PhpPsiBuilder builder) {
    while (true) {
      if (builder.eof() || builder.compare(chRBRACE)) {
        break;
      }
      IElementType result = parseStatement(builder);
      // No member parser matched. Skipping one token after the error makes the loop progress
      // instead of spinning on the same token.
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
        builder.advanceLexer();
      }
    }
  }

  private static IElementType parseStatement(PhpPsiBuilder builder) {
    IElementType result = parseUse(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      result = ClassConstant.parse(builder);
      if (result == PhpElementTypes.EMPTY_INPUT) {
        result = ClassField.parse(builder);
        if (result == PhpElementTypes.EMPTY_INPUT) {
          result = ClassMethod.parse(builder);
        }
      }
    }
    return result;
  }

  public static IElementType parseUse(PhpPsiBuilder builder) {
    if (!builder.compare(kwUSE)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker useList = builder.mark();
    builder.advanceLexer();

    do {
      PsiBuilder.Marker use = builder.mark();
      IElementType result = ClassReference.parse(builder);
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected("class reference"));
      }

      use.done(PhpStubElementTypes.USE);
    }
    while (builder.compareAndEat(opCOMMA));

    if (builder.compareAndEat(chLBRACE)) {

      while (!builder.compareAndEat(chRBRACE) && !builder.eof()) {

        PsiBuilder.Marker rule = builder.mark();

        PsiBuilder.Marker method = builder.mark();
        // Three nested markers let the same tokens become either `Cls::method` or a bare method
        // name. classR is kept as CLASS_REFERENCE only when `::` follows; otherwise it is dropped,
        // so the identifier is the method name alone.
        PsiBuilder.Marker classR = builder.mark();
        Namespace.parseReference(builder);
        builder.match(IDENTIFIER);
        if (builder.compare(SCOPE_RESOLUTION)) {
          classR.done(PhpElementTypes.CLASS_REFERENCE);
          builder.advanceLexer();

          builder.match(IDENTIFIER);
        }
        else {
          classR.drop();
        }
        method.done(PhpElementTypes.METHOD_REFERENCE);

        if (builder.compareAndEat(kwAS)) {
          // Each part is optional, but at least one is needed: `as protected bar`, `as protected`
          // and `as bar` pass, while a bare `as` reports an error.
          boolean vis = builder.compareAndEat(MODIFIERS);
          boolean name = builder.compareAndEat(IDENTIFIER);
          if (!vis && !name) {
            builder.error(PhpParserErrors.expected(EXPECTED_AFTER_AS));
          }
        }
        else if (builder.compareAndEat(kwINSTEADOF)) {
          do {
            classR = builder.mark();
            Namespace.parseReference(builder);
            builder.match(IDENTIFIER);
            classR.done(PhpElementTypes.CLASS_REFERENCE);
          }
          while (builder.compareAndEat(opCOMMA));
        }
        else {
          builder.error(PhpParserErrors.expected(EXPECTED_IN_USE_TRAIT_RULE));
        }

        // Recovery skips any leftover tokens up to `;`, `}` or end of input, so one bad rule does
        // not swallow the next.
        while (!builder.compare(opSEMICOLON) && !builder.compare(chRBRACE) && !builder.eof()) {
          builder.advanceLexer();
        }
        builder.match(opSEMICOLON);
        rule.done(PhpStubElementTypes.TRAIT_USE_RULE);
      }
    }
    // The semicolon is optional here, which covers both `use A;` and the braced form that ends in
    // `}`.
    builder.compareAndEat(opSEMICOLON);
    useList.done(PhpElementTypes.USE_LIST);
    return PhpElementTypes.USE_LIST;
  }
}
