package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlAnything;
import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * The top level of a version 2 compose file: the version, the services by name, and the named
 * networks and volumes they share.
 */
public class ComposeFileV2 extends YamlMetaClass {
  public ComposeFileV2() {
    super("compose-file:v2");
    addStringFeature("version").setRequired();
    YamlMetaClass services = new YamlMetaClass("services");
    services.addFeature(new Field("<any-key>", new Service()).withAnyNameAllowed());
    addObjectFeature(services);
    YamlMetaClass networks = new YamlMetaClass("networks");
    networks.addFeature(new Field("<any-key>", YamlAnything.getInstance()).withAnyNameAllowed());
    addObjectFeature(networks);
    YamlMetaClass volumes = new YamlMetaClass("volumes");
    volumes.addFeature(new Field("<any-key>", YamlAnything.getInstance()).withAnyNameAllowed());
    addObjectFeature(volumes);
  }
}
