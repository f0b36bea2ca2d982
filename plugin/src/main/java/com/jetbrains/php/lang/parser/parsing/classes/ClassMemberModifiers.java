package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class ClassMemberModifiers {
  /**
   * A leading "var" stands alone; any modifiers after it are not part of this list. The check runs
   * before any marker is created, so no node is left on EMPTY_INPUT.
   */
  static public IElementType parseVariableModifiers(PhpPsiBuilder builder) {

    if(!builder.compare(PhpTokenTypes.tsVARIABLE_MODIFIERS) && !mayBeReadonlyKeyword(builder)){
      return PhpElementTypes.EMPTY_INPUT;
    }

    final PsiBuilder.Marker modifiers =  builder.mark();

    if (builder.compareAndEat(PhpTokenTypes.kwVAR)) {
      modifiers.done(PhpElementTypes.MODIFIER_LIST);
      return PhpElementTypes.MODIFIER_LIST;
    }

    parseModifiers(builder);
    modifiers.done(PhpElementTypes.MODIFIER_LIST);
    return PhpElementTypes.MODIFIER_LIST;
  }

  /**
   * Always closes a MODIFIER_LIST node, empty when no modifier is present.
   */
  static public IElementType parseMethodModifiers(PhpPsiBuilder builder) {
    PsiBuilder.Marker modifiers = builder.mark();

    if (builder.compare(PhpTokenTypes.tsMODIFIERS)) {
      parseModifiers(builder);
    }

    modifiers.done(PhpElementTypes.MODIFIER_LIST);
    return PhpElementTypes.MODIFIER_LIST;
  }

  /**
   * Consumes any run of modifiers with no check for order or repeats, so "public public static"
   * passes.
   */
  static private void parseModifiers(PhpPsiBuilder builder) {
    if(!builder.compare(PhpTokenTypes.tsMODIFIERS) && !mayBeReadonlyKeyword(builder))
      builder.error(PhpParserErrors.expected("modifier"));

    while (builder.compare(PhpTokenTypes.tsMODIFIERS) || mayBeReadonlyKeyword(builder)) {
      boolean visibility = builder.compare(PhpTokenTypes.tsVISIBILITY_MODIFIERS);
      builder.advanceLexer();
      if (visibility) {
        parseSetAccess(builder);
      }
    }
  }

  /**
   * "(set)" right after a visibility modifier, as in "public private(set)": the access for writing,
   * with "set" made the keyword that PhpModifierListImpl looks for; nothing is consumed otherwise.
   */
  static public void parseSetAccess(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.chLPAREN) || builder.lookAhead() != PhpTokenTypes.IDENTIFIER) {
      return;
    }
    PsiBuilder.Marker probe = builder.mark();
    builder.advanceLexer();
    if ("set".equalsIgnoreCase(builder.getTokenText()) && builder.lookAhead() == PhpTokenTypes.chRPAREN) {
      builder.remapCurrentToken(PhpTokenTypes.kwSET);
      builder.advanceLexer();
      builder.advanceLexer();
      probe.drop();
    }
    else {
      probe.rollbackTo();
    }
  }

  /**
   * The modifiers a class constant may have (visibility and final), closed as a MODIFIER_LIST; with
   * none there is no list, and EMPTY_INPUT is returned.
   */
  static public IElementType parseConstantModifiers(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.tsVISIBILITY_MODIFIERS) && !builder.compare(PhpTokenTypes.kwFINAL)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker modifiers = builder.mark();
    while (builder.compare(PhpTokenTypes.tsVISIBILITY_MODIFIERS) || builder.compare(PhpTokenTypes.kwFINAL)) {
      builder.advanceLexer();
    }
    modifiers.done(PhpElementTypes.MODIFIER_LIST);
    return PhpElementTypes.MODIFIER_LIST;
  }

  /**
   * "readonly" is no keyword to the lexer; an identifier with that text (in any case) may be one.
   */
  static public boolean mayBeReadonlyKeyword(PhpPsiBuilder builder) {
    return builder.compare(PhpTokenTypes.IDENTIFIER) && "readonly".equalsIgnoreCase(builder.getTokenText());
  }
}
