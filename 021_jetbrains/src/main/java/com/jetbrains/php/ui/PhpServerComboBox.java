/*
 * Lets the user pick one of the project's configured PHP servers from a combo box whose browse
 * button opens the server settings. reset rebuilds the item list from the project configuration,
 * picks the item to select, binds the button to that project and then notifies change listeners.
 * There are three kinds of item: a leading no-server placeholder, an error entry for a requested
 * name that matches no configured server, and one entry per configured server. The selection can
 * be read as a server or as a name, and the name is kept across a later reset.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.ui.ListCellRendererWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ComboboxWithBrowseButton;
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
   * The listener currently bound to the browse button, kept so the next reset can remove it before
   * binding a new one.
   */
  private ActionListener buttonActionListener = null;
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  /**
   * Read only by reset, so a change takes effect on the next rebuild. True gives the placeholder
   * surroundWithHtml rendering; false gives toRedColorHtml.
   */
  private boolean myAllowNoServer = false;

  public PhpServerComboBox() {
    super(new ComboBox());
    JComboBox comboBox = getComboBox();
    comboBox.setRenderer(new ListCellRendererWrapper<PhpServerItem>(comboBox.getRenderer()) {
      @Override
      public void customize(final JList list, final PhpServerItem item, final int index, final boolean selected, final boolean hasFocus) {
        if (item != null) {
          item.render(this);
        }
      }
    });
    setPreferredSize(new Dimension(200, getPreferredSize().height));
  }

  public void reset(@NotNull final Project project) {
    // Rebuilds the list but keeps the current choice, including the name held by an error entry.
    reset(project, getSelectedServerName());
  }

  public void reset(@NotNull final Project project, @Nullable String serverName) {
    final List<PhpServer> servers = PhpProjectConfigurationFacade.getInstance(project).getServers();
    final List<PhpRegularServerItem> regularServerItems = new ArrayList<PhpRegularServerItem>();
    for (PhpServer server : servers) {
      regularServerItems.add(new PhpRegularServerItem(server));
    }
    // Sorted by name through String.compareTo, which is case-sensitive, so "B" comes before "a".
    Collections.sort(regularServerItems);

    final List<PhpServerItem> items = new ArrayList<PhpServerItem>();
    items.add(myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM);
    final PhpServerItem selectedItem;
    if (serverName != null) {
      PhpServerItem serverErrorItem = null;
      boolean stop = false;
      // If two servers share a name, the first one in sorted order is selected.
      for (PhpRegularServerItem item : regularServerItems) {
        if (serverName.equals(item.getServer().getName())) {
          serverErrorItem = item;
          stop = true;
          break;
        }
      }
      // Example: with servers "b" and "a", serverName "c" and no-server disallowed, the items
      // become error placeholder, error "c", "a", "b", and error "c" is selected.
      if (!stop) {
        serverErrorItem = new PhpErrorServerItem(serverName);
        items.add(serverErrorItem);
      }
      selectedItem = serverErrorItem;
    }
    else {
      selectedItem = myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM;
    }
    items.addAll(regularServerItems);

    getComboBox().setModel(new CollectionComboBoxModel(items, selectedItem));
    getComboBox().setSelectedItem(selectedItem);

    // Removing the old listener keeps earlier bindings, which captured an earlier project, from
    // also firing on a click.
    if (buttonActionListener != null) {
      getButton().removeActionListener(buttonActionListener);
    }
    buttonActionListener = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final String selectedServerName = getSelectedServerName();
        final PhpServersConfigurable serversConfigurable = new PhpServersConfigurable(project, selectedServerName);
        // When editConfigurable returns true and the dialog reports a last selected server, that
        // server becomes the choice. Otherwise the list is rebuilt around the current choice, so
        // servers added, renamed or removed in the dialog appear.
        if (PhpUiUtil.editConfigurable(project, serversConfigurable)) {
          final String serverName = serversConfigurable.getLastSelectedItemName();
          if (serverName != null) {
            reset(project, serversConfigurable.getLastSelectedItemName());
            return;
          }
        }
        PhpServerComboBox.this.reset(project);
      }
    };
    getButton().addActionListener(buttonActionListener);
    // Fires on every reset, even when the selection stays the same.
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
    // Only a regular entry yields a server; both placeholders and error entries give null.
    final Object selectedItem = getComboBox().getSelectedItem();
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem)selectedItem).getServer();
    }
    return null;
  }

  @Nullable
  public String getSelectedServerName() {
    // Unlike getSelectedServer, this still returns an error entry's name, which is how
    // reset(project) keeps it.
    final Object selectedItem = getComboBox().getSelectedItem();
    if (selectedItem instanceof PhpRegularServerItem) {
      return ((PhpRegularServerItem)selectedItem).getServer().getName();
    }
    else if (selectedItem instanceof PhpErrorServerItem) {
      return ((PhpErrorServerItem)selectedItem).getServerName();
    }
    return null;
  }

  public void addChangeListener(ChangeListener changeListener) {
    myEventDispatcher.addListener(changeListener, this);
  }

  private void fireChanged() {
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  /**
   * One combo box row: render sets the row's text, and getServerName gives the name it stands for,
   * or null for the placeholders.
   */
  private static abstract class PhpServerItem {
    public abstract void render(ListCellRendererWrapper<PhpServerItem> renderer);

    @Nullable
    public abstract String getServerName();
  }

  /**
   * Written with HTML entities because both placeholder forms are rendered as HTML.
   */
  private final static String NO_SERVER = "&lt;no server&gt;";

  private static class PhpRegularServerItem extends PhpServerItem implements Comparable<PhpRegularServerItem> {
    private PhpServer myServer;

    private PhpRegularServerItem(@NotNull PhpServer server) {
      myServer = server;
    }

    @Override
    public int compareTo(final PhpRegularServerItem o) {
      return getServerName().compareTo(o.getServerName());
    }

    public PhpServer getServer() {
      return myServer;
    }

    @Override
    public String getServerName() {
      return myServer.getName();
    }

    @Override
    public void render(final ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(myServer.getName());
    }
  }

  /**
   * Entry for a requested name that matches no configured server. It is rendered with
   * toRedColorHtml to set it apart from real servers.
   */
  private static class PhpErrorServerItem extends PhpServerItem {
    @NotNull
    private final String myServerName;

    private PhpErrorServerItem(@NotNull String serverName) {
      myServerName = serverName;
    }

    @Override
    @NotNull
    public String getServerName() {
      return myServerName;
    }

    @Override
    public void render(final ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(PhpUiUtil.toRedColorHtml(getServerName()));
    }
  }

  /**
   * The placeholder used when having no server is not allowed, rendered with toRedColorHtml.
   */
  private static final PhpServerItem NO_SERVER_ERROR_ITEM = new PhpServerItem() {
    @Override
    public void render(final ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(PhpUiUtil.toRedColorHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };

  /**
   * The placeholder used when having no server is allowed; same text, plain HTML.
   */
  private static final PhpServerItem NO_SERVER_ITEM = new PhpServerItem() {
    @Override
    public void render(final ListCellRendererWrapper<PhpServerItem> renderer) {
      renderer.setText(PhpUiUtil.surroundWithHtml(NO_SERVER));
    }

    @Override
    public String getServerName() {
      return null;
    }
  };
}
