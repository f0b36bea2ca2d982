// Stand-in for the IDE platform's NewLibraryConfiguration: a library the user asked to create.
package com.intellij.openapi.roots.libraries;

public abstract class NewLibraryConfiguration {
}
