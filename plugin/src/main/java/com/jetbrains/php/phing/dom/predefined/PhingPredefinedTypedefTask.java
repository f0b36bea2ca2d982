package com.jetbrains.php.phing.dom.predefined;

/**
 * &lt;typedef name="..." classname="..."/&gt;.
 */
public interface PhingPredefinedTypedefTask extends PhingPredefinedTagDefiningNamedElement {
}
