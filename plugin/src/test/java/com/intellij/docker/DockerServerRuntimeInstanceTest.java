/*
 * Runs a full compose deployment through DockerServerRuntimeInstance. A temporary compose file in
 * a directory named shop becomes the configuration's source, set through a proxy project whose
 * base path is the temporary directory. The server's compose command is true, and deploy reports
 * through a callback into a future. The test expects a ComposeDeploymentRuntime whose project name
 * comes from the compose file's directory, and it checks the display names for a compose source
 * and a Dockerfile source.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.docker.runtimes.ComposeDeploymentRuntime;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DockerServerRuntimeInstanceTest {
  /**
   * Builds a source that reports the given name and type.
   */
  private static DeploymentSource source(String name, DeploymentSourceType<?> type) {
    return new DeploymentSource() {
      public String getPresentableName() { return name; }
      public DeploymentSourceType<?> getType() { return type; }
    };
  }

  @Test
  void deploysAComposeFileWithDockerComposeUp(@TempDir Path dir) throws Exception {
    Path composeFile = Files.writeString(Files.createDirectories(dir.resolve("shop")).resolve("docker-compose.yml"), "version: '2'\n");
    Project project = com.intellij.docker.TestProxies.of(Project.class, java.util.Map.of("getBasePath", dir.toString()));
    DockerDeploymentConfiguration configuration = new DockerDeploymentConfiguration();
    // The helper receives the project, whose base path is the temporary directory, together with
    // the file list.
    DockerDeploymentConfiguration.ProjectAwareHelper.setManySourceFiles(project, configuration, List.of(composeFile.toFile()));
    DeploymentSource source = source("docker-compose.yml", DockerComposeDeploymentSourceType.getInstance());
    DeploymentTask<DockerDeploymentConfiguration> task = new DeploymentTask<>() {
      public DeploymentSource getSource() { return source; }
      public DockerDeploymentConfiguration getConfiguration() { return configuration; }
      public Project getProject() { return project; }
    };
    DockerCloudConfiguration server = new DockerCloudConfiguration();
    // true is a command that exits successfully, so the compose step can succeed without a real
    // compose binary.
    server.setDockerComposePath("true");
    // Runnable::run executes submitted work on the calling thread.
    DockerServerRuntimeInstance instance = new DockerServerRuntimeInstance(server, Runnable::run, List.of());

    CompletableFuture<DeploymentRuntime> deployed = new CompletableFuture<>();
    // Success completes the future with the runtime. An error message fails it with an
    // AssertionError, which get then rethrows wrapped.
    instance.deploy(task, () -> handler -> { }, new ServerRuntimeInstance.DeploymentOperationCallback() {
      public void succeeded(DeploymentRuntime deployment) { deployed.complete(deployment); }
      public void errorOccurred(String errorMessage) { deployed.completeExceptionally(new AssertionError(errorMessage)); }
    });
    // The wait is bounded to 30 seconds, so a callback that never fires fails the test instead of
    // hanging it.
    ComposeDeploymentRuntime runtime = (ComposeDeploymentRuntime)deployed.get(30, TimeUnit.SECONDS);
    // The expected name is the directory that holds the compose file.
    assertEquals("shop", runtime.getComposeProjectName());
    // A compose source's name gets a leading space and an Artifact label, while the Dockerfile
    // source is named by its presentable name alone.
    assertEquals(" Artifact: docker-compose.yml", instance.getDeploymentName(source, configuration));
    assertEquals("Dockerfile", instance.getDeploymentName(source("Dockerfile", new DockerFileDeploymentSourceType()), new DockerDeploymentConfiguration()));
  }
}
