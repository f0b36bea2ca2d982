/*
 * Parses PHP namespace declarations and `use` imports, plus the qualifier prefix of namespaced
 * names, into PSI elements through PhpPsiBuilder. parseDeclaration and parseUse each return
 * EMPTY_INPUT without consuming anything unless the current token is their keyword. Both delegate
 * name prefixes to parseReference. parseReference wraps only the qualifier part (leading backslash
 * and `Name\` segments) in NS_REFERENCE and leaves the final identifier for the caller to match.
 * Bodies come from StatementList: fast parsing for a braced body, accurate parsing up to the next
 * declaration for an unbraced one.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BasicPhpStubElementTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.primary.Scalar;

import java.util.List;

public final class Namespace {
  /**
   * If one of these tokens follows the name, `namespace` did not start a declaration, so
   * parseDeclaration rolls back to before the keyword.
   */
  private final static TokenSet STOPS2 = TokenSet.create(PhpTokenTypes.chLPAREN, PhpTokenTypes.SCOPE_RESOLUTION);

  /**
   * Left edge of an unbraced namespace body is the first token that is not plain whitespace, so
   * leading whitespace stays outside while comments bind inside; for [WS, COMMENT, WS] this
   * returns 1, and for all-whitespace it returns the size, binding nothing.
   */
  private static final WhitespacesAndCommentsBinder NON_BRACED_NAMESPACE_LEFT_BINDER = new WhitespacesAndCommentsBinder() {
    @Override
    public int getEdgePosition(List<? extends IElementType> tokens, boolean atStreamEdge, TokenTextGetter getter) {
      for (int i = 0; i < tokens.size(); ++i) {
        if (PhpTokenTypes.WHITE_SPACE != tokens.get(i)) {
          return i;
        }
      }
      return tokens.size();
    }
  };

  /**
   *        {

   NamespaceDeclaration =
   'namespace' ( QualifiedNamespaceName<opt> NamespaceBody  |  QualifiedNamespaceName ';' )

   QualifiedNamespaceName =
   NamespacePart  |  QualifiedNamespaceName '\' NamespacePart

   NamespaceBody =
   '{' NamespaceElement* '}'

   NamespaceElement =
   Statement  |  TopStatement  |  FunctionDeclaration  |  ClassDeclaration  |  InterfaceDeclaration  |  TraitDeclaration  |  ConstantDeclaration

   NamespacePart =
   T_STRING - Keyword

   }
   */

  public static IElementType parseDeclaration(final PhpPsiBuilder builder) {
    // No marker is created yet, so nothing is consumed on this path.
    if (!builder.compare(PhpTokenTypes.kwNAMESPACE)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    final PsiBuilder.Marker ns = builder.mark();
    builder.advanceLexer();
    // `namespace\...` is a relative name, not a declaration; rolling back restores the keyword for
    // expression parsing.
    if (builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    // A qualifier was consumed, so the last segment must be an identifier; otherwise a keyword is
    // accepted as the name (remapped unless it is `namespace` itself), or the name is optional, as
    // in `namespace {`.
    IElementType result = parseReference(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      builder.match(PhpTokenTypes.IDENTIFIER);
    } else if (builder.compare(PhpTokenTypes.tsKEYWORDS)) {
      if (!builder.compare(PhpTokenTypes.kwNAMESPACE)) builder.remapToIdentifier();
      builder.advanceLexer();
    } else {
      builder.compareAndEat(PhpTokenTypes.IDENTIFIER);
    }

    if (builder.compare(STOPS2)) {
      ns.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    // A braced body needs no semicolon; an unbraced declaration must end with `;`.
    final boolean braced = builder.compare(PhpTokenTypes.chLBRACE);
    if (!braced) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    if (braced) {
      StatementList.parseFast(builder);
    } else {
      final PsiBuilder.Marker statementList = builder.mark();
      statementList.setCustomEdgeTokenBinders(NON_BRACED_NAMESPACE_LEFT_BINDER, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
      // The unbraced body ends at the next `namespace` keyword that is not followed by a
      // backslash; `namespace B;` stops it, while `namespace\f();` does not.
      StatementList.parseAccurate(builder, b -> {
        return b.getTokenType() == PhpTokenTypes.kwNAMESPACE && b.lookAhead() != PhpTokenTypes.NAMESPACE_RESOLUTION;
      }, statementList);
    }

    ns.done(BasicPhpStubElementTypes.NAMESPACE);

    return BasicPhpStubElementTypes.NAMESPACE;
  }

  /**
   *
   * NamespaceUseDeclaration =
          'use'
          ( NamespaceUseClause
            ( ',' NamespaceUseClause ) *  |  NamespaceNameAsPrefix NamespaceUseGroupClauses )
       ';'

       NamespaceUseClause =
       QualifiedNamespaceName ( 'as' 'T_STRING' )<opt>

       NamespaceNameAsPrefix =
       QualifiedNamespaceName '\'

       NamespaceUseGroupClauses =
       NamespaceUseGroupClause
       ( ',' NamespaceUseGroupClause ) * ','<opt>

       NamespaceUseGroupClause =
       QualifiedNamespaceName ( 'as' 'T_STRING' )<opt>
   */
  public static IElementType parseUse(final PhpPsiBuilder builder) {
    // Without a leading `use`, nothing is consumed.
    if (!builder.compare(PhpTokenTypes.kwUSE)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    final PsiBuilder.Marker useList = builder.mark();
    builder.advanceLexer();

    // A kind given right after `use` (`function` or `const`) applies to every clause; null lets
    // each clause in a group choose its own.
    IElementType kind = null;
    if (builder.compareAndEat(PhpTokenTypes.kwCONST)) {
      kind = PhpTokenTypes.kwCONST;
    } else if (builder.compareAndEat(PhpTokenTypes.kwFUNCTION)) {
      kind = PhpTokenTypes.kwFUNCTION;
    }

    // Tentatively parse a prefix: if `{` follows, this is a group import such as `use A\B\{C, D};`
    // and the marker later becomes USE_BRACES; otherwise roll back so the first clause re-reads
    // the full name.
    PsiBuilder.Marker braced = builder.mark();
    parseReference(builder);
    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      builder.advanceLexer();
    } else {
      braced.rollbackTo();
      braced = null;
    }

    while (true) {
      // Checking `}` before each clause lets a trailing comma in a group, as in `{C, D,}`, end the
      // loop.
      if (braced != null && builder.compare(PhpTokenTypes.chRBRACE)) {
        break;
      }

      PsiBuilder.Marker use = builder.mark();
      IElementType localKind = kind;
      if (kind == null) {
        if (builder.compareAndEat(PhpTokenTypes.kwCONST)) {
          localKind = PhpTokenTypes.kwCONST;
        } else if (builder.compareAndEat(PhpTokenTypes.kwFUNCTION)) {
          localKind = PhpTokenTypes.kwFUNCTION;
        }
      } else if (builder.compare(PhpTokenTypes.kwCONST) || builder.compare(PhpTokenTypes.kwFUNCTION)) {
        builder.error(PhpFrontBackBundle.message("parsing.error.not.allowed", builder.getTokenText()));
        builder.advanceLexer();
      }

      IElementType result;
      // A function import is wrapped as FUNCTION_CALL covering the qualifier plus the final
      // identifier, and this branch never yields EMPTY_INPUT.
      if (localKind == PhpTokenTypes.kwFUNCTION) {
        PsiBuilder.Marker fun = builder.mark();
        Namespace.parseReference(builder);
        builder.match(PhpTokenTypes.IDENTIFIER);
        result = PhpElementTypes.FUNCTION_CALL;
        fun.done(result);
      } else if (localKind == PhpTokenTypes.kwCONST) {
        result = Scalar.parse(builder);
      } else {
        result = ClassReference.parse(builder);
      }

      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("class.reference")));
      }

      if (builder.compareAndEat(PhpTokenTypes.kwAS)) {
        builder.match(PhpTokenTypes.IDENTIFIER);
      }

      use.done(BasicPhpStubElementTypes.USE);

      // The clause list ends at the first clause not followed by a comma.
      if (!builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
        break;
      }
    }

    if (braced != null) {
      builder.match(PhpTokenTypes.chRBRACE);
      braced.done(PhpElementTypes.USE_BRACES);
    }

    builder.match(PhpTokenTypes.opSEMICOLON);

    useList.done(BasicPhpStubElementTypes.USE_LIST);
    return BasicPhpStubElementTypes.USE_LIST;
  }

  /**
   * Returns NS_REFERENCE when at least one qualifier segment was consumed, else EMPTY_INPUT with
   * the position unchanged.
   */
  public static IElementType parseReference(final PhpPsiBuilder builder) {
    // qualified or regular
    PsiBuilder.Marker res = builder.mark();
    // A `namespace\` prefix is consumed but stays outside the NS_REFERENCE marker; a bare
    // `namespace` is rolled back.
    if (builder.compareAndEat(PhpTokenTypes.kwNAMESPACE)) {
      if (builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION)) {
        res.drop();
      } else {
        res.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
      }
    } else {
      res.drop();
    }

    final PsiBuilder.Marker namespace = builder.mark();
    // Counts consumed qualifier segments, including a leading backslash.
    int ns = 0;
    if (builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION) || builder.compareAndEat(PhpTokenTypes.DOC_NAMESPACE)) {
      ns++;
    }
    // Marker set before each segment so that a final identifier without a following backslash can
    // be un-eaten.
    PsiBuilder.Marker rollback = builder.mark();
    while (true) {
      // In doc comments, an identifier followed directly by whitespace ends the name; the segment
      // is then undone by the rollback below.
      if ((builder.compareAndEat(PhpTokenTypes.IDENTIFIER) || builder.compareAndEat(PhpTokenTypes.DOC_IDENTIFIER)) && builder.rawLookup(0) != PhpTokenTypes.DOC_WHITESPACE) {
        if (builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION) || builder.compareAndEat(PhpTokenTypes.DOC_NAMESPACE)) {
          // A keyword after a backslash is consumed with an error so that parsing continues.
          if (builder.compareAndEat(PhpTokenTypes.tsKEYWORDS)) {
            builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("identifier")));
          }
        } else {
          break;
        }
      } else {
        break;
      }

      ns++;
      rollback.drop();
      rollback = builder.mark();
    }

    // Trace for `\A\B\C`: the leading `\` gives 1, `A\` gives 2, `B\` gives 3, then `C` has no
    // backslash, so it is rolled back; NS_REFERENCE covers `\A\B\` and the caller matches `C`.
    rollback.rollbackTo();

    // A plain name such as `Foo` has no qualifier, so nothing is kept.
    if (0 == ns) {
      namespace.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    } else {
      namespace.done(PhpElementTypes.NS_REFERENCE);
    }

    return PhpElementTypes.NS_REFERENCE;
  }
}
