package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The image reference handed to the agent for a push or pull.
 */
public class DockerAgentRepositoryConfigImpl implements DockerAgentRepositoryConfig {
  private final DockerRepositoryModel myModel;

  public DockerAgentRepositoryConfigImpl(@NotNull DockerRepositoryModel model) {
    myModel = model;
  }

  /**
   * "registry/repository:tag", leaving out the registry and the tag where they are not set: for
   * example "localhost:5000/app:1.0" or "app".
   */
  @Override
  public String getQualifiedTag() {
    String registry = StringUtil.trim(myModel.getRegistryAddress());
    String tag = StringUtil.trim(myModel.getTag());
    String result = StringUtil.isEmpty(registry) ? myModel.getRepository() : registry + "/" + myModel.getRepository();
    return StringUtil.isEmpty(tag) ? result : result + ":" + tag;
  }
}
