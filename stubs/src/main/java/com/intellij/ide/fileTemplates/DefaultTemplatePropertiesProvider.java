// Stand-in for the IDE platform's DefaultTemplatePropertiesProvider: an extension that adds default file-template properties for a directory.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiDirectory;

import java.util.Properties;

public interface DefaultTemplatePropertiesProvider {
  ExtensionPointName<DefaultTemplatePropertiesProvider> EP_NAME = ExtensionPointName.create("com.intellij.defaultTemplatePropertiesProvider");

  void fillProperties(PsiDirectory directory, Properties props);
}
