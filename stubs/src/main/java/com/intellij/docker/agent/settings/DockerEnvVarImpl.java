// Stand-in for the Docker client (agent) that talks to the Docker engine: an environment variable of a
// container, as a settable bean.
package com.intellij.docker.agent.settings;

public class DockerEnvVarImpl implements DockerEnvVar {
  private String myName;
  private String myValue;

  public DockerEnvVarImpl() {
  }

  public DockerEnvVarImpl(String name, String value) {
    myName = name;
    myValue = value;
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Override
  public String getValue() {
    return myValue;
  }

  public void setValue(String value) {
    myValue = value;
  }
}
