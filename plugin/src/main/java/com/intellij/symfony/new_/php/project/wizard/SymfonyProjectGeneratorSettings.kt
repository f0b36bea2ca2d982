package com.intellij.symfony.new_.php.project.wizard

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph

/**
 * What the Symfony wizard asks: the kind of project, the version of its package ("latest" for the
 * newest) and whether to make a Git repository.
 */
class SymfonyProjectGeneratorSettings {
  private val propertyGraph = PropertyGraph()
  val projectType: GraphProperty<SymfonyProjectType> = propertyGraph.property(SymfonyProjectType.WEB_APP)
  val version: GraphProperty<String> = propertyGraph.property("latest")
  val createGit: GraphProperty<Boolean> = propertyGraph.property(false)
}
