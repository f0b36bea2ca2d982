// Stand-in for the RegExp plugin's RegExpParser: builds the tree of a regular expression: a pattern of branches, in them
// groups (each with its pattern; a condition group with its condition first), character classes of characters, ranges and
// predefined classes, and characters; quantifiers, anchors and comments stay tokens of their branch.
package org.intellij.lang.regexp;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

import java.util.EnumSet;

public class RegExpParser implements PsiParser {
  private static final TokenSet GROUP_OPENERS = TokenSet.create(
    RegExpTT.GROUP_BEGIN, RegExpTT.NON_CAPT_GROUP, RegExpTT.NAMED_GROUP, RegExpTT.POS_LOOKAHEAD, RegExpTT.NEG_LOOKAHEAD,
    RegExpTT.POS_LOOKBEHIND, RegExpTT.NEG_LOOKBEHIND, RegExpTT.PYTHON_COND_REF, RegExpTT.PCRE_COND_REF);

  public RegExpParser(EnumSet<RegExpCapability> capabilities) {
  }

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    parsePattern(builder);
    while (!builder.eof()) {
      builder.error("Unmatched closing ')'");
      builder.advanceLexer();
      parsePattern(builder);
    }
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  /** A pattern: its branches, up to the end of the enclosing group. */
  protected void parsePattern(PsiBuilder builder) {
    PsiBuilder.Marker pattern = builder.mark();
    do {
      PsiBuilder.Marker branch = builder.mark();
      while (!builder.eof() && builder.getTokenType() != RegExpTT.UNION && builder.getTokenType() != RegExpTT.GROUP_END) {
        parseAtom(builder);
      }
      branch.done(RegExpElementTypes.BRANCH);
    }
    while (consume(builder, RegExpTT.UNION));
    pattern.done(RegExpElementTypes.PATTERN);
  }

  private void parseAtom(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    PsiBuilder.Marker atom = builder.mark();
    builder.advanceLexer();
    if (GROUP_OPENERS.contains(type)) {
      if (type == RegExpTT.PYTHON_COND_REF || type == RegExpTT.PCRE_COND_REF) {
        parseCondRefName(builder, type);
        expectGroupEnd(builder);
      }
      parsePattern(builder);
      expectGroupEnd(builder);
      atom.done(RegExpElementTypes.GROUP);
    }
    else if (type == RegExpTT.CLASS_BEGIN) {
      while (!builder.eof() && builder.getTokenType() != RegExpTT.CLASS_END) parseClassElement(builder);
      if (!consume(builder, RegExpTT.CLASS_END)) builder.error("Unclosed character class");
      atom.done(RegExpElementTypes.CLASS);
    }
    else if (type == RegExpTT.CHARACTER) atom.done(RegExpElementTypes.CHAR);
    else if (type == RegExpTT.CHAR_CLASS) atom.done(RegExpElementTypes.SIMPLE_CLASS);
    else if (type == RegExpTT.PROPERTY) atom.done(RegExpElementTypes.PROPERTY);
    else atom.drop();
  }

  /** A character, a range of two characters (a "-" first or last in a class is a character), or another class element. */
  private void parseClassElement(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    if (type != RegExpTT.CHARACTER && type != RegExpTT.MINUS) {
      parseAtom(builder);
      return;
    }
    PsiBuilder.Marker range = builder.mark();
    parseChar(builder);
    if (builder.getTokenType() == RegExpTT.MINUS && builder.lookAhead(1) == RegExpTT.CHARACTER) {
      builder.advanceLexer();
      parseChar(builder);
      range.done(RegExpElementTypes.CHAR_RANGE);
    }
    else range.drop();
  }

  private static void parseChar(PsiBuilder builder) {
    PsiBuilder.Marker character = builder.mark();
    builder.advanceLexer();
    character.done(RegExpElementTypes.CHAR);
  }

  /** The name or number in a "(?(name)" condition, up to its closing parenthesis. */
  protected void parseCondRefName(PsiBuilder builder, IElementType condRefType) {
    while (!builder.eof() && builder.getTokenType() != RegExpTT.GROUP_END) {
      builder.advanceLexer();
    }
  }

  private static void expectGroupEnd(PsiBuilder builder) {
    if (!consume(builder, RegExpTT.GROUP_END)) builder.error("Unclosed group");
  }

  private static boolean consume(PsiBuilder builder, IElementType type) {
    if (builder.getTokenType() != type) return false;
    builder.advanceLexer();
    return true;
  }
}
