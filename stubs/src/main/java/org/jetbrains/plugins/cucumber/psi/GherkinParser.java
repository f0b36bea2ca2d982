// Stand-in for the Gherkin plug-in's GherkinParser: builds a feature file's tree of features, scenarios (backgrounds,
// outlines) and their steps from the Gherkin lexer stand-in's tokens.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class GherkinParser implements PsiParser {
  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    PsiBuilder.Marker feature = null;
    PsiBuilder.Marker holder = null;
    IElementType holderType = null;
    while (!builder.eof()) {
      IElementType type = builder.getTokenType();
      if (type == GherkinTokenTypes.FEATURE_KEYWORD) {
        if (holder != null) holder.done(holderType);
        if (feature != null) feature.done(GherkinElementTypes.FEATURE);
        holder = null;
        feature = builder.mark();
      }
      else if (type == GherkinTokenTypes.SCENARIO_KEYWORD || type == GherkinTokenTypes.BACKGROUND_KEYWORD ||
               type == GherkinTokenTypes.SCENARIO_OUTLINE_KEYWORD) {
        if (holder != null) holder.done(holderType);
        holder = builder.mark();
        holderType = type == GherkinTokenTypes.SCENARIO_OUTLINE_KEYWORD ? GherkinElementTypes.SCENARIO_OUTLINE : GherkinElementTypes.SCENARIO;
      }
      else if (type == GherkinTokenTypes.STEP_KEYWORD) {
        // A step: its keyword and the text after it on its line.
        PsiBuilder.Marker step = builder.mark();
        builder.advanceLexer();
        if (builder.getTokenType() == GherkinTokenTypes.TEXT) builder.advanceLexer();
        step.done(GherkinElementTypes.STEP);
        continue;
      }
      builder.advanceLexer();
    }
    if (holder != null) holder.done(holderType);
    if (feature != null) feature.done(GherkinElementTypes.FEATURE);
    file.done(root);
    return builder.getTreeBuilt();
  }
}
