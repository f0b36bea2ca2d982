// Stand-in for the IDE platform's EffectType: how an effect (underline, box, ...) is drawn under text.
package com.intellij.openapi.editor.markup;

public enum EffectType {

}
