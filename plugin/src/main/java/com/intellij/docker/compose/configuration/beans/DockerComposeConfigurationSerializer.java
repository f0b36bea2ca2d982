/*
 * Turns a compose configuration into YAML text on a writer. A visitor picks the top-level layout
 * by the configuration's version, and SnakeYAML then writes that map in block style. A version 1
 * configuration gives its services as the top-level keys. The other kind gives an optional version
 * key, a services key and, when named volumes exist, a volumes key.
 */
package com.intellij.docker.compose.configuration.beans;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Writes a compose configuration as a compose file of its version. Strings that would read back as
 * another type, such as "yes" or "8080:80", are quoted.
 */
public final class DockerComposeConfigurationSerializer {
  private DockerComposeConfigurationSerializer() {
  }

  public static @NotNull DockerComposeConfigurationSerializer newInstance() {
    return new DockerComposeConfigurationSerializer();
  }

  public void serialize(@NotNull Writer output, @NotNull DockerComposeConfiguration configuration) throws IOException {
    // The visitor's result is the whole document root. LinkedHashMap keeps keys in insertion
    // order, so the file lists version, services and volumes in that order.
    Map<String, Object> root = configuration.accept(new DockerComposeConfiguration.Visitor<>() {
      @Override
      public Map<String, Object> visit(@NotNull DockerComposeConfigurationV1 v1) {
        return new LinkedHashMap<>(v1.getServices());
      }

      @Override
      public Map<String, Object> visit(@NotNull DockerComposeConfigurationV2 v2) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!v2.getVersion().isEmpty()) result.put("version", v2.getVersion());
        result.put("services", v2.getServices());
        if (!v2.getVolumes().isEmpty()) {
          Map<String, Object> volumes = new LinkedHashMap<>();
          // Each named volume maps to an empty mapping, so the volume db_data is written as
          // "db_data: {}" under volumes.
          for (String volume : v2.getVolumes()) volumes.put(volume, Map.of());
          result.put("volumes", volumes);
        }
        return result;
      }
    });
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    new Yaml(options).dump(root, output);
  }
}
