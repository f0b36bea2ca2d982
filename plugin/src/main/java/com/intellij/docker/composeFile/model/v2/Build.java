package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * The mapping form of build: the context folder, the Dockerfile and the build arguments.
 */
class Build extends YamlMetaClass {
  Build() {
    super("build");
    addScalarFeature("context", new LocalFolderReferenceType("context")).setRequired();
    addScalarFeature("dockerfile", new LocalPathReferenceType("dockerfile"));
    addFeature(ArrayOrDictionaryHelper.arrayOrDictionaryFeature("args", true));
  }
}
