/*
 * Gives each project one PhingSchema, built with the service and returned as the same instance on
 * every call.
 */
package com.jetbrains.php.phing.dom.schema;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

/**
 * Holds the Phing schema of a project.
 */
public final class PhingSchemaService {
  private final PhingSchema mySchema = new PhingSchema();

  public static PhingSchemaService getInstance(Project project) {
    return ServiceManager.getService(project, PhingSchemaService.class);
  }

  public PhingSchema getSchema() {
    return mySchema;
  }
}
