package com.jetbrains.php.phing.dom.predefined;

/**
 * A tag under a task container that no taskdef, typedef or schema entry declares.
 */
public interface PhingPredefinedCustomUnknownElement extends PhingPredefinedCustomElement {
}
