// Stand-in for the Gherkin plug-in's GherkinParser: builds a feature file's tree of features, scenarios (backgrounds,
// outlines) and their steps (with their doc strings and tables) from the Gherkin lexer stand-in's tokens.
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
        // A step: its keyword, the text after it on its line, and the doc string or table below it.
        PsiBuilder.Marker step = builder.mark();
        builder.advanceLexer();
        if (builder.getTokenType() == GherkinTokenTypes.TEXT) builder.advanceLexer();
        // Only a doc string or table directly below a step is grouped here. A table under an
        // Examples line stays loose pipes and cells.
        if (builder.getTokenType() == GherkinTokenTypes.PYSTRING) parsePystring(builder);
        else if (builder.getTokenType() == GherkinTokenTypes.PIPE) parseTable(builder);
        step.done(GherkinElementTypes.STEP);
        continue;
      }
      // Every token other than a keyword is passed over here without a node of its own, so tags,
      // comments and an Examples line with its table get no element. The Gherkin plug-in's parser,
      // by contrast, builds tag elements and an examples block that holds the example table.
      builder.advanceLexer();
    }
    if (holder != null) holder.done(holderType);
    if (feature != null) feature.done(GherkinElementTypes.FEATURE);
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static void parsePystring(@NotNull PsiBuilder builder) {
    PsiBuilder.Marker pystring = builder.mark();
    while (builder.getTokenType() == GherkinTokenTypes.PYSTRING) builder.advanceLexer();
    pystring.done(GherkinElementTypes.PYSTRING);
  }

  /** A table: its lines as rows (the first its header), each line's cells. */
  private static void parseTable(@NotNull PsiBuilder builder) {
    PsiBuilder.Marker table = builder.mark();
    IElementType rowType = GherkinElementTypes.TABLE_HEADER_ROW;
    while (builder.getTokenType() == GherkinTokenTypes.PIPE || builder.getTokenType() == GherkinTokenTypes.TABLE_CELL) {
      int lineEnd = builder.getOriginalText().toString().indexOf('\n', builder.getCurrentOffset());
      PsiBuilder.Marker row = builder.mark();
      while ((builder.getTokenType() == GherkinTokenTypes.PIPE || builder.getTokenType() == GherkinTokenTypes.TABLE_CELL) &&
             (lineEnd < 0 || builder.getCurrentOffset() < lineEnd)) {
        PsiBuilder.Marker cell = builder.getTokenType() == GherkinTokenTypes.TABLE_CELL ? builder.mark() : null;
        builder.advanceLexer();
        if (cell != null) cell.done(GherkinElementTypes.TABLE_CELL);
      }
      row.done(rowType);
      rowType = GherkinElementTypes.TABLE_ROW;
    }
    table.done(GherkinElementTypes.TABLE);
  }
}
