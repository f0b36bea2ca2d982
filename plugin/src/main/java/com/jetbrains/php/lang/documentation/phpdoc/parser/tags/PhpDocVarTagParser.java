package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpDocVarTagParser extends PhpDocTagParser {

  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    if (parseVar(builder)) {
      parseVariableTypes(builder);
      return true;
    }

    // Marks here so that types read without a following variable can be undone and read again
    // below.
    PsiBuilder.Marker start = builder.mark();
    if (parseVariableTypes(builder) && parseVar(builder)) {
      start.drop();
      return true;
    }
    start.rollbackTo();

    // types without a variable are consumed but the tag still counts as incomplete
    parseVariableTypes(builder);
    return false;
  }

  /**
   * The types of the variable; a tag that takes no types overrides this.
   */
  protected boolean parseVariableTypes(PhpPsiBuilder builder) {
    return parseTypes(builder);
  }

  public static boolean parseVar(PhpPsiBuilder builder) {
    PsiBuilder.Marker tag = builder.mark();

    builder.compareAndEat(DOC_AMPERSAND);
    // An optional "&" and "..." before the variable belong to the variable node. The rollback
    // below undoes them when no variable follows.
    if (builder.compare(DOC_TEXT) && "...".equals(builder.getTokenText())) {
      builder.advanceLexer();
    }

    if (builder.compareAndEat(DOC_VARIABLE)) {
      tag.done(phpDocVariable);
      return true;
    }

    tag.rollbackTo();
    return false;
  }
}
