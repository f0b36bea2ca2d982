// Stand-in for the IDE platform's HTMLParser: parses an HTML file with an HtmlParsing.
package com.intellij.lang.html;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class HTMLParser implements PsiParser {
  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    // The platform's parser first clears the builder's comment tokens, and this stub does not.
    PsiBuilder.Marker file = builder.mark();
    createHtmlParsing(builder).parseDocument();
    file.done(root);
    return builder.getTreeBuilt();
  }

  protected @NotNull HtmlParsing createHtmlParsing(@NotNull PsiBuilder builder) {
    return new HtmlParsing(builder);
  }
}
