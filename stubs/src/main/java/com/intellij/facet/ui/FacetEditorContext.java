// Stand-in for the IDE platform's FacetEditorContext: what a facet settings editor is opened on.
package com.intellij.facet.ui;

public interface FacetEditorContext {
}
