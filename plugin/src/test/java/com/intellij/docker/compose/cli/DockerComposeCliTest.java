/*
 * Builds docker-compose command lines with the fluent builders from DockerComposeCliUtil and
 * checks the resulting executable, working directory, argument list and environment. Each builder
 * starts from a RemoteDockerRuntime made from a configuration whose only setting is the API URL,
 * which may be null.
 */
package com.intellij.docker.compose.cli;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DockerComposeCliTest {
  private static RemoteDockerRuntime runtime(String apiUrl) throws Exception {
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    configuration.setApiUrl(apiUrl);
    return RemoteDockerRuntime.create(configuration, null);
  }

  @Test
  void upCommandForOneServiceScaled() throws Exception {
    GeneralCommandLine cli = DockerComposeCliUtil.buildUpCommand(runtime("tcp://docker:2375"))
      .withFiles(List.of(Path.of("/app/docker-compose.yml"), Path.of("/app/override.yml")))
      .withDetached(true)
      .withServices("web")
      .withServiceScaled("web", 2)
      .withExitCodeFrom("web")
      .buildCommandLine();
    // The working directory is expected to be the parent directory of the first compose file.
    assertEquals("docker-compose", cli.getExePath());
    assertEquals(new File("/app"), cli.getWorkDirectory());
    // Expected order: every file flag first, then the subcommand and its options, with service
    // names last. Asking for an exit code from a service also adds --abort-on-container-exit, and
    // scaling is written as service=count.
    assertEquals(List.of("-f", "/app/docker-compose.yml", "-f", "/app/override.yml", "up", "-d",
                         "--exit-code-from", "web", "--abort-on-container-exit", "--scale", "web=2", "web"),
                 cli.getParametersList().getList());
    // The API URL is passed on as DOCKER_HOST, and this plain tcp URL sets no TLS verification
    // variable.
    assertEquals("tcp://docker:2375", cli.getEnvironment().get("DOCKER_HOST"));
    assertFalse(cli.getEnvironment().containsKey("DOCKER_TLS_VERIFY"));
  }

  @Test
  void runPutsOptionsBeforeTheServiceAndTheCommandAfterIt() throws Exception {
    GeneralCommandLine cli = DockerComposeCliUtil.buildRunCommand(runtime(null))
      .withRemove()
      .withContainerName("php_run")
      .withPublishPorts(List.of(new DockerComposePort("9000:9000")))
      .withService("php")
      .withCmd(new String[]{"php", "-r", "echo 1;"})
      .buildCommandLine();
    // Options come after run and before the service name. The command follows the service, each
    // element a separate argument with its spaces kept.
    assertEquals(List.of("run", "--rm", "--name", "php_run", "-p", "9000:9000", "php", "php", "-r", "echo 1;"),
                 cli.getParametersList().getList());
  }

  @Test
  void stopAndDownWriteTimeoutOnlyWhenNotTheDefault() throws Exception {
    // A stop with no timeout given adds no timeout flag.
    assertEquals(List.of("stop", "web"),
                 DockerComposeCliUtil.buildStopCommand(runtime(null)).withServices("web").buildCommandLine().getParametersList().getList());
    // A timeout of 0 is still written out, so 0 does not count as the default. The image kind is
    // written by its enum name.
    assertEquals(List.of("down", "--rmi", "local", "--remove-orphans", "--timeout", "0"),
                 DockerComposeCliUtil.buildDownCommand(runtime(null)).withRemoveImages(DockerComposeDownCliBuilder.ImageKind.local)
                   .withRemoveOrphans().withTimeout(0).buildCommandLine().getParametersList().getList());
  }
}
