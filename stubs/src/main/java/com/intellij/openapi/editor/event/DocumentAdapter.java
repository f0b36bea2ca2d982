// Stand-in for the IDE platform's editor DocumentAdapter: a DocumentListener that ignores every change until overridden.
package com.intellij.openapi.editor.event;

public abstract class DocumentAdapter implements DocumentListener {
}
