// Stand-in for the IDE platform's live Template: text segments and the caret's end position.
package com.intellij.codeInsight.template;

public class Template {
  private final StringBuilder myText = new StringBuilder();
  private int myEndOffset = -1;
  private boolean myToReformat;

  public void addTextSegment(String text) {
    myText.append(text);
  }

  public void addEndVariable() {
    myEndOffset = myText.length();
  }

  public void setToReformat(boolean toReformat) {
    myToReformat = toReformat;
  }

  public boolean isToReformat() {
    return myToReformat;
  }

  /** The abbreviation the template is called by; templates made here have none. */
  public String getKey() {
    return "";
  }

  public String getTemplateText() {
    return myText.toString();
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  private boolean myToIndent = true;
  private boolean myToShortenLongNames = true;

  /** Inserts the current value of a variable defined earlier. */
  public void addVariableSegment(String name) {
    myText.append('$').append(name).append('$');
  }

  public void setToIndent(boolean toIndent) {
    myToIndent = toIndent;
  }

  public void setToShortenLongNames(boolean toShortenLongNames) {
    myToShortenLongNames = toShortenLongNames;
  }

  private final java.util.List<String> myVariables = new java.util.ArrayList<>();

  /** A variable the user fills in: its value comes from expression, else from defaultValue. */
  public void addVariable(String name, Expression expression, Expression defaultValue, boolean isAlwaysStopAt) {
    myVariables.add(name);
    myValues.put(name, new Expression[]{expression, defaultValue});
    myText.append('$').append(name).append('$');
  }

  private final java.util.Map<String, Expression[]> myValues = new java.util.HashMap<>();

  /** The first length characters of the text, each variable there given its value (its expression's, else its default's). */
  public String getText(int length, ExpressionContext context) {
    String text = getTemplateText().substring(0, length);
    for (java.util.Map.Entry<String, Expression[]> variable : myValues.entrySet()) {
      Result value = variable.getValue()[0] == null ? null : variable.getValue()[0].calculateResult(context);
      if (value == null && variable.getValue()[1] != null) value = variable.getValue()[1].calculateResult(context);
      text = text.replace("$" + variable.getKey() + "$", value == null ? "" : value.toString());
    }
    return text;
  }

  public void addVariable(String name, Expression defaultValue, boolean isAlwaysStopAt) {
    addVariable(name, defaultValue, defaultValue, isAlwaysStopAt);
  }

  public java.util.List<String> getVariableNames() {
    return myVariables;
  }
}
