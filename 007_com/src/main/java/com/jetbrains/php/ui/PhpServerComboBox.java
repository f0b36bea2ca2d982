/*
 * A combo box with a browse button for picking one of the project's PHP servers. Each reset
 * rebuilds the list from the project configuration and restores a selection by server name.
 * Entries are private item objects that set their own cell text: a no-server placeholder, an error
 * entry for a name no configured server has, and one entry per configured server. The browse
 * button opens the servers editor and then resets again. Registered change listeners are told
 * after every reset and every combo action.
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
   * Placeholder label: rendered red when a server is required and plain otherwise.
   */
  private static final String NO_SERVER = "&lt;no server&gt;";

  private ActionListener buttonActionListener = null;
  private ActionListener comboActionListener = null;

  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  /**
   * Only reset reads this, so a change shows in the list after the next reset.
   */
  private boolean myAllowNoServer = false;

  public PhpServerComboBox() {
    super(new ComboBox());
    JComboBox comboBox = getComboBox();
    comboBox.setRenderer(new ListCellRendererWrapper<PhpServerItem>() {

      @Override
      public void customize(final JList list, final PhpServerItem item, final int index, final boolean selected, final boolean hasFocus) {
        // Null items get no text from this renderer.
        if (item != null) {
          item.render(this);
        }
      }

    });
    // Fixes the preferred width at 200 while keeping the height the combo box computes.
    setPreferredSize(new Dimension(200, getPreferredSize().height));
  }

  public void reset(@NotNull final Project project) {
    // Passes the current selection's name, so a rebuild keeps the same server, or keeps an unknown
    // name shown as an error entry.
    reset(project, getSelectedServerName());
  }

  public void reset(@NotNull final Project project, @Nullable String selectedServerName) {
    final List<PhpServer> servers = PhpProjectConfigurationFacade.getInstance(project).getServers();
    final List<PhpRegularServerItem> regularServerItems = new ArrayList<PhpRegularServerItem>();
    for (PhpServer server : servers) {
      regularServerItems.add(new PhpRegularServerItem(server));
    }

    // Sorting uses compareTo, a case-insensitive name compare, so servers "b" and "A" are listed
    // as A, b.
    Collections.sort(regularServerItems);

    final List<PhpServerItem> serverItems = new ArrayList<PhpServerItem>();
    // One of the two placeholders is always the first entry; myAllowNoServer decides which.
    serverItems.add(myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM);
    PhpServerItem selectedItem;
    if (selectedServerName != null) {
      selectedItem = null;
      // try to find selected item in valid servers
      for (PhpRegularServerItem serverItem : regularServerItems) {
        if (selectedServerName.equals(serverItem.getServer().getName())) {
          selectedItem = serverItem;
          break;
        }
      }
      // Worked example: with servers A and b and name "x", the list becomes placeholder, error x,
      // A, b, with x selected. With name "A" it is placeholder, A, b, with A selected.
      if (selectedItem == null) {
        // the selected server is invalid
        selectedItem = new PhpErrorServerItem(selectedServerName);
        serverItems.add(selectedItem);
      }
    }
    else {
      // With no name, the placeholder is selected: the same shared instance already put at the
      // head of the list.
      selectedItem = myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM;
    }
    serverItems.addAll(regularServerItems);
    getComboBox().setModel(new CollectionComboBoxModel(serverItems, selectedItem));
    getComboBox().setSelectedItem(selectedItem);

    // The combo listener is replaced on every reset, so each selection change fires one change
    // event.
    if (comboActionListener != null) {
      getComboBox().removeActionListener(comboActionListener);
    }
    comboActionListener = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        fireChanged();
      }
    };
    getComboBox().addActionListener(comboActionListener);
    // Like the combo listener, the button listener is replaced, so one click opens the editor
    // once.
    if (buttonActionListener != null) {
      getButton().removeActionListener(buttonActionListener);
    }
    buttonActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The editor opens with the current selection preselected.
        final String selectedServerName = getSelectedServerName();
        final PhpServersConfigurable serversConfigurable = new PhpServersConfigurable(project, selectedServerName);
        // If the editor reports success and names a last selected server, the list is rebuilt
        // around that name. In every other case control falls through to a rebuild that keeps the
        // current selection.
        if (PhpUiUtil.editConfigurable(project, serversConfigurable)) {
          final String lastSelectedItemName = serversConfigurable.getLastSelectedItemName();
          if (lastSelectedItemName != null) {
            reset(project, serversConfigurable.getLastSelectedItemName());
            return;
          }
        }

        reset(project);
      }
    };
    getButton().addActionListener(buttonActionListener);
    // Fires once at the end of each reset, whether or not the selection changed.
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
    final Object selectedItem = getComboBox().getSelectedItem();
    // Placeholder and error entries give null, since neither holds a PhpServer.
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem)selectedItem).getServer();
    }
    return null;
  }

  @Nullable
  public String getSelectedServerName() {
    final Object selectedItem = getComboBox().getSelectedItem();
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem)selectedItem).getServer().getName();
    }
    else if (selectedItem instanceof PhpErrorServerItem) {
      return ((PhpErrorServerItem)selectedItem).getServerName();
    }
    return null;
  }

  public void addChangeListener(ChangeListener listener) {
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    // Each listener gets a new ChangeEvent whose source is this combo box.
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  /**
   * Base for list entries; the cell renderer calls render to set each cell's text.
   */
  private static abstract class PhpServerItem {
    public abstract void render(ListCellRendererWrapper<PhpServerItem> wrapper);

    @Nullable
    public abstract String getServerName();
  }

  private static class PhpRegularServerItem extends PhpServerItem implements Comparable<PhpRegularServerItem> {

    private PhpServer myServer;

    private PhpRegularServerItem(@NotNull final PhpServer server) {
      myServer = server;
    }

    public int compareTo(PhpRegularServerItem o) {
      // The third argument, true, makes the name compare ignore case.
      return StringUtil.compare(getServerName(), o.getServerName(), true);
    }

    public PhpServer getServer() {
      return myServer;
    }

    @Override
    public String getServerName() {
      return myServer.getName();
    }

    public void render(final ListCellRendererWrapper<PhpServerItem> wrapper) {
      wrapper.setText(myServer.getName());
    }

  }

  private static class PhpErrorServerItem extends PhpServerItem {

    @NotNull
    private final String myServerName;

    private PhpErrorServerItem(@NotNull final String serverName) {
      myServerName = serverName;
    }

    @Override
    @NotNull
    public String getServerName() {
      return myServerName;
    }

    public void render(final ListCellRendererWrapper<PhpServerItem> wrapper) {
      // A name that matches no configured server is shown as red HTML.
      wrapper.setText(PhpUiUtil.toRedColorHtml(getServerName()));
    }

  }

  /**
   * Shared placeholder used when a server is required; it is shown red to mark the empty choice as
   * an error.
   */
  private static final PhpServerItem NO_SERVER_ERROR_ITEM = new PhpServerItem() {
    @Override
    public void render(final ListCellRendererWrapper<PhpServerItem> wrapper) {
      wrapper.setText(PhpUiUtil.toRedColorHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };

  /**
   * Shared placeholder used when having no server is allowed; it is plain HTML with no error
   * colour.
   */
  private static final PhpServerItem NO_SERVER_ITEM = new PhpServerItem() {
    @Override
    public void render(final ListCellRendererWrapper<PhpServerItem> wrapper) {
      wrapper.setText(PhpUiUtil.surroundWithHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };

}
