// Stand-in for the IDE platform's JsonArray: a JSON array value.
package com.intellij.json.psi;

public interface JsonArray extends JsonValue {
}
