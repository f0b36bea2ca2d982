/*
 * A combo box with a browse button for picking one of the project's configured PHP servers. reset
 * rebuilds the list from the project configuration: a leading "no server" entry, then a red error
 * entry if the requested name matches no configured server, then the configured servers sorted by
 * name ignoring case. The button opens the servers settings and calls reset again when the dialog
 * closes, so the list follows any edits made there. Every reset notifies the registered change
 * listeners, and callers read the choice back with getSelectedServer or getSelectedServerName.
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
   * Holds the listener installed by the latest reset so that the next reset can remove it first;
   * otherwise each reset would add one more listener, and a single click would open the settings
   * dialog once per earlier reset.
   */
  private ActionListener buttonActionListener = null;
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);

  public PhpServerComboBox() {
    super(new ComboBox());
    JComboBox comboBox = getComboBox();
    // Each item supplies its own text; a null value, such as an empty selection, leaves the cell
    // with the wrapper's default content.
    comboBox.setRenderer(new ListCellRendererWrapper<PhpServerItem>() {
      public void customize(JList list, PhpServerItem value, int index, boolean selected, boolean hasFocus) {
        if (value != null) {
          value.render(this);
        }
      }
    });
    // The width is fixed at 200 pixels while the height keeps the natural preferred height.
    setPreferredSize(new Dimension(200, getPreferredSize().height));

  }

  /**
   * Rebuilds while keeping the current choice by name: an unresolved error entry keeps its name,
   * and the no-server entry gives null, which selects the no-server entry again.
   */
  public void reset(@NotNull final Project project) {
    reset(project, getSelectedServerName());
  }

  public void reset(@NotNull final Project project, @Nullable final String selectedServerName) {
    final List<PhpServer> servers = PhpProjectConfigurationFacade.getInstance(project).getServers();

    final List<PhpRegularServerItem> regularServerItems = new ArrayList<PhpRegularServerItem>();

    for (PhpServer server : servers) {
      regularServerItems.add(new PhpRegularServerItem(server));
    }

    // Sorting uses compareTo, which compares server names ignoring case.
    Collections.sort(regularServerItems);

    final List<PhpServerItem> serverItems = new ArrayList<PhpServerItem>();
    // The no-server entry is always first; when myAllowNoServer is false it is drawn in red so
    // that having no server reads as an error.
    serverItems.add(myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM);

    PhpServerItem selectedItem = null;
    if (selectedServerName != null) {
      boolean found = false;
      for (PhpRegularServerItem serverItem : regularServerItems) {
        if (selectedServerName.equals(serverItem.getServer().getName())) {
          selectedItem = serverItem;
          found = true;
          break;
        }
      }
      // A name that matches no configured server is kept as a red error entry right after the
      // no-server entry, so a stale reference stays visible. For example, name "x" with servers
      // "b" and "A" gives the list no server, x, A, b, with x selected.
      if (!found) {
        selectedItem = new PhpErrorServerItem(selectedServerName);
        serverItems.add(selectedItem);
      }
    } else {
      selectedItem = myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM;
    }

    serverItems.addAll(regularServerItems);

    getComboBox().setModel(new CollectionComboBoxModel<PhpServerItem>(serverItems, selectedItem));
    getComboBox().setSelectedItem(selectedItem);
    if (buttonActionListener != null) {
      getButton().removeActionListener(buttonActionListener);
    }
    // After the dialog is confirmed and reports a last selected server, the list is rebuilt around
    // that server; on cancel, or when it reports no name, the current selection is kept by name.
    buttonActionListener = new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        String selectedServerName = getSelectedServerName();
        PhpServersConfigurable serversConfigurable = new PhpServersConfigurable(project, selectedServerName);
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
    // Fires after every reset, including the ones the button triggers.
    fireChanged();
  }

  /**
   * Read only by reset, so a change takes effect at the next reset.
   */
  private boolean myAllowNoServer = false;

  public boolean isAllowNoServer() {
    return myAllowNoServer;
  }

  public void setAllowNoServer(boolean allowNoServer) {
    this.myAllowNoServer = allowNoServer;
  }

  /**
   * Returns null for the no-server entry and for an unresolved error entry.
   */
  @Nullable
  public PhpServer getSelectedServer() {
    final Object selectedItem = getComboBox().getSelectedItem();
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem) selectedItem).getServer();
    }
    return null;
  }

  /**
   * Unlike getSelectedServer, this also returns the name of an unresolved error entry, which lets
   * reset(project) keep that entry.
   */
  @Nullable
  public String getSelectedServerName() {
    final Object selectedItem = getComboBox().getSelectedItem();
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem) selectedItem).getServer().getName();
    }
    if (selectedItem instanceof PhpErrorServerItem) {
      return ((PhpErrorServerItem) selectedItem).getServerName();
    }
    return null;
  }

  private abstract static class PhpServerItem {
    public abstract void render(ListCellRendererWrapper<PhpServerItem> listCellRendererWrapper);

    @Nullable
    public abstract String getServerName();
  }

  /**
   * Wraps one configured server; compareTo compares names ignoring case, giving the sort order
   * used in reset.
   */
  private static class PhpRegularServerItem extends PhpServerItem implements Comparable<PhpRegularServerItem> {

    private PhpServer myServer;

    private PhpRegularServerItem(@NotNull PhpServer server) {
      myServer = server;
    }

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

    public void render(ListCellRendererWrapper<PhpServerItem> listCellRendererWrapper) {
      listCellRendererWrapper.setText(myServer.getName());
    }
  }

  /**
   * Names a server that is not in the project configuration, shown in red.
   */
  private static class PhpErrorServerItem extends PhpServerItem {

    @NotNull
    private final String myServerName;

    private PhpErrorServerItem(@NotNull String serverName) {
      myServerName = serverName;
    }

    @NotNull
    @Override
    public String getServerName() {
      return myServerName;
    }

    public void render(ListCellRendererWrapper<PhpServerItem> listCellRendererWrapper) {
      listCellRendererWrapper.setText(PhpUiUtil.toRedColorHtml(getServerName()));
    }
  }

  /**
   * Used as the first entry when no server is allowed; getServerName returns null, so selecting it
   * counts as no selection.
   */
  private static final PhpServerItem NO_SERVER_ERROR_ITEM = new PhpServerItem() {
    @Override
    public void render(ListCellRendererWrapper<PhpServerItem> listCellRendererWrapper) {
      listCellRendererWrapper.setText(PhpUiUtil.toRedColorHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };

  /**
   * Used as the first entry when having no server is allowed; it is shown in normal colour and
   * also has no name.
   */
  private static final PhpServerItem NO_SERVER_ITEM = new PhpServerItem() {
    @Override
    public void render(ListCellRendererWrapper<PhpServerItem> listCellRendererWrapper) {
      listCellRendererWrapper.setText(PhpUiUtil.surroundWithHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };

  /**
   * Written with HTML entities because the text is shown inside HTML, where bare angle brackets
   * would be read as a tag.
   */
  private static final String NO_SERVER = "&lt;no server&gt;";

  public void addChangeListener(ChangeListener listener) {
    // The listener is registered with this component as its parent disposable, so it is dropped
    // when the component is disposed.
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }
}
