/*
 * Parses PHP namespace declarations, use lists and namespace-qualified name prefixes into PSI
 * nodes. Each public method returns EMPTY_INPUT without consuming anything when its leading token
 * is absent. parseDeclaration and parseUse both call parseReference, which wraps only the
 * qualifier part of a name, such as the `A\B\` of `A\B\C`, and leaves the last identifier to the
 * caller. Markers and rollbacks let a declaration or a group prefix be undone when the tokens that
 * follow show it is something else.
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

public class Namespace {
  private static final TokenSet _STOPS = TokenSet.create(PhpTokenTypes.kwNAMESPACE);
  /**
   * If one of these tokens comes right after the declared name, as in `namespace Foo(` or
   * `namespace Foo::`, the whole declaration is rolled back.
   */
  private static final TokenSet STOPS2 = TokenSet.create(PhpTokenTypes.chLPAREN, PhpTokenTypes.SCOPE_RESOLUTION);

  /**
   * Returns NAMESPACE after wrapping the keyword, name and body, or EMPTY_INPUT with the lexer
   * restored to the keyword, so the caller can parse those tokens again some other way.
   */
  public static IElementType parseDeclaration(PhpPsiBuilder builder) {
    if (!(builder.compare(PhpTokenTypes.kwNAMESPACE))) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker ns = builder.mark();
    builder.advanceLexer();

    // namespace\Name is a namespace-relative name, not a declaration
    if (builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    if (builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION) || builder.compare(PhpTokenTypes.kwNAMESPACE)) {
      builder.error(PhpParserErrors.expected("identifier"));
    }

    // For `namespace A\B\C;` this wraps `A\B\` as NS_REFERENCE, and the next line matches `C`. For
    // `namespace Foo;` it returns EMPTY_INPUT without consuming anything, and the else branch eats
    // `Foo`. For `namespace {` no name is eaten at all.
    IElementType result = parseReference(builder);

    if (result != PhpElementTypes.EMPTY_INPUT) {
      builder.match(PhpTokenTypes.IDENTIFIER);
    }
    else {
      // a keyword in place of the name is consumed and reported
      if (builder.compareAndEat(PhpTokenTypes.tsKEYWORDS)) {
        builder.error(PhpParserErrors.expected("identifier"));
      }
      builder.compareAndEat(PhpTokenTypes.IDENTIFIER);
    }

    /* Followed by a call or static access: not a namespace declaration */
    if (builder.compare(STOPS2)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    // A braced body is parsed as one block. The semicolon form passes the namespace keyword to
    // parseAccurate as its stop set, and the NAMESPACE node closed below spans every statement
    // consumed.
    boolean braced = builder.compare(PhpTokenTypes.chLBRACE);
    if (!braced) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    if (braced) {
      StatementList.parseFast(builder);
    } else {
      StatementList.parseAccurate(builder, _STOPS);
    }
    ns.done(PhpStubElementTypes.NAMESPACE);

    return PhpStubElementTypes.NAMESPACE;
  }

  public static IElementType parseUse(PhpPsiBuilder builder) {
    if (!(builder.compare(PhpTokenTypes.kwUSE))) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker useList = builder.mark();
    builder.advanceLexer();

    IElementType kind = null;
    if (builder.compareAndEat(PhpTokenTypes.kwCONST)) {
      kind = PhpTokenTypes.kwCONST;
    }
    else if (builder.compareAndEat(PhpTokenTypes.kwFUNCTION)) {
      kind = PhpTokenTypes.kwFUNCTION;
    }

    // Tries the group prefix speculatively. For `use A\{b, c};` parseReference eats `A\`, the
    // brace follows, and the marker stays open to become USE_BRACES. For `use A\B;` there is no
    // brace, so the prefix is rolled back and ClassReference parses the full `A\B`.
    PsiBuilder.Marker braced = builder.mark();
    parseReference(builder);

    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      builder.advanceLexer();
    } else {
      braced.rollbackTo();
      braced = null;
    }

    while (true) {
      // Stop parsing if we have braces (not null) and the closing brace is the next token
      if (braced != null && builder.compare(PhpTokenTypes.chRBRACE)) {
        break;
      }

      PsiBuilder.Marker use = builder.mark();

      IElementType localKind = kind;
      // With no kind after `use`, each item may carry its own, as in `use A\{const X, function f,
      // C};`. When a kind was given, a keyword on an item is reported and skipped.
      if (kind == null) {
        if (builder.compareAndEat(PhpTokenTypes.kwCONST)) {
          localKind = PhpTokenTypes.kwCONST;
        }
        else if (builder.compareAndEat(PhpTokenTypes.kwFUNCTION)) {
          localKind = PhpTokenTypes.kwFUNCTION;
        }
      } else {
        if (builder.compare(PhpTokenTypes.kwCONST) || builder.compare(PhpTokenTypes.kwFUNCTION)) {
          builder.error("'" + builder.getTokenText() + "' is not allowed");
          builder.advanceLexer();
        }
      }

      IElementType result;
      if (localKind == PhpTokenTypes.kwFUNCTION) {
        PsiBuilder.Marker fun = builder.mark();
        parseReference(builder);
        builder.match(PhpTokenTypes.IDENTIFIER);
        result = PhpElementTypes.FUNCTION_CALL;
        fun.done(result);
      }
      else if (localKind == PhpTokenTypes.kwCONST) {
        result = Scalar.parse(builder);
      }
      else {
        result = ClassReference.parse(builder);
      }

      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected("class reference"));
      }

      if (builder.compareAndEat(PhpTokenTypes.kwAS)) {
        builder.match(PhpTokenTypes.IDENTIFIER);
      }

      use.done(PhpStubElementTypes.USE);

      // The list ends when no comma follows. A trailing comma in a group, as in `A\{b,}`, works
      // because the loop top breaks on the closing brace before opening a new item.
      if (!builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
        break;
      }
    }

    if (braced != null) {
      builder.match(PhpTokenTypes.chRBRACE);
      braced.done(PhpElementTypes.USE_BRACES);
    }

    builder.match(PhpTokenTypes.opSEMICOLON);
    useList.done(PhpElementTypes.USE_LIST);

    return PhpElementTypes.USE_LIST;
  }

  public static IElementType parseReference(PhpPsiBuilder builder) {
    PsiBuilder.Marker res = builder.mark();

    // A leading `namespace\` is accepted as a relative prefix and stays consumed, outside
    // NS_REFERENCE, even if EMPTY_INPUT is returned later. `namespace` without a following `\` is
    // undone and yields EMPTY_INPUT.
    if (builder.compareAndEat(PhpTokenTypes.kwNAMESPACE) && !builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION)) {
      res.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    res.drop();

    PsiBuilder.Marker namespace = builder.mark();
    int ns = 0;
    if (builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION) || builder.compareAndEat(PhpTokenTypes.DOC_NAMESPACE)) ns++;

    PsiBuilder.Marker rollback = builder.mark();
    while (!(!builder.compareAndEat(PhpTokenTypes.IDENTIFIER) && !builder.compareAndEat(PhpTokenTypes.DOC_IDENTIFIER))
            && builder.rawLookup(0) != PhpTokenTypes.DOC_WHITESPACE) {
      if (builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION) || builder.compareAndEat(PhpTokenTypes.DOC_NAMESPACE)) {
        // a keyword in place of a name part is consumed and reported
        if (builder.compareAndEat(PhpTokenTypes.tsKEYWORDS)) {
          builder.error(PhpParserErrors.expected("identifier"));
        }
        ns++;
        rollback.drop();
        rollback = builder.mark();
      }
      else {
        break;
      }
    }
    // This marker sits just after the last separator kept, so rolling back returns the trailing
    // identifier to the caller. ns counts the separators kept; for `\Foo` it is 1, from the
    // leading separator alone.
    rollback.rollbackTo();

    if (ns == 0) {
      namespace.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    namespace.done(PhpElementTypes.NS_REFERENCE);
    return PhpElementTypes.NS_REFERENCE;
  }
}
