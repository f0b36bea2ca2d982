/*
 * Keeps the project's PhpSpec settings, storing the list of spec namespace prefixes in phpspec.xml
 * through the platform's persistent-state mechanism, along with configurations saved in an older
 * layout. Per-interpreter and local configurations are not kept here: those accessors delegate to
 * the shared test-framework settings manager and pass the PhpSpec framework type. The nested
 * holder gives that shared manager the old-style configurations, reading them through
 * getConfigurations and clearing them by replacing the stored list. getState and loadState hand
 * the same State object out and in, so whatever the setters change is what gets written.
 */
package com.jetbrains.php.phpspec;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.PhpTestFrameworkBySdkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationIml;
import com.jetbrains.php.testFramework.PhpTestFrameworkOldConfigHolder;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(
        name = "PHPSpec",
        storages = @Storage("phpspec.xml")
)
public class PhpSpecSettingsManager implements PersistentStateComponent<PhpSpecSettingsManager.State> {
  /**
   * Fetched once when the class loads and passed to every delegating call, so every lookup in the
   * shared manager is keyed by the PhpSpec type.
   */
  private static final PhpTestFrameworkType ourFrameworkType = PhpSpecFrameworkType.getInstance();
  private final Project myProject;
  /**
   * Until loadState replaces it, this holds a fresh State's defaults: a single "spec" prefix and
   * no old-style configurations.
   */
  protected PhpSpecSettingsManager.State myState = new PhpSpecSettingsManager.State();

  public static class State {
    /**
     * Defaults to the single entry "spec"; the test descriptor tries each entry as the namespace
     * prefix under which spec classes live.
     */
    private List<String> myPrefixes = ContainerUtil.newSmartList("spec");
    private List<PhpTestFrameworkConfiguration> myOldStyleConfigurations = ContainerUtil.newSmartList();
    /**
     * Null until getConfigurations first runs; after that it is returned as is, and
     * setOldStyleConfigurations does not touch it.
     */
    private List<PhpTestFrameworkConfiguration> myConfigurations = null;

    /**
     * Written as one prefix element per entry, in the v2 collection layout.
     */
    @XCollection(
            elementName = "prefix",
            style = XCollection.Style.v2
    )
    @NotNull
    public List<String> getPrefixes() {
      return this.myPrefixes;
    }

    public void setPrefixes(@NotNull List<String> prefixes) {
      this.myPrefixes = prefixes;
    }

    /**
     * Stored settings elements may be read back as any of the four listed classes; the two private
     * PhpSpec subclasses carry the tag names PhpTestFrameworkSettings and settings_by_sdk.
     */
    @XCollection(
            propertyElementName = "settings",
            elementTypes = {PhpSpecConfiguration.class, PhpSpecBySdkConfiguration.class, PhpTestFrameworkConfigurationIml.class, PhpTestFrameworkBySdkConfiguration.class}
    )
    @NotNull
    public List<PhpTestFrameworkConfiguration> getOldStyleConfigurations() {
      return this.myOldStyleConfigurations;
    }

    /**
     * Each configuration is stamped with the PhpSpec framework type before the list is kept; the
     * given list itself is stored and its elements are changed in place.
     */
    public void setOldStyleConfigurations(@NotNull List<PhpTestFrameworkConfiguration> oldStyleConfigurations) {
      PhpTestFrameworkType frameworkType = PhpSpecFrameworkType.getInstance();
      Iterator<PhpTestFrameworkConfiguration> iterator = oldStyleConfigurations.iterator();

      while(iterator.hasNext()) {
        PhpTestFrameworkConfiguration config = iterator.next();
        config.setFrameworkType(frameworkType);
      }

      this.myOldStyleConfigurations = oldStyleConfigurations;
    }

    @Transient
    public List<PhpTestFrameworkConfiguration> getConfigurations() {
      // Built on the first call: instances of the two PhpSpec subclasses are swapped for their
      // copy(), and all other entries stay the same objects.
      if (this.myConfigurations == null) {
        // PhpSpec-specific configuration subclasses are replaced by plain copies
        this.myConfigurations = this.myOldStyleConfigurations.stream().map((s) -> s instanceof PhpSpecConfiguration || s instanceof PhpSpecBySdkConfiguration ? s.copy() : s).collect(Collectors.toList());
      }

      return this.myConfigurations;
    }

  }

  public static class PhpSpecOldConfigHolder extends PhpTestFrameworkOldConfigHolder {
    public PhpSpecOldConfigHolder() {
    }

    @NotNull
    public PhpTestFrameworkType getFrameworkType() {
      return PhpSpecSettingsManager.ourFrameworkType;
    }

    public List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull Project project) {
      // getState is declared nullable, so an empty list is returned when it gives null.
      PhpSpecSettingsManager.State state = PhpSpecSettingsManager.getInstance(project).getState();
      return state != null ? state.getConfigurations() : ContainerUtil.newSmartList();
    }

    public void removeAllConfigurations(@NotNull Project project) {
      PhpSpecSettingsManager.State state = PhpSpecSettingsManager.getInstance(project).getState();
      if (state != null) {
        // Clears by storing an empty list; a list already built by getConfigurations is left
        // unchanged.
        state.setOldStyleConfigurations(ContainerUtil.emptyList());
      }

    }
  }

  /**
   * Adds no behaviour; it only gives the configuration class the tag name used in the old stored
   * layout.
   */
  @Tag("PhpTestFrameworkSettings")
  private static class PhpSpecConfiguration extends PhpTestFrameworkConfigurationIml {
    private PhpSpecConfiguration() {
    }
  }

  @Tag(
          "settings_by_sdk"
  )
  private static class PhpSpecBySdkConfiguration extends PhpTestFrameworkBySdkConfiguration {
    private PhpSpecBySdkConfiguration() {
    }
  }

  public PhpSpecSettingsManager(@NotNull Project project) {
    this.myProject = project;
  }

  public static PhpSpecSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpSpecSettingsManager.class);
  }

  @NotNull
  public List<String> getPrefixes() {
    return this.myState.getPrefixes();
  }

  public void setPrefixes(@NotNull List<String> prefixes) {
    this.myState.setPrefixes(prefixes);
  }

  @Nullable
  public PhpTestFrameworkConfiguration getLocalConfig() {
    return PhpTestFrameworkSettingsManager.getInstance(this.myProject).getLocalConfig(ourFrameworkType);
  }

  public void setLocalConfig(@Nullable PhpTestFrameworkConfiguration localConfig) {
    PhpTestFrameworkSettingsManager.getInstance(this.myProject).setLocalConfig(ourFrameworkType, localConfig);
  }

  @Nullable
  public PhpTestFrameworkConfiguration getConfigByInterpreter(@Nullable PhpInterpreter interpreter) {
    return PhpTestFrameworkSettingsManager.getInstance(this.myProject).getConfigByInterpreter(ourFrameworkType, interpreter);
  }

  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateByInterpreter(@Nullable PhpInterpreter interpreter) {
    return PhpTestFrameworkSettingsManager.getInstance(this.myProject).getOrCreateByInterpreter(ourFrameworkType, interpreter);
  }

  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateLocal() {
    // The local configuration is the one keyed by a null interpreter, so this matches
    // getOrCreateByInterpreter(null).
    return PhpTestFrameworkSettingsManager.getInstance(this.myProject).getOrCreateByInterpreter(ourFrameworkType, null);
  }

  /**
   * Enabled only when a local configuration exists and its executable path is non-empty;
   * interpreter-specific configurations are not checked.
   */
  public boolean isEnabled() {
    PhpTestFrameworkConfiguration local = PhpTestFrameworkSettingsManager.getInstance(this.myProject).getLocalConfig(ourFrameworkType);
    return local != null && StringUtil.isNotEmpty(local.getExecutablePath());
  }

  @Override
  @Nullable
  public PhpSpecSettingsManager.State getState() {
    return this.myState;
  }

  @Override
  public void loadState(@NotNull PhpSpecSettingsManager.State state) {
    // The loaded object replaces the defaults entirely, including the prefix list.
    this.myState = state;
  }

}
