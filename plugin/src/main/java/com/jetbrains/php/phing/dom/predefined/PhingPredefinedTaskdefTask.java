package com.jetbrains.php.phing.dom.predefined;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.php.phing.dom.PhingDomFileConverter;

/**
 * &lt;taskdef name="..." classname="..."/&gt;, or &lt;taskdef file="..."/&gt; for a file of definitions.
 */
public interface PhingPredefinedTaskdefTask extends PhingPredefinedTagDefiningNamedElement {
  @Attribute("file")
  @Convert(PhingDomFileConverter.class)
  GenericAttributeValue<PsiFileSystemItem> findFile();
}
