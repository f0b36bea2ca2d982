// Stand-in for the deployment plugin's WebServerCombo: a combo box of deployment servers, by id and name.
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WebServerCombo extends JPanel implements com.intellij.openapi.Disposable {
  private final JComboBox<String> myComboBox = new JComboBox<>();
  private final List<ChangeListener> myListeners = new CopyOnWriteArrayList<>();
  private Project myProject;
  private Pair<String, String> mySelected = Pair.create(null, null);

  public WebServerCombo(boolean showDefault, int noServersOption, boolean allowEmpty) {
    super(new BorderLayout());
    add(myComboBox, BorderLayout.CENTER);
  }

  public WebServerCombo(boolean showDefault, int noServersOption, boolean allowEmpty, boolean showGroups) {
    this(showDefault, noServersOption, allowEmpty);
  }

  public void setProject(Project project) {
    myProject = project;
  }

  public JComboBox<String> getComboBox() {
    return myComboBox;
  }

  public void addChangeListener(ChangeListener listener) {
    myListeners.add(listener);
  }

  public void addChangeListener(Runnable listener) {
    addChangeListener(e -> listener.run());
  }

  /** The selected group (none here) and server. */
  public Pair<com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap, com.jetbrains.plugins.webDeployment.config.WebServerConfig> getSelectedElement() {
    return Pair.create(null, getSelectedServer());
  }

  /** Selects the server given, or nothing for anything else (a group or null). */
  public void resetToServerOrGroup(Object serverOrGroup) {
    if (serverOrGroup instanceof com.jetbrains.plugins.webDeployment.config.WebServerConfig server) selectServer(server);
    else reset(null);
  }

  /** Selects the server with this id and name. */
  public void reset(Pair<String, String> idAndName) {
    mySelected = idAndName == null ? Pair.create(null, null) : idAndName;
    for (ChangeListener l : myListeners) l.stateChanged(new ChangeEvent(this));
  }

  /** The configured server of the selected id, or null when none is selected or known. */
  public com.jetbrains.plugins.webDeployment.config.WebServerConfig getSelectedServer() {
    String id = mySelected.first;
    return id == null ? null : com.jetbrains.plugins.webDeployment.config.WebServersConfigManager.getInstance(myProject).findServer(id);
  }

  public void selectServer(com.jetbrains.plugins.webDeployment.config.WebServerConfig server) {
    reset(Pair.create(server.getId(), server.getName()));
  }

  public Pair<String, String> getSelectedIdAndName() {
    return mySelected;
  }

  @Override
  public void dispose() {
    myListeners.clear();
  }
}
