// Stand-in for the IDE platform's ConstantNode: a template expression with a fixed value and optional completion choices.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Collection;

public class ConstantNode extends Expression {
  private final Result myValue;
  private final LookupElement[] myLookupElements;

  public ConstantNode(@NotNull String value) {
    this(new TextResult(value), LookupElement.EMPTY_ARRAY);
  }

  public ConstantNode(Result value) {
    this(value, LookupElement.EMPTY_ARRAY);
  }

  private ConstantNode(Result value, LookupElement[] lookupElements) {
    myValue = value;
    myLookupElements = lookupElements;
  }

  public ConstantNode withLookupStrings(String @NotNull ... lookupStrings) {
    return withLookupStrings(Arrays.asList(lookupStrings));
  }

  public ConstantNode withLookupStrings(@NotNull Collection<String> lookupStrings) {
    return new ConstantNode(myValue, lookupStrings.stream().map(LookupElementBuilder::create).toArray(LookupElement[]::new));
  }

  @Override
  public Result calculateResult(ExpressionContext context) {
    return myValue;
  }

  @Override
  public LookupElement[] calculateLookupItems(ExpressionContext context) {
    return myLookupElements;
  }
}
