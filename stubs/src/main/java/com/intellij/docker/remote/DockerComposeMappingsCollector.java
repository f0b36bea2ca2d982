// Stand-in for the Docker plugin's DockerComposeMappingsCollector: the host-to-container path mappings that a compose
// service's bind-mounted volumes give, read from its compose files (services.NAME.volumes, or NAME.volumes in a version 1
// file; "host:container[:mode]" or {source, target}). A relative host path is taken from the main compose file's folder,
// "~" from the user's home; named volumes map no host path. A later file's volume on the same container path wins.
package com.intellij.docker.remote;

import com.intellij.util.PathMappingSettings;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DockerComposeMappingsCollector {
  private final Path myProjectDir;

  public DockerComposeMappingsCollector(String mainComposeFile) {
    Path parent = Path.of(mainComposeFile).toAbsolutePath().getParent();
    myProjectDir = parent == null ? Path.of("").toAbsolutePath() : parent;
  }

  public PathMappingSettings collect(String serviceName, List<String> composeFiles) {
    Map<String, String> byContainerPath = new LinkedHashMap<>();
    for (String composeFile : composeFiles) {
      Object service = service(read(composeFile), serviceName);
      Object volumes = service instanceof Map<?, ?> map ? map.get("volumes") : null;
      if (!(volumes instanceof List<?> list)) continue;
      for (Object volume : list) {
        String source = null, target = null;
        if (volume instanceof String text) {
          String[] parts = text.split(":");
          if (parts.length >= 2) {
            source = parts[0];
            target = parts[1];
          }
        }
        else if (volume instanceof Map<?, ?> map && map.get("source") != null && map.get("target") != null) {
          source = map.get("source").toString();
          target = map.get("target").toString();
        }
        String local = source == null ? null : hostPath(source);
        if (local != null) byContainerPath.put(target, local);
      }
    }
    PathMappingSettings result = new PathMappingSettings();
    byContainerPath.forEach((remote, local) -> result.addMapping(local, remote));
    return result;
  }

  private static Object read(String composeFile) {
    try (Reader reader = Files.newBufferedReader(Path.of(composeFile))) {
      return new Yaml().load(reader);
    }
    catch (IOException | RuntimeException e) {
      return null;
    }
  }

  private static Object service(Object document, String serviceName) {
    if (!(document instanceof Map<?, ?> root)) return null;
    Object services = root.get("services");
    return services instanceof Map<?, ?> map ? map.get(serviceName) : root.get(serviceName);
  }

  /** The host path of a volume's source; null for a named volume. */
  private String hostPath(String source) {
    if (source.startsWith("~")) return Path.of(System.getProperty("user.home") + source.substring(1)).normalize().toString().replace('\\', '/');
    if (!source.startsWith(".") && !source.startsWith("/")) return null;
    return myProjectDir.resolve(source).normalize().toString().replace('\\', '/');
  }
}
