// Stand-in for the IDE platform's PlatformCoreDataKeys: core data keys.
package com.intellij.openapi.actionSystem;

public class PlatformCoreDataKeys {
  public static final DataKey<String> HELP_ID = DataKey.create("helpId");
}
