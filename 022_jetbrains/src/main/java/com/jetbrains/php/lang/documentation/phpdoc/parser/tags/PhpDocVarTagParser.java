package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpDocVarTagParser extends PhpDocTagParser {

  @Override
  public boolean parseContents(PhpPsiBuilder builder) {
    if (parseVar(builder)) {
      parseTypes(builder);
      return true;
    }

    // Marks here so that types read without a following variable can be undone and read again
    // below.
    PsiBuilder.Marker start = builder.mark();
    if (parseTypes(builder) && parseVar(builder)) {
      start.drop();
      return true;
    }
    start.rollbackTo();

    // types without a variable are consumed but the tag still counts as incomplete
    parseTypes(builder);
    return false;
  }
}
