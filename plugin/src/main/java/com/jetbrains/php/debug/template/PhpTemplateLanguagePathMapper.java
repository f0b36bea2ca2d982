package com.jetbrains.php.debug.template;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a template language whose templates run as generated PHP say which files are its templates, so that line
 * breakpoints may be put in them. Each template language is one extension.
 */
public abstract class PhpTemplateLanguagePathMapper {
  public static final ExtensionPointName<PhpTemplateLanguagePathMapper> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.templateLanguagePathMapper");

  public abstract boolean isTemplate(@NotNull VirtualFile file);

  public static boolean isTemplateFile(@NotNull VirtualFile file) {
    for (PhpTemplateLanguagePathMapper mapper : EP_NAME.getExtensionList()) {
      if (mapper.isTemplate(file)) return true;
    }
    return false;
  }
}
