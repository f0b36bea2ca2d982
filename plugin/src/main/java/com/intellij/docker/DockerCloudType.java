/*
 * Describes Docker as a kind of remote server, reached through one shared instance and known by
 * the id "docker".
 */
package com.intellij.docker;

import com.intellij.remoteServer.ServerType;

import icons.DockerIcons;

import javax.swing.Icon;

/**
 * The Docker kind of remote server.
 */
public class DockerCloudType extends ServerType<DockerCloudConfiguration> {
  private static final DockerCloudType INSTANCE = new DockerCloudType();

  public static DockerCloudType getInstance() {
    return INSTANCE;
  }

  @Override
  public Icon getIcon() {
    return DockerIcons.Docker;
  }

  @Override
  public String getId() {
    return "docker";
  }

  @Override
  public DockerCloudConfiguration createDefaultConfiguration() {
    // Each call gives a new object, so two servers created this way do not share settings.
    return new DockerCloudConfiguration();
  }
}
