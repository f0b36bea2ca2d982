package com.jetbrains.php.remote.docker.compose;

import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Drops the "service_1  | " prefix that docker-compose puts before each line of a service's output,
 * so the run shows the process output alone; other text passes unchanged.
 */
public class PhpDockerComposePrefixProcessor {
  private final @Nullable Pattern myPrefix;
  private final AnsiEscapeDecoder.ColoredTextAcceptor myAcceptor;
  private boolean myLineStart = true;

  public PhpDockerComposePrefixProcessor(@Nullable String serviceName, @NotNull AnsiEscapeDecoder.ColoredTextAcceptor acceptor) {
    // compose names a service's container <project>_<service>_<n> or <project>-<service>-<n>, or the service alone
    myPrefix = serviceName == null ? null : Pattern.compile("^(?:\\S*[_-])?" + Pattern.quote(serviceName) + "(?:[_-]\\d+)?\\s*\\|\\s?");
    myAcceptor = acceptor;
  }

  public void accept(@NotNull List<Pair<String, Key>> chunks) {
    for (Pair<String, Key> chunk : chunks) {
      String text = chunk.first;
      if (myLineStart && myPrefix != null) {
        text = myPrefix.matcher(text).replaceFirst("");
      }
      if (!chunk.first.isEmpty()) myLineStart = chunk.first.endsWith("\n");
      if (!text.isEmpty()) myAcceptor.coloredTextAvailable(text, chunk.second);
    }
  }
}
