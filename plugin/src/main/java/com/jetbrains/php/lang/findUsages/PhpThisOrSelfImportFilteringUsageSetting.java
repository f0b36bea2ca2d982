/*
 * Application-wide persisted setting, saved in usageView.xml, holding one flag for showing $this
 * or self references. The component acts as its own state object: getState hands back the instance
 * itself, and loadState copies saved values onto it.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpThisOrSelfImportFilteringUsageSetting", storages = @Storage("usageView.xml"))
public class PhpThisOrSelfImportFilteringUsageSetting implements PersistentStateComponent<PhpThisOrSelfImportFilteringUsageSetting> {


  /**
   * Returns the single application-level service instance.
   */
  public static PhpThisOrSelfImportFilteringUsageSetting getInstance() {
    return ApplicationManager.getApplication().getService(PhpThisOrSelfImportFilteringUsageSetting.class);
  }

  /**
   * Public uppercase field picked up by the bean serializer; it defaults to false until saved
   * state is loaded.
   */
  public boolean SHOW_THIS_OR_SELF_REFERENCES = false;

  @Nullable
  @Override
  public PhpThisOrSelfImportFilteringUsageSetting getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpThisOrSelfImportFilteringUsageSetting state) {
    // Copying into this instance, rather than replacing it, means callers already holding the
    // service see the restored value.
    XmlSerializerUtil.copyBean(state, this);
  }
}
