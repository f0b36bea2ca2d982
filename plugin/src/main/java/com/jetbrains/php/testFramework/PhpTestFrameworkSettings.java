package com.jetbrains.php.testFramework;

import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Root "settings" element holding all framework configurations.
 */
@Tag("settings")
public class PhpTestFrameworkSettings {

  private List<PhpTestFrameworkConfiguration> myConfigurations = ContainerUtil.newSmartList();

  /**
   * Only these two concrete classes can be read back from XML; other implementations put in the
   * list will not deserialize.
   */
  @XCollection(propertyElementName = "configurations",
               elementTypes = {PhpTestFrameworkConfigurationIml.class, PhpTestFrameworkBySdkConfiguration.class})
  @NotNull
  public List<PhpTestFrameworkConfiguration> getConfigurations() {
    return myConfigurations;
  }

  /**
   * Stores the given list itself, so later changes the caller makes to that list are seen here.
   */
  public void setConfigurations(@NotNull List<PhpTestFrameworkConfiguration> configurations) {
    myConfigurations = configurations;
  }
}
