// Stand-in for the IDE platform's ILazyParseableElementType: a node type whose children are parsed from its text on demand.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ILazyParseableElementType extends IElementType implements ILazyParseableElementTypeBase {
  public ILazyParseableElementType(@NotNull String debugName) {
    this(debugName, null);
  }

  public ILazyParseableElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public ILazyParseableElementType(@NotNull String debugName, @Nullable Language language, boolean register) {
    super(debugName, language, register);
  }

  /** Parses the chameleon's text with the parser definition of this type's language. */
  @Override
  public ASTNode parseContents(@NotNull ASTNode chameleon) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage());
    ASTNode parent = chameleon.getTreeParent();
    PsiElement context = parent != null ? parent.getPsi() : null;
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(
      context != null ? context.getProject() : null, chameleon, null, getLanguage(), chameleon.getChars());
    return definition.createParser(context != null ? context.getProject() : null).parse(this, builder).getFirstChildNode();
  }

  /** The node for a chameleon of this type; null for the default lazy node. */
  public @Nullable ASTNode createNode(CharSequence text) {
    return null;
  }
}
