/*
 * A combo box with a browse button for choosing one of a project's configured PHP servers, listed
 * in name order after a leading no-server entry. reset rebuilds the model from the project
 * configuration. A requested server that no longer exists stays selected as a red error entry.
 * reset also re-wires the button to open the servers settings and reset again afterwards.
 * Listeners from addChangeListener hear about each combo action and the end of each reset.
 * setAllowNoServer must be called before reset to choose how the no-server entry is drawn.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.EventDispatcher;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersConfigurable;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpServerComboBox extends ComboboxWithBrowseButton {

  /**
   * Rendered as HTML by both no-server items, so the angle brackets are written as entities.
   */
  private static final String NO_SERVER = "&lt;no server&gt;";

  /**
   * Kept so a later reset can remove the previous button listener before adding one bound to the
   * new project.
   */
  private ActionListener buttonActionListener = null;
  private ActionListener comboActionListener = null;
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  /**
   * Chooses between the plain and the red no-server item; it is read only when reset runs.
   */
  private boolean myAllowNoServer = false;

  public PhpServerComboBox() {
    super(new ComboBox());
    final JComboBox comboBox = getComboBox();
    final ListCellRendererWrapper<PhpServerItem> listCellRendererWrapper = new ListCellRendererWrapper<PhpServerItem>() {
      @Override
      public void customize(JList list, PhpServerItem phpServerItem, int index, boolean selected, boolean hasFocus) {
        // Swing may render a null value, for instance for an empty selection; the cell then keeps
        // the wrapper's defaults.
        if (phpServerItem == null) {
          return;
        }
        phpServerItem.render(this);
      }
    };
    comboBox.setRenderer(listCellRendererWrapper);

    // Fixes the preferred width at 200 while keeping the computed height.
    setPreferredSize(new Dimension(200, getPreferredSize().height));
  }

  public void reset(@NotNull Project project) {
    // Passing the current selection's name keeps the chosen server, or its missing name, across
    // the refresh.
    reset(project, getSelectedServerName());
  }

  public void reset(@NotNull final Project project, @Nullable String selectedServerName) {
    List<PhpServer> servers = PhpProjectConfigurationFacade.getInstance(project).getServers();
    List<PhpRegularServerItem> regularServerItems = new ArrayList<PhpRegularServerItem>();
    for (PhpServer server : servers) {
      regularServerItems.add(new PhpRegularServerItem(server));
    }
    // Sorted by compareTo, so case-insensitively by name.
    Collections.sort(regularServerItems);

    final List<PhpServerItem> serverItems = new ArrayList<PhpServerItem>();
    // The no-server entry is always first in the list.
    serverItems.add(myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM);

    final PhpServerItem selectedItem;
    if (selectedServerName == null) {
      selectedItem = myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM;
    }
    else {
      boolean found = false;
      PhpRegularServerItem regularServerItem = null;
      for (PhpRegularServerItem item : regularServerItems) {
        if (selectedServerName.equals(item.getServer().getName())) {
          found = true;
          regularServerItem = item;
          break;
        }
      }
      // A name not matching any configured server becomes an error item placed right after the
      // no-server entry.
      selectedItem = found ? regularServerItem : new PhpErrorServerItem(selectedServerName);
      if (!found) {
        serverItems.add(selectedItem);
      }
    }

    // Example: servers beta and alpha with requested name gamma give the order no-server, red
    // gamma, alpha, beta, with gamma selected.
    serverItems.addAll(regularServerItems);

    getComboBox().setModel(new CollectionComboBoxModel(serverItems, selectedItem));
    getComboBox().setSelectedItem(selectedItem);
    // The combo listener is added only once across resets, since it does not depend on the
    // project.
    if (comboActionListener == null) {
      comboActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          fireChanged();
        }
      };
      getComboBox().addActionListener(comboActionListener);
    }

    // Removing the old listener keeps repeated resets from stacking handlers that would each open
    // the settings dialog.
    if (buttonActionListener != null) {
      getButton().removeActionListener(buttonActionListener);
    }

    buttonActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String selectedServerName = getSelectedServerName();

        PhpServersConfigurable serversConfigurable = new PhpServersConfigurable(project, selectedServerName);
        // When editConfigurable returns true and the dialog reports a last selected name, that
        // server is selected. Otherwise the box is rebuilt keeping the current selection, so added
        // or removed servers show up.
        if (PhpUiUtil.editConfigurable(project, serversConfigurable)) {
          String lastSelectedItemName = serversConfigurable.getLastSelectedItemName();
          if (lastSelectedItemName != null) {
            reset(project, serversConfigurable.getLastSelectedItemName());
            return;
          }
        }
        reset(project);
      }
    };

    getButton().addActionListener(buttonActionListener);

    // Listeners are told about the new model even when no combo action fired.
    fireChanged();
  }

  public boolean isAllowNoServer() {
    return myAllowNoServer;
  }

  public void setAllowNoServer(boolean allowNoServer) {
    myAllowNoServer = allowNoServer;
  }

  @Nullable
  public PhpServer getSelectedServer() {
    Object selectedItem = getComboBox().getSelectedItem();
    // Null for both no-server items and for an error item.
    return selectedItem instanceof PhpRegularServerItem ? ((PhpRegularServerItem)selectedItem).getServer() : null;
  }

  @Nullable
  public String getSelectedServerName() {
    // Unlike getSelectedServer, an error item still yields its name, so the next reset can keep it
    // selected.
    Object selectedItem = getComboBox().getSelectedItem();
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem)selectedItem).getServer().getName();
    }
    else if (selectedItem instanceof PhpErrorServerItem) {
      return ((PhpErrorServerItem)selectedItem).getServerName();
    }
    return null;
  }

  public void addChangeListener(ChangeListener listener) {
    // Ties the listener's lifetime to this component as its parent disposable.
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  /**
   * Entries of the combo model; each draws itself into the shared renderer.
   */
  private static abstract class PhpServerItem {
    public abstract void render(ListCellRendererWrapper<PhpServerItem> renderer);

    @Nullable
    public abstract String getServerName();
  }

  private static class PhpRegularServerItem extends PhpServerItem implements Comparable<PhpRegularServerItem> {

    private final PhpServer myServer;

    private PhpRegularServerItem(@NotNull final PhpServer server) {
      myServer = server;
    }

    /**
     * Case-insensitive name comparison, used by reset for sorting.
     */
    public int compareTo(PhpRegularServerItem o) {
      return StringUtil.compare(getServerName(), o.getServerName(), true);
    }

    public PhpServer getServer() {
      return myServer;
    }

    @Override
    public String getServerName() {
      return myServer.getName();
    }

    @Override
    public void render(ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(myServer.getName());
    }
  }

  private static class PhpErrorServerItem extends PhpServerItem {
    @NotNull
    private final String myServerName;

    private PhpErrorServerItem(@NotNull String serverName) {
      this.myServerName = serverName;
    }

    @NotNull
    @Override
    public String getServerName() {
      return myServerName;
    }

    @Override
    public void render(ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(PhpUiUtil.toRedColorHtml(getServerName()));
    }
  }

  /**
   * Used when myAllowNoServer is false, drawing the empty choice in red as an error.
   */
  private static final PhpServerItem NO_SERVER_ERROR_ITEM = new PhpServerItem() {
    @Override
    public void render(ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(PhpUiUtil.toRedColorHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };

  /**
   * Used when myAllowNoServer is true, drawing the empty choice as plain text.
   */
  private static final PhpServerItem NO_SERVER_ITEM = new PhpServerItem() {
    @Override
    public void render(ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(PhpUiUtil.surroundWithHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };
}
