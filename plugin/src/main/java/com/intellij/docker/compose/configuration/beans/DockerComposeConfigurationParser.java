package com.intellij.docker.compose.configuration.beans;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads a compose file: with a version key, or with a map under "services" (the Compose Specification's form, where
 * the version is left out), it is a version 2 (or later) file with its services under "services", else a version 1
 * file with the services at the top level.
 */
public final class DockerComposeConfigurationParser {
  private DockerComposeConfigurationParser() {
  }

  public static @NotNull DockerComposeConfigurationParser newInstance() {
    return new DockerComposeConfigurationParser();
  }

  /**
   * @param lenient whether a file that can't be read gives an empty configuration rather than failing
   */
  public @NotNull DockerComposeConfiguration parseBean(@NotNull String filePath, boolean lenient) throws IOException {
    String text;
    try {
      text = Files.readString(Path.of(filePath), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      if (!lenient) throw e;
      text = "";
    }
    return parse(text, lenient);
  }

  public @NotNull DockerComposeConfiguration parse(@NotNull String text, boolean lenient) throws IOException {
    Map<?, ?> root = new LinkedHashMap<>();
    try {
      Object document = new Yaml().load(text);
      if (document instanceof Map<?, ?> map) root = map;
      else if (document != null && !lenient) throw new IOException("A compose file must be a mapping");
    }
    catch (YAMLException e) {
      if (!lenient) throw new IOException(e.getMessage(), e);
    }
    if (!root.containsKey("version") && !(root.get("services") instanceof Map)) {
      return new DockerComposeConfigurationV1(services(root));
    }
    Object services = root.get("services");
    Object volumes = root.get("volumes");
    return new DockerComposeConfigurationV2(root.containsKey("version") ? String.valueOf(root.get("version")) : "",
                                            services instanceof Map ? services((Map<?, ?>)services) : new LinkedHashMap<>(),
                                            volumes instanceof Map ? new ArrayList<>(names((Map<?, ?>)volumes)) : new ArrayList<>());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, Object>> services(Map<?, ?> services) {
    Map<String, Map<String, Object>> result = new LinkedHashMap<>();
    services.forEach((name, service) -> result.put(String.valueOf(name), service instanceof Map
                                                                 ? (Map<String, Object>)service
                                                                 : new LinkedHashMap<>()));
    return result;
  }

  private static List<String> names(Map<?, ?> map) {
    List<String> result = new ArrayList<>();
    for (Object key : map.keySet()) result.add(String.valueOf(key));
    return result;
  }
}
