// Stand-in for the IDE platform's SharedIndexConfigurableMode: whether a kind of shared index is prebuilt or built and downloaded on demand.
package com.intellij.indexing.shared.download;

public enum SharedIndexConfigurableMode {
  PreBuilt, OnDemand
}
