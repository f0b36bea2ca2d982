// Stand-in for the IDE platform's MyPluginModel: the plug-in manager's list of plug-ins (here: no plug-in to enable).
package com.intellij.ide.plugins.newui;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import java.util.Set;

public class MyPluginModel {
  public MyPluginModel(Project project) {
  }

  public boolean isDisabled(PluginId id) {
    return PluginManagerCore.isDisabled(id);
  }

  public void enableById(Set<PluginId> ids) {
    ids.forEach(PluginManagerCore::enablePlugin);
  }

  public void apply(JComponent parent) throws ConfigurationException {
  }
}
