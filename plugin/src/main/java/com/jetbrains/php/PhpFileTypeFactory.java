/*
 * Registers the PHP file type with the platform after the constructor runs a plugin verification
 * with the injected verifier.
 */
package com.jetbrains.php;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpFileTypeFactory extends FileTypeFactory {
  public PhpFileTypeFactory(UltimateVerifier verifier) {
    PluginVerifier.verifyUltimatePlugin(verifier);
  }

  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    // Extensions are joined with semicolons, so a list of "a" and "b" is registered as "a;b".
    consumer.consume(PhpFileType.INSTANCE, StringUtil.join(PhpFileType.INSTANCE.getExtensions(), ";"));
  }
}
