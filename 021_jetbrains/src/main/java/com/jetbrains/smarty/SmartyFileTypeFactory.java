/*
 * Registers both Smarty file types with the platform, each under its own default extension: "tpl"
 * for templates and "conf" for config files.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class SmartyFileTypeFactory extends FileTypeFactory {

  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(SmartyFileType.INSTANCE, SmartyFileType.INSTANCE.getDefaultExtension());
    consumer.consume(SmartyConfigFileType.INSTANCE, SmartyConfigFileType.INSTANCE.getDefaultExtension());
  }
}
