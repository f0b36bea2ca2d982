/*
 * Combo box listing the project's servers, with a browse button that opens the servers settings.
 * reset rebuilds the list and reselects a server by name, replaces the button listener and
 * notifies change listeners. setAllowNoServer only takes effect at the next reset.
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
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpServerComboBox extends ComboboxWithBrowseButton {
    /**
     * Kept so that reset can remove the previous listener; otherwise every reset would add
     * another, and one click would open the settings several times.
     */
    private ActionListener buttonActionListener = null;
    /**
     * Listeners are registered with this component as parent disposable, so they are dropped when
     * it is disposed.
     */
    private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
    /**
     * Chooses which placeholder is used: the plain one when no server is acceptable, the red error
     * one otherwise.
     */
    private boolean myAllowNoServer = false;

    public PhpServerComboBox() {
        super(new ComboBox());

        JComboBox comboBox = getComboBox();

        //noinspection unchecked
        comboBox.setRenderer(new ListCellRendererWrapper<PhpServerItem>() {
            // Each item renders its own text; a null item keeps the wrapper's default rendering.
            public void customize(JList list, PhpServerItem serverItem, int i, boolean b, boolean b1) {
                if (serverItem != null) {
                    serverItem.render(this);
                }
            }
        });

        // Width is fixed at 200 pixels; the default preferred height is kept.
        setPreferredSize(new Dimension(200, getPreferredSize().height));
    }

    /**
     * Rebuilds while keeping the current selection by name; a name with no matching server stays
     * selected as an error entry.
     */
    public void reset(@NotNull final Project project) {
        reset(project, getSelectedServerName());
    }

    public void reset(@NotNull final Project project, @Nullable String serverName) {
        List<PhpServer> servers = PhpProjectConfigurationFacade.getInstance(project).getServers();
        List<PhpRegularServerItem> regularServerItems = new ArrayList<PhpRegularServerItem>();

        for (PhpServer server : servers) {
            regularServerItems.add(new PhpRegularServerItem(server));
        }

        Collections.sort(regularServerItems);

        PhpServerItem currentServerItem;
        List<PhpServerItem> serverItems = new ArrayList<PhpServerItem>();
        // A placeholder is always the first entry, whatever is selected.
        serverItems.add(myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM);

        if (serverName != null) {
            currentServerItem = null;
            for (PhpRegularServerItem serverItem : regularServerItems) {
                // Case-sensitive exact match; if two servers share a name, the first in sorted
                // order wins.
                if (serverName.equals(serverItem.getServer().getName())) {
                    currentServerItem = serverItem;
                    break;
                }
            }

            // Example: serverName "web" with no server of that name adds a red "web" entry right
            // after the placeholder and selects it, so the name is not lost.
            if (currentServerItem == null) {
                currentServerItem = new PhpErrorServerItem(serverName);
                serverItems.add(currentServerItem);
            }
        } else {
            // No name selects the placeholder.
            currentServerItem = myAllowNoServer ? NO_SERVER_ITEM : NO_SERVER_ERROR_ITEM;
        }

        serverItems.addAll(regularServerItems);

        getComboBox().setModel(new CollectionComboBoxModel(serverItems, currentServerItem));
        getComboBox().setSelectedItem(currentServerItem);

        if (buttonActionListener != null) {
            getButton().removeActionListener(buttonActionListener);
        }

        // Opens the servers settings preselected on the current server. When editConfigurable
        // returns true and a last selected item exists, that server is selected; otherwise the
        // list is rebuilt around the previous selection so that edits and removals show.
        buttonActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String curServer = getSelectedServerName();
                PhpServersConfigurable configurable = new PhpServersConfigurable(project, curServer);

                if (PhpUiUtil.editConfigurable(project, configurable)) {
                    String newServer = configurable.getLastSelectedItemName();
                    if (newServer != null) {
                        reset(project, configurable.getLastSelectedItemName());
                        return;
                    }
                }

                reset(project);
            }
        };

        getButton().addActionListener(buttonActionListener);

        // Fired after every rebuild, even when the selection did not change.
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
        Object item = getComboBox().getSelectedItem();
        if (item instanceof PhpRegularServerItem) {
            return ((PhpRegularServerItem) item).getServer();
        }

        return null;
    }

    @Nullable
    public String getSelectedServerName() {
        // Error entries still report their name, so reset(project) keeps a missing server
        // selected; placeholders give null.
        Object item = getComboBox().getSelectedItem();
        if (item instanceof PhpRegularServerItem) {
            return ((PhpRegularServerItem) item).getServer().getName();
        }

        if (item instanceof PhpErrorServerItem) {
            return ((PhpErrorServerItem) item).getServerName();
        }

        return null;
    }

    public void addChangeListener(ChangeListener listener) {
        myEventDispatcher.addListener(listener, this);
    }

    private void fireChanged() {
        myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
    }

    private abstract static class PhpServerItem {
        public abstract void render(ListCellRendererWrapper<PhpServerItem> wrapper);

        @Nullable
        public abstract String getServerName();
    }

    /**
     * Sorted by name ignoring case, because StringUtil.compare is called with ignoreCase true.
     */
    private static class PhpRegularServerItem extends PhpServerItem implements Comparable<PhpRegularServerItem> {
        private PhpServer myServer;

        private PhpRegularServerItem(@NotNull final PhpServer server) {
            myServer = server;
        }

        public int compareTo(PhpRegularServerItem o) {
            return StringUtil.compare(getServerName(), o.getServerName(), true);
        }

        public PhpServer getServer() {
            return myServer;
        }

        public String getServerName() {
            return myServer.getName();
        }

        public void render(ListCellRendererWrapper<PhpServerItem> wrapper) {
            wrapper.setText(myServer.getName());
        }
    }

    /**
     * Stands for a server name that no configured server has; it is drawn in red.
     */
    private static class PhpErrorServerItem extends PhpServerItem {
        @NotNull
        private final String myServerName;

        private PhpErrorServerItem(@NotNull final String serverName) {
            myServerName = serverName;
        }

        @NotNull
        public String getServerName() {
            return myServerName;
        }

        public void render(ListCellRendererWrapper<PhpServerItem> wrapper) {
            wrapper.setText(PhpUiUtil.toRedColorHtml(getServerName()));
        }
    }

    /**
     * Placeholder used when a server is required; its text is red.
     */
    private static final PhpServerItem NO_SERVER_ERROR_ITEM = new PhpServerItem() {
        public void render(ListCellRendererWrapper<PhpServerItem> wrapper) {
            wrapper.setText(PhpUiUtil.toRedColorHtml(NO_SERVER));
        }

        public String getServerName() {
            return null;
        }
    };

    /**
     * Placeholder used when no server is allowed; its text is plain HTML.
     */
    private static final PhpServerItem NO_SERVER_ITEM = new PhpServerItem() {
        public void render(ListCellRendererWrapper<PhpServerItem> wrapper) {
            wrapper.setText(PhpUiUtil.surroundWithHtml(NO_SERVER));
        }

        public String getServerName() {
            return null;
        }
    };

  /**
   * The angle brackets are HTML entities, so the text shows as <no server> inside the HTML
   * produced by the render methods.
   */
  private static final String NO_SERVER = "&lt;no server&gt;";
}
