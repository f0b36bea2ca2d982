/*
 * Registers the Smarty template and config file types with the IDE, each tied to the default
 * extension that the type itself reports.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class SmartyFileTypeFactory extends FileTypeFactory {
  /**
   * The platform supplies the consumer, and each consume call adds one type-to-extension mapping.
   */
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(SmartyFileType.INSTANCE, SmartyFileType.INSTANCE.getDefaultExtension());
    consumer.consume(SmartyConfigFileType.INSTANCE, SmartyConfigFileType.INSTANCE.getDefaultExtension());
  }
}
