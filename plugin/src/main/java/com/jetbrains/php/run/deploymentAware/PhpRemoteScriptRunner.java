package com.jetbrains.php.run.deploymentAware;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.sdk.PhpConfigScript;
import com.jetbrains.php.config.sdk.PhpLocalScriptRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a configuration script on a local web server: the script is put into the server's folder, its output read
 * through the server's URL, and the script removed again.
 */
public final class PhpRemoteScriptRunner {
  private PhpRemoteScriptRunner() {
  }

  public static <T> T executeScriptOnLocalServer(@NotNull PhpConfigScript<T> script, @NotNull String scriptFileName,
                                                 @NotNull String localPath, @NotNull String url, @Nullable Project project)
    throws IOException, PhpConfigScript.ScriptParseException {
    ModalityState modalityState = ModalityState.defaultModalityState();
    VirtualFile scriptFile = PhpLocalScriptRunner.putFile(script, localPath, scriptFileName, modalityState, project);
    try (InputStream stream = new URL(url).openStream()) {
      return script.parseScriptOutput(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
    }
    finally {
      PhpLocalScriptRunner.removeFile(project, modalityState, scriptFile);
    }
  }
}
