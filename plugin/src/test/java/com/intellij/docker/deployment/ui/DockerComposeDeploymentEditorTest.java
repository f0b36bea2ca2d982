/*
 * Round-trips a compose deployment configuration through DockerComposeDeploymentEditor. resetFrom
 * loads the files, services, environment variables and force-build flag into the editor, and
 * applyTo writes them into a fresh configuration. The applied paths come back relative to the base
 * path of the proxy project, which is the temporary directory.
 */
package com.intellij.docker.deployment.ui;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DockerComposeDeploymentEditorTest {
  @Test
  void roundTripKeepsFilesServicesEnvironmentAndForceBuild(@TempDir Path dir) throws Exception {
    Project project = com.intellij.docker.TestProxies.of(Project.class, java.util.Map.of("getBasePath", dir.toString()));
    DockerDeploymentConfiguration configuration = new DockerDeploymentConfiguration();
    DockerDeploymentConfiguration.ProjectAwareHelper.setManySourceFiles(
      project, configuration, List.of(dir.resolve("docker-compose.yml").toFile(), dir.resolve("docker/dev.yml").toFile()));
    configuration.setServices(List.of("web", "db"));
    configuration.setEnvVars(List.of(new DockerEnvVarImpl("APP_ENV", "dev")));
    // Force-build is set through the source type rather than by a setter on the configuration.
    DockerComposeDeploymentSourceType.getInstance().applyForceBuild(configuration, true);

    DockerComposeDeploymentEditor editor = new DockerComposeDeploymentEditor(project);
    editor.resetFrom(configuration);
    DockerDeploymentConfiguration applied = new DockerDeploymentConfiguration();
    editor.applyTo(applied);

    // The applied paths are relative to the base path. The secondary path uses the platform's
    // separator, which is why the expected value is built with Path.of.
    assertEquals("docker-compose.yml", applied.getSourceFilePath());
    assertEquals(List.of(Path.of("docker", "dev.yml").toString()), applied.getSecondarySourceFiles());
    assertEquals(List.of("web", "db"), applied.getServices());
    assertEquals("APP_ENV", applied.getEnvVars().get(0).getName());
    assertTrue(DockerComposeDeploymentSourceType.getInstance().isForceBuild(applied));
  }
}
