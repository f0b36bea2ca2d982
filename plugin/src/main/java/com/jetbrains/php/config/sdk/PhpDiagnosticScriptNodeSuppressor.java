package com.jetbrains.php.config.sdk;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Marks the temporary script files that the IDE writes to ask an interpreter about itself, so they
 * can be told apart from the user's own files.
 */
public final class PhpDiagnosticScriptNodeSuppressor {
  public static final Key<Boolean> DIAGNOSTIC_SCRIPT = Key.create("php.diagnostic.script");

  private PhpDiagnosticScriptNodeSuppressor() {
  }

  public static void suppress(@NotNull VirtualFile file) {
    file.putUserData(DIAGNOSTIC_SCRIPT, Boolean.TRUE);
  }
}
