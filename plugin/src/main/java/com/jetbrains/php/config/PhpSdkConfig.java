/*
 * Plain XML-bound bean for a PHP SDK setup: version and home as public attributes, a debugger id
 * with a default, and include paths written as path elements with no wrapper tag.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.util.Comparing;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds configuration of PHP SDK: debugger id, home, version and {@link #getIncludePaths()}.
 * Supposed to be loaded/saved to XML and thus requires its serialization not to be broken.
 */
public class PhpSdkConfig {
  @Attribute("version")
  public String version;
  @Attribute("home")
  public String home;

  private String myDebuggerId = "php.debugger.XDebug";

  @Attribute("debugger_id")
  @NotNull
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(@NotNull String debuggerId) {
    myDebuggerId = debuggerId;
  }

  private List<String> includePaths = new ArrayList<String>();

  @Tag("include_paths")
  @AbstractCollection(surroundWithTag = false, elementTag = "path")
  public List<String> getIncludePaths() {
    // Returns the stored list itself, so changes made through it change this config.
    return includePaths;
  }

  public void setIncludePaths(@NotNull List<String> includePaths) {
    this.includePaths = includePaths;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpSdkConfig that = (PhpSdkConfig)o;

    // Equality covers home (compared null-safely), debugger id and include paths; version is not
    // compared, so two configs that differ only in version are equal.
    if (!Comparing.strEqual(home, that.home)) return false;
    if (!myDebuggerId.equals(that.getDebuggerId())) return false;
    if (includePaths != null ? !includePaths.equals(that.includePaths) : that.includePaths != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes only home and include paths, both of which equals also checks, so equal configs still
    // produce equal hashes.
    int result = home != null ? home.hashCode() : 0;
    result = 31 * result + (includePaths != null ? includePaths.hashCode(): 0);
    return result;
  }
}
