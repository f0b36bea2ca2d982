/*
 * Models an import tag whose file attribute a file converter turns into the file it names;
 * PhingUtils reads it to gather the imported projects and their targets.
 */
package com.jetbrains.php.phing.dom.predefined;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.php.phing.dom.PhingDomFileConverter;

/**
 * An import of another build file: &lt;import file="..."/&gt;.
 */
public interface PhingPredefinedImportTask extends PhingPredefinedElement {
  @Attribute("file")
  @Convert(PhingDomFileConverter.class)
  GenericAttributeValue<PsiFileSystemItem> findFile();
}
