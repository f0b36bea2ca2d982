package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkException;
import org.jetbrains.annotations.NotNull;

/**
 * What the interpreter runners share about the Docker engine: host paths in its form, whether it is
 * reached through the local socket, and its failures turned into execution errors.
 */
public final class DockerUtil {
  private DockerUtil() {
  }

  public static @NotNull String toUnixPath(@NotNull String path) {
    return UnixPathUtil.toUnixPath(path);
  }

  /** An account with no API URL uses the local engine's default socket. */
  public static boolean isUnixSocket(@NotNull DockerCloudConfiguration configuration) {
    String apiUrl = configuration.getApiUrl();
    return StringUtil.isEmpty(apiUrl) || apiUrl.startsWith("unix://");
  }

  public static @NotNull ExecutionException propagateNotFoundException(@NotNull WrappedNotFoundException e, @NotNull String imageName) {
    return new RemoteSdkException("Image '" + imageName + "' not found: " + e.getMessage(), e);
  }

  public static @NotNull ExecutionException propagateInternalServerErrorException(@NotNull WrappedInternalServerErrorException e) {
    return new RemoteSdkException(e.getMessage(), e);
  }

  public static @NotNull ExecutionException propagateRemoteSdkException(@NotNull Exception e) {
    return new RemoteSdkException(StringUtil.notNullize(e.getMessage(), e.getClass().getSimpleName()), e);
  }

  /** Throws the cause of e when it is of the given class; otherwise gives e back for the caller to throw. */
  public static <E extends Throwable> @NotNull RuntimeException propagateRuntimeExceptionCause(@NotNull RuntimeException e,
                                                                                              @NotNull Class<E> causeClass) throws E {
    Throwable cause = e.getCause();
    if (causeClass.isInstance(cause)) throw causeClass.cast(cause);
    return e;
  }
}
