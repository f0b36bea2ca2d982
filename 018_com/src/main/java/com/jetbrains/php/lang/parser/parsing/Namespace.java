/*
 * Parses PHP namespace declarations, namespace-level use imports and namespace-qualified name
 * prefixes into PSI nodes through the shared builder. parseDeclaration and parseUse return
 * EMPTY_INPUT at once when the current token is not their keyword, so callers can try them in
 * turn. parseReference parses the qualified prefix both for declarations here and for trait rules
 * in ClassStatementList.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

/**
 * @noinspection ALL
 */
public class Namespace implements PhpTokenTypes {

  /**
   * Holds only the namespace keyword and is passed to StatementList.parse for the unbraced form,
   * so a later namespace keyword can end that body.
   */
  private static final TokenSet _STOPS = TokenSet.create(kwNAMESPACE);

  public static IElementType parseDeclaration(PhpPsiBuilder builder) {
    if (!builder.compare(kwNAMESPACE)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker ns = builder.mark();

    builder.advanceLexer();
    // `namespace\Foo` is a relative name inside an expression, not a declaration, so the keyword
    // is given back.
    if (builder.compare(NAMESPACE_RESOLUTION)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    if (builder.compare(NAMESPACE_RESOLUTION) || builder.compare(kwNAMESPACE)) {
      builder.error(PhpParserErrors.expected("identifier"));
    }

    // parseReference takes only the `A\B\` prefix and leaves the last segment. After a prefix that
    // identifier is required, while a bare `namespace;` or `namespace {` for the global namespace
    // gets no error.
    IElementType result = parseReference(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      builder.match(IDENTIFIER);
    }
    else {
      builder.compareAndEat(IDENTIFIER);
    }
    if (builder.compare(TokenSet.create(chLPAREN, SCOPE_RESOLUTION))) {
      // if there is next token after namespace keyword that matches LPAREN or SCOPE_RESOLUTION, it mean that is is not namespace declaration
      // i.e. this expression is not valid namespace declaration as it consists of method without object definition
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    // The braced form goes to StatementList.parse with no stop tokens, and the unbraced form must
    // first see `;`.
    boolean braced = builder.compare(chLBRACE);
    if (!braced) {
      builder.match(opSEMICOLON);
    }
    StatementList.parse(builder, braced ? TokenSet.EMPTY : _STOPS);

    ns.done(PhpStubElementTypes.NAMESPACE);
    return PhpStubElementTypes.NAMESPACE;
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

      if (builder.compareAndEat(kwAS)) {
        builder.match(IDENTIFIER);
      }
      use.done(PhpStubElementTypes.USE);
    }
    while (builder.compareAndEat(opCOMMA));
    builder.match(opSEMICOLON);

    useList.done(PhpElementTypes.USE_LIST);
    return PhpElementTypes.USE_LIST;
  }

  public static IElementType parseReference(PhpPsiBuilder builder) {
    // A leading `namespace\` is consumed before the marker is opened, so it lies outside
    // NS_REFERENCE and stays consumed even when EMPTY_INPUT is returned.
    if (builder.compareAndEat(kwNAMESPACE)) {
      builder.match(NAMESPACE_RESOLUTION);
    }

    final PsiBuilder.Marker ns = builder.mark();
    PsiBuilder.Marker rollback;

    int n = 0;
    if (builder.compareAndEat(NAMESPACE_RESOLUTION) ||
        builder.compareAndEat(DOC_NAMESPACE)) {
      n++;
    }
    rollback = builder.mark();

    // Each identifier-separator pair moves the rollback point past itself, and the final
    // identifier, which has no separator after it, is undone for the caller. For `\A\B\C`, n
    // reaches 3, the node covers `\A\B\`, and C is left.
    while ((builder.compareAndEat(IDENTIFIER) || builder.compareAndEat(DOC_IDENTIFIER)) &&
           (builder.compareAndEat(NAMESPACE_RESOLUTION) || builder.compareAndEat(DOC_NAMESPACE))) {
      n++;

      rollback.drop();
      rollback = builder.mark();
    }
    rollback.rollbackTo();

    if (n == 0) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    ns.done(PhpElementTypes.NS_REFERENCE);
    return PhpElementTypes.NS_REFERENCE;
  }
}
