// Stand-in for the IDE platform's JSON parser: objects of properties (a name, a colon, a value), arrays, strings and
// other literals, marking what is missing or out of place as errors.
package com.intellij.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class JsonParser implements PsiParser {
  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      if (!value(builder)) {
        PsiBuilder.Marker error = builder.mark();
        builder.advanceLexer();
        error.error("A value is expected");
      }
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  /** Parses a value where one starts; false where none does. */
  private static boolean value(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    if (type == JsonElementTypes.L_CURLY) {
      container(builder, JsonElementTypes.R_CURLY, JsonElementTypes.OBJECT);
    }
    else if (type == JsonElementTypes.L_BRACKET) {
      container(builder, JsonElementTypes.R_BRACKET, JsonElementTypes.ARRAY);
    }
    else if (type == JsonElementTypes.STRING || type == JsonElementTypes.WORD) {
      PsiBuilder.Marker literal = builder.mark();
      builder.advanceLexer();
      literal.done(type == JsonElementTypes.STRING ? JsonElementTypes.STRING_LITERAL : JsonElementTypes.LITERAL);
    }
    else {
      return false;
    }
    return true;
  }

  /** An object (of properties) or an array (of values), items separated by commas. */
  private static void container(PsiBuilder builder, IElementType close, IElementType type) {
    PsiBuilder.Marker container = builder.mark();
    builder.advanceLexer();
    while (!builder.eof() && builder.getTokenType() != close) {
      if (type == JsonElementTypes.OBJECT ? !property(builder) : !value(builder)) break;
      if (builder.getTokenType() != JsonElementTypes.COMMA) break;
      builder.advanceLexer();
    }
    if (builder.getTokenType() == close) builder.advanceLexer();
    else builder.error("'" + (close == JsonElementTypes.R_CURLY ? "}" : "]") + "' is expected");
    container.done(type);
  }

  private static boolean property(PsiBuilder builder) {
    PsiBuilder.Marker property = builder.mark();
    if (!value(builder)) {
      property.drop();
      return false;
    }
    if (builder.getTokenType() == JsonElementTypes.COLON) {
      builder.advanceLexer();
      if (!value(builder)) builder.error("A value is expected");
    }
    else {
      builder.error("':' is expected");
    }
    property.done(JsonElementTypes.PROPERTY);
    return true;
  }
}
