// Stand-in for the IDE platform's FormattingModelBuilder: builds a language's formatting model.
package com.intellij.formatting;

public interface FormattingModelBuilder {
  FormattingModel createModel(FormattingContext formattingContext);
}
