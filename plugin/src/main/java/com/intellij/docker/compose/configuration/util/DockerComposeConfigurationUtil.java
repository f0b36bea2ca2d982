package com.intellij.docker.compose.configuration.util;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerComposeConfigurationUtil {
  private static final String[] DEFAULT_FILE_NAMES = {"docker-compose.yml", "docker-compose.yaml"};

  private DockerComposeConfigurationUtil() {
  }

  /**
   * The compose files named by the paths, in order: a file as it is, a folder by the
   * docker-compose.yml (or .yaml) in it.
   *
   * @throws FileNotFoundException for a path with no compose file
   */
  public static @NotNull List<Path> findConfigurationFiles(@NotNull List<String> paths) throws FileNotFoundException {
    List<Path> result = new ArrayList<>();
    for (String next : paths) {
      Path path = Path.of(next);
      if (Files.isDirectory(path)) {
        for (String name : DEFAULT_FILE_NAMES) {
          if (Files.isRegularFile(path.resolve(name))) {
            path = path.resolve(name);
            break;
          }
        }
      }
      if (!Files.isRegularFile(path)) {
        throw new FileNotFoundException("Compose file not found: " + next);
      }
      result.add(path);
    }
    return result;
  }

  /**
   * Compose reads "$NAME" in values as a variable of its own environment; "$$" stands for a plain
   * "$", so values keep their dollar signs for the container.
   */
  /** A command's arguments as a compose file holds them: "$" doubled, since docker-compose reads "$" as a variable reference. */
  public static String @Nullable [] escapeDollarSigns(String @Nullable [] command) {
    if (command == null) return null;
    String[] result = new String[command.length];
    for (int i = 0; i < command.length; i++) result[i] = command[i] == null ? null : command[i].replace("$", "$$");
    return result;
  }

  public static @Nullable Map<String, String> escapeDollarSigns(@Nullable Map<String, String> environment) {
    if (environment == null) return null;
    Map<String, String> result = new LinkedHashMap<>();
    environment.forEach((name, value) -> result.put(name, value == null ? null : value.replace("$", "$$")));
    return result;
  }
}
