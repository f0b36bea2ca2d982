package com.intellij.docker.compose.configuration.beans;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a compose configuration as a compose file of its version. Strings are always single
 * quoted, so values such as "yes", "8080:80" or "" keep their meaning.
 */
public final class DockerComposeConfigurationSerializer {
  private DockerComposeConfigurationSerializer() {
  }

  public static @NotNull DockerComposeConfigurationSerializer newInstance() {
    return new DockerComposeConfigurationSerializer();
  }

  public void serialize(@NotNull Writer output, @NotNull DockerComposeConfiguration configuration) throws IOException {
    Map<String, Object> root = configuration.accept(new DockerComposeConfiguration.Visitor<>() {
      @Override
      public Map<String, Object> visit(@NotNull DockerComposeConfigurationV1 v1) {
        return new LinkedHashMap<>(v1.getServices());
      }

      @Override
      public Map<String, Object> visit(@NotNull DockerComposeConfigurationV2 v2) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("version", v2.getVersion());
        result.put("services", v2.getServices());
        if (!v2.getVolumes().isEmpty()) {
          Map<String, Object> volumes = new LinkedHashMap<>();
          for (String volume : v2.getVolumes()) volumes.put(volume, Map.of());
          result.put("volumes", volumes);
        }
        return result;
      }
    });
    writeMap(output, root, "");
  }

  private static void writeMap(Writer out, Map<?, ?> map, String indent) throws IOException {
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      out.write(indent + quote(String.valueOf(entry.getKey())) + ":");
      writeValue(out, entry.getValue(), indent);
    }
  }

  private static void writeValue(Writer out, Object value, String indent) throws IOException {
    if (value instanceof Map<?, ?> map) {
      if (map.isEmpty()) {
        out.write(" {}\n");
        return;
      }
      out.write("\n");
      writeMap(out, map, indent + "  ");
    }
    else if (value instanceof List<?> list) {
      if (list.isEmpty()) {
        out.write(" []\n");
        return;
      }
      out.write("\n");
      for (Object item : list) {
        out.write(indent + "  - " + scalar(item) + "\n");
      }
    }
    else {
      out.write(" " + scalar(value) + "\n");
    }
  }

  private static String scalar(Object value) {
    if (value == null) return "null";
    if (value instanceof Boolean || value instanceof Number) return value.toString();
    return quote(value.toString());
  }

  private static String quote(String text) {
    return "'" + text.replace("'", "''") + "'";
  }
}
