// Stand-in for the RegExp plugin's RegExpParser: builds the tree of a regular expression (here: the file node with its groups).
package org.intellij.lang.regexp;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.EnumSet;

public class RegExpParser implements PsiParser {
  public RegExpParser(EnumSet<RegExpCapability> capabilities) {
  }

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    while (!builder.eof()) {
      parsePattern(builder);
      if (!builder.eof()) builder.advanceLexer();
    }
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  /** Reads tokens up to the end of the enclosing group. */
  protected void parsePattern(PsiBuilder builder) {
    while (!builder.eof() && builder.getTokenType() != RegExpTT.GROUP_END) {
      IElementType type = builder.getTokenType();
      builder.advanceLexer();
      if (type == RegExpTT.PYTHON_COND_REF || type == RegExpTT.PCRE_COND_REF) {
        parseCondRefName(builder, type);
      }
      else if (type == RegExpTT.GROUP_BEGIN || type == RegExpTT.POS_LOOKAHEAD || type == RegExpTT.NEG_LOOKAHEAD ||
               type == RegExpTT.POS_LOOKBEHIND || type == RegExpTT.NEG_LOOKBEHIND) {
        parsePattern(builder);
        if (builder.getTokenType() == RegExpTT.GROUP_END) builder.advanceLexer();
      }
    }
  }

  /** The name or number in a "(?(name)" condition, up to its closing parenthesis. */
  protected void parseCondRefName(PsiBuilder builder, IElementType condRefType) {
    while (!builder.eof() && builder.getTokenType() != RegExpTT.GROUP_END) {
      builder.advanceLexer();
    }
    if (!builder.eof()) builder.advanceLexer();
  }
}
