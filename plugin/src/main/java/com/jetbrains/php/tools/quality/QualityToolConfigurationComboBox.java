/*
 * Offers a combo box with a browse button for choosing one of a quality tool's configurations by
 * id. Each reset rebuilds the entries from getItems: the selected entry comes first, then the "by
 * default project interpreter" entry unless it is the selected one, then the remaining
 * configurations in sorted order. Reset also replaces the browse button's listener, so only one is
 * attached at a time. Every combo action event and every reset notifies the registered
 * ChangeListeners. Subclasses supply the configuration manager and configurables list, or override
 * getItems, getDefaultItem and createBrowserAction.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.EventDispatcher;
import com.jetbrains.php.tools.quality.phpcs.PhpCSProjectConfiguration;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationComboBox<C extends QualityToolConfiguration> extends ComboboxWithBrowseButton {

  /**
   * One shared instance; setModel checks it by identity to avoid listing it twice.
   */
  private final QualityToolConfigurationItem myDefaultConfigurationItem = new QualityToolConfigurationItem(
    "DEFAULT_INTERPRETER",
    "By default project interpreter"
  );
  protected final Project myProject;
  private ActionListener myButtonActionListener = null;
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);

  public QualityToolConfigurationComboBox(@Nullable Project project) {
    super(new ComboBox());
    myProject = project;
    // Only QualityToolConfigurationItem values are drawn; anything else renders as an empty cell.
    getComboBox().setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        if (value instanceof QualityToolConfigurationItem) {
          ((QualityToolConfigurationItem)value).render(this);
        }
      }
    });

    getComboBox().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        fireChanged();
      }
    });

    // Fixes the preferred width at 200 pixels and keeps the natural height.
    setPreferredSize(new Dimension(200, getPreferredSize().height));
  }

  public void addChangeListener(ChangeListener listener) {
    // The component is the listener's parent disposable, so the listener is dropped when the
    // component is disposed.
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  @Nullable
  public String getSelectedItemId() {
    final QualityToolConfigurationItem selectedItem = getSelectedItem();
    return selectedItem == null
           ? null
           : selectedItem.getId();
  }

  @Nullable
  public QualityToolConfigurationItem getSelectedItem() {
    final Object selectedItem = getComboBox().getSelectedItem();
    return selectedItem instanceof QualityToolConfigurationItem
           ? (QualityToolConfigurationItem)selectedItem
           : null;
  }

  public void reset(@NotNull Project project) {
    // Rebuilds while keeping the current selection's id.
    reset(project, getSelectedItemId());
  }

  public void reset(final @NotNull Project project, final @Nullable String selectedItemId) {
    final List<C> configurations = getItems();
    // Sorts the returned list in place by the configurations' natural order.
    Collections.sort(configurations);

    setModel(configurations, selectedItemId);

    // Removes the previous browse listener so repeated resets do not stack several browse actions.
    if (myButtonActionListener != null) {
      getButton().removeActionListener(myButtonActionListener);
    }
    myButtonActionListener = createBrowserAction(project);
    getButton().addActionListener(myButtonActionListener);

    // Listeners are told on every reset, even if the selection stayed the same.
    fireChanged();
  }

  /**
   * Opens the tool's configurations list on the selected one; afterwards the box shows the item last selected there,
   * but a "by default interpreter" choice is kept. Tools that name their list and manager use this one.
   */
  @NotNull
  protected ActionListener createBrowserAction(@NotNull Project project) {
    return e -> {
      QualityToolConfigurationItem item = getSelectedItem();
      QualityToolConfigurableList<C> list = getQualityToolConfigurableList(project, item == null ? null : item.getName());
      if (list != null && com.jetbrains.php.ui.PhpUiUtil.editConfigurable(project, list)) {
        String oldSelectedId = item == null ? null : item.getId();
        // A by-default-interpreter choice is kept; otherwise the list's last selected id is used,
        // and a null id falls back to the local default.
        reset(project, QualityToolProjectConfiguration.isByDefaultInterpreter(oldSelectedId) ? oldSelectedId : list.getLastSelectedItemId());
      }
      else {
        // When no list is available or editConfigurable returns false, the box is rebuilt with its
        // current selection.
        reset(project);
      }
    };
  }

  /** The tool's configurations list for the browse button; null where a subclass builds its own browse action. */
  protected @Nullable QualityToolConfigurableList<C> getQualityToolConfigurableList(@NotNull Project project, @Nullable String configName) {
    return null;
  }

  /** The tool's configuration manager for the items; null where a subclass lists its items itself. */
  protected @Nullable QualityToolConfigurationManager<C> getConfigurationManager(@NotNull Project project) {
    return null;
  }

  public void setModel(@NotNull List<C> items, @Nullable String selectedItemId) {
    LinkedList<QualityToolConfigurationItem> myItems = new LinkedList<>();

    if (selectedItemId == null) {
      selectedItemId = getDefaultItem().getPresentableName(myProject);
    }

    final QualityToolConfigurationItem selected = getSelectedItem(items, selectedItemId);
    // The selected entry always goes first. For example, items A, B and Local with B selected give
    // B, the default-interpreter entry, A, Local.
    myItems.addFirst(selected);
    if (selected != myDefaultConfigurationItem) {
      myItems.add(myDefaultConfigurationItem);
    }
    for (C item : items) {
      // Skips the configuration already placed first, so it is not listed twice.
      if (!item.getId().equals(selected.getId())) {
        myItems.add(new QualityToolConfigurationItem(item.getId(), item.getPresentableName(myProject)));
      }
    }

    getComboBox().setModel(new CollectionComboBoxModel(myItems, selected));
    getComboBox().setSelectedItem(selected);
  }

  @NotNull
  private QualityToolConfigurationItem getSelectedItem(@NotNull List<C> configurations, @Nullable String selectedId) {
    // The by-default-interpreter check is made before any id matching.
    if (PhpCSProjectConfiguration.isByDefaultInterpreter(selectedId)) {
      return myDefaultConfigurationItem;
    }

    if (selectedId != null) {
      for (C configuration : configurations) {
        if (selectedId.equals(configuration.getId())) {
          return new QualityToolConfigurationItem(configuration.getId(), configuration.getPresentableName(myProject));
        }
      }
    }

    // An id that matches no configuration falls back to the local default, which the manager
    // creates if it is missing.
    final C defaultItem = getDefaultItem();
    return new QualityToolConfigurationItem(defaultItem.getId(), defaultItem.getPresentableName(myProject));
  }

  /** All configurations of the tool, from the manager. */
  @NotNull
  protected List<C> getItems() {
    // getConfigurationManager returns null unless overridden, so a subclass must supply a manager
    // or override this method.
    return getConfigurationManager(myProject).getAllSettings();
  }

  /** The local configuration, created if missing. */
  protected C getDefaultItem() {
    // Depends on getConfigurationManager in the same way as getItems.
    return getConfigurationManager(myProject).getOrCreateLocalSettings();
  }

  /**
   * Holds an immutable id and display name for one combo entry; render appends the name with its
   * text attributes, which default to regular.
   */
  public static class QualityToolConfigurationItem {

    private final String myId;
    private final String myName;
    private final SimpleTextAttributes myAttributes;

    protected QualityToolConfigurationItem(@NotNull String id, @NotNull String name, @NotNull SimpleTextAttributes attributes) {
      myId = id;
      myName = name;
      myAttributes = attributes;
    }

    protected QualityToolConfigurationItem(@NotNull String id, @NotNull String name) {
      this(id, name, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    @NotNull
    public String getId() {
      return myId;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    public void render(@NotNull SimpleColoredComponent wrapper) {
      wrapper.append(myName, myAttributes);
    }

  }
}
