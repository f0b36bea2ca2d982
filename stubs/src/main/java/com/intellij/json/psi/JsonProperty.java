// Stand-in for the IDE platform's JsonProperty: a "name": value pair of a JSON object.
package com.intellij.json.psi;

import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public interface JsonProperty extends JsonValue {
  default String getName() {
    JsonValue name = getNameElement();
    return name instanceof JsonStringLiteral ? ((JsonStringLiteral)name).getValue()
                                             : name != null ? JsonPsiUtil.stripQuotes(name.getText()) : "";
  }

  /** The key: the first value child. */
  default JsonValue getNameElement() {
    return PsiTreeUtil.getChildOfType(this, JsonValue.class);
  }

  /** The value after the colon, or null when it is missing. */
  default JsonValue getValue() {
    List<JsonValue> values = PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
    return values.size() > 1 ? values.get(1) : null;
  }
}
