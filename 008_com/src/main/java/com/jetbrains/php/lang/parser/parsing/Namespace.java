/*
 * Parses PHP namespace declarations, use statements and namespace prefixes with PsiBuilder
 * markers, returning the element type built or EMPTY_INPUT when nothing was taken.
 * parseDeclaration and parseUse call parseReference for the `A\B\` prefix and then read the final
 * identifier themselves. When the tokens after a namespace keyword are not a declaration,
 * parseDeclaration rolls its marker back so the caller can parse them another way. parseUse builds
 * one USE_LIST holding a USE node per comma-separated item.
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
import com.jetbrains.php.lang.parser.parsing.expressions.primary.Scalar;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.DOC_IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.DOC_NAMESPACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.NAMESPACE_RESOLUTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.SCOPE_RESOLUTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwAS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCONST;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwFUNCTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwNAMESPACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwUSE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSEMICOLON;
import static com.jetbrains.php.lang.parser.PhpElementTypes.USE_BRACES;
import static com.jetbrains.php.lang.parser.PhpElementTypes.USE_LIST;

public class Namespace {
  /**
   * _STOPS ends an unbraced namespace body at the next namespace keyword; STOPS2 marks a name used
   * as a call or static access rather than declared.
   */
  private static final TokenSet _STOPS = TokenSet.create(kwNAMESPACE);
  private static final TokenSet STOPS2 = TokenSet.create(chLPAREN, SCOPE_RESOLUTION);

  public static IElementType parseDeclaration(PhpPsiBuilder builder) {
    if (!builder.compare(kwNAMESPACE)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    final PsiBuilder.Marker ns = builder.mark();
    builder.advanceLexer();

    // `namespace\foo` is a relative name, not a declaration, so nothing is consumed.
    if (builder.compare(NAMESPACE_RESOLUTION)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    if (builder.compare(NAMESPACE_RESOLUTION) || builder.compare(kwNAMESPACE)) {
      builder.error(PhpParserErrors.expected("identifier"));
    }
    // After a prefix the last name part is required and a missing one is reported; without a
    // prefix the name is optional, as in the global `namespace {` form.
    IElementType result = parseReference(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      builder.match(IDENTIFIER);
    } else {
      builder.compareAndEat(IDENTIFIER);
    }
    // A name followed by `(` or `::` is an expression, so the whole attempt is undone.
    if (builder.compare(STOPS2)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    // The braced form passes no stop tokens; the unbraced form needs a semicolon and its
    // statements run up to the next namespace keyword.
    final boolean braced = builder.compare(chLBRACE);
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

    // A const or function keyword right after use applies to every item; null lets each item name
    // its own.
    IElementType kind = null;
    if (builder.compareAndEat(kwCONST)) {
      kind = kwCONST;
    }
    else if (builder.compareAndEat(kwFUNCTION)) {
      kind = kwFUNCTION;
    }

    IElementType result;

    // The prefix is parsed speculatively: `use A\{B, C};` keeps it and opens a USE_BRACES group,
    // while `use A\B;` rolls back so the item loop reads the whole name again.
    PsiBuilder.Marker braced = builder.mark();
    parseReference(builder);
    if (builder.compare(chLBRACE)) {
      builder.advanceLexer();
    }
    else {
      braced.rollbackTo();
      braced = null;
    }

    do {
      PsiBuilder.Marker use = builder.mark();
      IElementType localKind = kind;
      if (kind == null) {
        if (builder.compareAndEat(kwCONST)) {
          localKind = kwCONST;
        }
        else if (builder.compareAndEat(kwFUNCTION)) {
          localKind = kwFUNCTION;
        }
      }
      else if (builder.compare(kwCONST) || builder.compare(kwFUNCTION)) {
        builder.error("'" + builder.getTokenText() + "' is not allowed");
        builder.advanceLexer();
      }

      // Function items become a FUNCTION_CALL node of prefix plus name; const items go to Scalar
      // and all others to ClassReference.
      if (localKind == kwFUNCTION) {
        PsiBuilder.Marker fun = builder.mark();
        parseReference(builder);
        builder.match(IDENTIFIER);
        result = PhpElementTypes.FUNCTION_CALL;
        fun.done(result);
      }
      else if (localKind == kwCONST) {
        result = Scalar.parse(builder);
      }
      else {
        result = ClassReference.parse(builder);
      }
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected("class reference"));
      }
      if (builder.compareAndEat(kwAS)) {
        builder.match(IDENTIFIER);
      }
      use.done(PhpStubElementTypes.USE);
    }
    while (builder.compareAndEat(opCOMMA));

    if (braced != null) {
      builder.match(chRBRACE);
      braced.done(USE_BRACES);
    }
    builder.match(opSEMICOLON);
    useList.done(USE_LIST);

    return USE_LIST;
  }

  public static IElementType parseReference(PhpPsiBuilder builder) {
    if (builder.compareAndEat(kwNAMESPACE)) {
      builder.match(NAMESPACE_RESOLUTION);
    }
    final PsiBuilder.Marker namespace = builder.mark();
    int ns = 0;
    if (builder.compareAndEat(NAMESPACE_RESOLUTION) || builder.compareAndEat(DOC_NAMESPACE)) {
      ++ns;
    }
    // Each identifier and separator pair is committed by moving this mark, and the final rollback
    // undoes a trailing identifier with no separator. For `A\B\C` the count reaches 2, the
    // reference covers `A\B\` and `C` is left for the caller.
    PsiBuilder.Marker rollback = builder.mark();
    while ((builder.compareAndEat(IDENTIFIER) || builder.compareAndEat(DOC_IDENTIFIER))
              && (builder.compareAndEat(NAMESPACE_RESOLUTION) || builder.compareAndEat(DOC_NAMESPACE))) {
      ++ns;
      rollback.drop();
      rollback = builder.mark();
    }
    rollback.rollbackTo();
    // A leading `namespace\` taken above stays consumed even when no reference is built.
    if (ns == 0) {
      namespace.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    namespace.done(PhpElementTypes.NS_REFERENCE);
    return PhpElementTypes.NS_REFERENCE;
  }
}
