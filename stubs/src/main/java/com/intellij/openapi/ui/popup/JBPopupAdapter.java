// Stand-in for the IDE platform's JBPopupAdapter: a popup listener that does nothing unless overridden.
package com.intellij.openapi.ui.popup;

public abstract class JBPopupAdapter implements JBPopupListener {
}
