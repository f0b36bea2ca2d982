// Stand-in for the Docker plugin's EnvsBuilder: collects the environment variables of a container to
// be created; a later value of a name replaces an earlier one.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EnvsBuilder {
  private final Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvironment;

  public static EnvsBuilder builder() {
    return new EnvsBuilder();
  }

  public EnvsBuilder addEnv(String name, String value) {
    myEnvs.put(name, value);
    return this;
  }

  public EnvsBuilder addEnvs(Map<String, String> envs) {
    myEnvs.putAll(envs);
    return this;
  }

  public EnvsBuilder addEnvs(List<? extends DockerEnvVar> envs) {
    for (DockerEnvVar env : envs) myEnvs.put(env.getName(), env.getValue());
    return this;
  }

  public EnvsBuilder withPassParentEnvironment(boolean passParentEnvironment) {
    myPassParentEnvironment = passParentEnvironment;
    return this;
  }

  public DockerEnvVar[] buildEnvs() {
    return myEnvs.entrySet().stream().map(e -> new DockerEnvVarImpl(e.getKey(), e.getValue())).toArray(DockerEnvVar[]::new);
  }
}
