/*
 * Runs compose service commands through a runtime whose compose executable is echo, so each
 * command's stdout is just its own argument list, which the tests split and inspect. The run and
 * up commands add an override compose file after the user's files. The tests read that override
 * back with the project's parser or with SnakeYAML to check its version, top-level volumes and
 * per-service settings. One test parses a version-one file directly, and one checks the argument
 * and version checks up makes before it runs.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ComposeServiceCmdTest {
  /**
   * JUnit injects a fresh temporary directory for each test, and each test writes its compose file
   * here.
   */
  @TempDir Path myDir;

  /** A runtime whose "docker-compose" only echoes its arguments. */
  private static RemoteDockerRuntime echoRuntime() throws Exception {
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    configuration.setDockerComposePath("echo");
    return RemoteDockerRuntime.create(configuration, null);
  }

  private void composeFile(String text) throws Exception {
    // Always named docker-compose.yml, so passing the directory as the configuration path still
    // finds the file.
    Files.writeString(myDir.resolve("docker-compose.yml"), text);
  }

  @Test
  void runLaysAnOverrideOfTheSameVersionOverTheUsersFiles() throws Exception {
    composeFile("""
      version: '2.1'
      services:
        php:
          image: php:8  # the interpreter
          volumes:
            - .:/app
        db:
          image: "mysql"
      """);
    // The configuration path given here is the directory, not the file.
    String stdout = new ComposeServiceRunCmd(echoRuntime())
      .withConfigurationPath(List.of(myDir.toString()))
      .withServiceName("php")
      .withCommand("php", "-r", "echo 1;")
      .withEnvironment(Map.of("HOME_DIR", "$HOME"))
      .withVolumesBinding(new DockerVolumeBindingImpl("vendor", "/app/vendor", false))
      .withName("php_run")
      .execDetached();

    // echo joins its arguments with single spaces, so splitting on spaces recovers them. Arguments
    // that contain spaces are split too, which is why echo 1; shows up as two items in the
    // expected list.
    List<String> args = Arrays.asList(stdout.split(" "));
    // Items 0 to 2 are the user's file flag, the user's file path and the override's flag. Item 3
    // is the override path, which is read separately below.
    assertEquals(List.of("-f", myDir.resolve("docker-compose.yml").toString(), "-f"), args.subList(0, 3));
    // execDetached adds -d and the run command adds --no-deps. The name option comes before the
    // service, and the command comes after it.
    assertEquals(List.of("run", "-d", "--no-deps", "--name", "php_run", "php", "php", "-r", "echo", "1;"), args.subList(4, args.size()));

    // The override must repeat the user's version, 2.1, and declare the named volume vendor at the
    // top level.
    DockerComposeConfigurationV2 override = (DockerComposeConfigurationV2)DockerComposeConfigurationParser.newInstance().parseBean(args.get(3), false);
    assertEquals("2.1", override.getVersion());
    assertEquals(List.of("vendor"), override.getVolumes());
    // The entrypoint is cleared to an empty string so the given command runs as is. The dollar
    // sign in the environment value is doubled, which compose reads as a literal dollar rather
    // than a variable.
    assertEquals(Map.of("entrypoint", "",
                        "command", List.of("php", "-r", "echo 1;"),
                        "environment", Map.of("HOME_DIR", "$$HOME"),
                        "volumes", List.of("vendor:/app/vendor")),
                 override.getServices().get("php"));
  }

  @Test
  void aFileWithServicesAndNoVersionGetsAnOverrideWithServices() throws Exception {
    // This file has no version key, only top-level services.
    composeFile("services:\n  php:\n    image: php\n");
    String[] args = new ComposeServiceRunCmd(echoRuntime()).withConfigurationPath(List.of(myDir.toString()))
      .withServiceName("php").withCommand("php", "-v").execDetached().split(" ");
    // The override keeps the same shape, a services map with no version key. It is read here as
    // raw YAML rather than through the project parser.
    assertEquals(Map.of("services", Map.of("php", Map.of("entrypoint", "", "command", List.of("php", "-v")))),
                 new org.yaml.snakeyaml.Yaml().load(Files.readString(Path.of(args[3]))));
  }

  @Test
  void readsTheServicesOfAVersionOneFile() throws Exception {
    // With neither a version nor a services key, the top-level keys are themselves the services,
    // and the parser reads the file as version one.
    composeFile("""
      # no version: services at the top level
      web:
        image: nginx
        ports: ["8080:80", '8443:443']
        command:
          - nginx
          - -g
          - 'daemon off;'
      worker: {}
      """);
    DockerComposeConfiguration configuration =
      DockerComposeConfigurationParser.newInstance().parseBean(myDir.resolve("docker-compose.yml").toString(), true);
    assertInstanceOf(DockerComposeConfigurationV1.class, configuration);
    // Service order follows the order in the file.
    assertEquals(List.of("web", "worker"), List.copyOf(configuration.getServices().keySet()));
    // Single-quoted, double-quoted, flow and block sequences all yield plain strings.
    assertEquals(List.of("8080:80", "8443:443"), configuration.getServices().get("web").get("ports"));
    assertEquals(List.of("nginx", "-g", "daemon off;"), configuration.getServices().get("web").get("command"));
  }

  @Test
  void upRefusesVolumesFromWithAVersionThreeFileAndNeedsAService() throws Exception {
    composeFile("version: '3.7'\nservices:\n  php:\n    image: php\n");
    DockerVolumesFrom helpers = new DockerVolumesFrom() {
      public String getName() { return "helpers"; }
      public boolean isReadOnly() { return true; }
    };
    ComposeServiceUpCmd up = new ComposeServiceUpCmd(echoRuntime()).withConfigurationPath(List.of(myDir.toString()));
    // No service name is set yet, so exec fails with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, up::exec);
    up.withServiceName("php").withVolumesFrom(helpers);
    // Once a service and volumes_from are set, a version-three file is refused with an
    // ExecutionException whose message names volumes_from.
    ExecutionException e = assertThrows(ExecutionException.class, up::exec);
    assertTrue(e.getMessage().contains("volumes_from"), e.getMessage());
  }

  @Test
  void sharedVolumeIsMountedReadOnlyBesideTheBindings() throws Exception {
    composeFile("version: '2'\nservices:\n  php:\n    image: php\n");
    // Here the configuration path is the file itself rather than its directory.
    String stdout = new ComposeServiceUpCmd(echoRuntime())
      .withConfigurationPath(List.of(myDir.resolve("docker-compose.yml").toString()))
      .withServiceName("php")
      .withVolumesBinding(new DockerVolumeBinding[]{new DockerVolumeBindingImpl("/src", "/app", false)})
      .withSharedVolume(new SharedVolume("helpers", "/opt/helpers"))
      .exec().runProcess().getStdout().trim();
    String[] args = stdout.split(" ");
    // Up for one service adds --exit-code-from and --abort-on-container-exit before the service
    // name.
    assertEquals(List.of("up", "--exit-code-from", "php", "--abort-on-container-exit", "php"), Arrays.asList(args).subList(4, args.length));
    DockerComposeConfigurationV2 override = (DockerComposeConfigurationV2)DockerComposeConfigurationParser.newInstance().parseBean(args[3], false);
    assertEquals(List.of("helpers"), override.getVolumes());
    // Bindings become host:container entries, and the shared volume is appended after them with
    // :ro. The override also declares the shared volume at the top level and sets stdin_open on
    // the service.
    assertEquals(List.of("/src:/app", "helpers:/opt/helpers:ro"), override.getServices().get("php").get("volumes"));
    assertEquals(Boolean.TRUE, override.getServices().get("php").get("stdin_open"));
  }
}
