// Stand-in for the IDE platform's HtmlFormattingModelBuilder: the HTML formatter's model builder.
package com.intellij.lang.html;

import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;

public class HtmlFormattingModelBuilder implements FormattingModelBuilder {
  /** The formatting engine is not here: no model. */
  @Override
  public FormattingModel createModel(FormattingContext formattingContext) {
    return null;
  }
}
