// Stand-in for the IDE platform's RoamingType: whether stored settings travel with the user's synced settings.
package com.intellij.openapi.components;

public enum RoamingType {
  DEFAULT, PER_OS, DISABLED
}
