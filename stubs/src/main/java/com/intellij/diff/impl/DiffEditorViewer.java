// Stand-in for the IDE platform's DiffEditorViewer: a diff shown in an editor tab.
package com.intellij.diff.impl;

import com.intellij.openapi.Disposable;

public interface DiffEditorViewer extends Disposable {
}
