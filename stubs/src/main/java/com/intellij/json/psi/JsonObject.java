// Stand-in for the IDE platform's JsonObject: a JSON object value and its properties.
package com.intellij.json.psi;

import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public interface JsonObject extends JsonValue {
  default List<JsonProperty> getPropertyList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonProperty.class);
  }

  /** The first property with this name, or null. */
  default JsonProperty findProperty(String name) {
    for (JsonProperty property : getPropertyList()) {
      if (name.equals(property.getName())) return property;
    }
    return null;
  }
}
