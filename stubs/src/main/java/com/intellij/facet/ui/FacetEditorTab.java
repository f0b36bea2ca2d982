// Stand-in for the IDE platform's FacetEditorTab: one tab of a facet settings editor.
package com.intellij.facet.ui;

public abstract class FacetEditorTab {
}
