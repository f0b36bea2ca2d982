/*
 * Offers a combo box with a browse button for choosing a PHP interpreter by name. reset reads the
 * interpreters from PhpInterpretersManager and keeps those whose PhpSdkAdditionalData passes the
 * optional filter. It sorts their names and hands them to setModel, which puts the selected entry
 * first and marks an unknown selection and a forbidden empty choice in error colors. Each entry
 * shows the name plus the PHP version from PhpInterpretersPhpInfoCache, or the name in error
 * colors when no version is cached. Each action on the inner combo box is relayed to registered
 * ChangeListeners as a ChangeEvent whose source is this component.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.EventDispatcher;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterComboBox extends ComboboxWithBrowseButton {
  /**
   * Maps interpreters to their names, which are all the model stores.
   */
  private static final Function<PhpInterpreter, String> GET_NAME_FUNCTION = new Function<PhpInterpreter, String>() {
    public String fun(PhpInterpreter s) {
      return s.getName();
    }
  };
  private Condition<PhpSdkAdditionalData> myAdditionalDataFilter;
  @SuppressWarnings("unchecked")
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  private boolean myAllowNoItem = true;
  /**
   * Overwritten with "<no interpreter>" by the two-argument constructor, which every other
   * constructor reaches.
   */
  private String myNoItemText = "no item";
  protected @Nullable Project myProject;

  public PhpInterpreterComboBox() {
    this(null);
  }

  public PhpInterpreterComboBox(@Nullable com.intellij.openapi.project.Project project,
                                @Nullable final Condition<PhpSdkAdditionalData> additionalDataFilter, boolean allowNoItem) {
    this(project, additionalDataFilter);
    myAllowNoItem = allowNoItem;
  }

  public void setProject(@Nullable com.intellij.openapi.project.Project project) {
    myProject = project;
  }

  public PhpInterpreterComboBox(@Nullable final Condition<PhpSdkAdditionalData> additionalDataFilter) {
    this(null, additionalDataFilter);
  }

  public PhpInterpreterComboBox(@Nullable Project project, @Nullable final Condition<PhpSdkAdditionalData> additionalDataFilter) {
    super(new ComboBox());
    myProject = project;
    myAdditionalDataFilter = additionalDataFilter;
    setNoItemText("<no interpreter>");
    // Only MyNamedItem values get text; anything else renders as an empty cell.
    getComboBox().setRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        if (value instanceof MyNamedItem) {
          ((MyNamedItem)value).render(this);
        }
      }
    });
    // Relays each ActionEvent of the inner combo box to the ChangeListeners.
    getComboBox().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireChanged();
      }
    });
    // Fixes the preferred width at 200 pixels while keeping the computed height.
    setPreferredSize(new Dimension(200, getPreferredSize().height));
  }

  public boolean isNoItemAllowed() {
    return myAllowNoItem;
  }

  public void setNoItemAllowed(boolean allowNoServer) {
    myAllowNoItem = allowNoServer;
  }

  public void setNoItemText(@NotNull final String text) {
    myNoItemText = text;
  }

  public String getNoItemText() {
    return myNoItemText;
  }

  @Nullable
  public String getSelectedItemName() {
    Object item = getComboBox().getSelectedItem();
    // Returns null both for non-item values and for the empty entry, whose name is null.
    if (!(item instanceof MyNamedItem)) {
      return null;
    }
    return ((MyNamedItem)item).getName();
  }

  public void reset() {
    // Rebuilds from the current interpreters, keeping the current selection if its name still
    // exists.
    reset(getSelectedItemName());
  }

  public void reset(@Nullable final String selectedItem) {
    List<String> items = ContainerUtil.map2List(getItems(), GET_NAME_FUNCTION);
    ContainerUtil.sort(items);
    // A selection whose interpreter is gone becomes null here, so setModel selects the empty
    // entry; e.g. items [a, b] with selectedItem "c" end with the no-item entry selected.
    setModel(items, items.contains(selectedItem) ? selectedItem : null);
  }

  @NotNull
  protected List<PhpInterpreter> getItems() {
    // Without a filter the manager's list is returned as is; with one, a new list keeps each
    // interpreter whose PHP data the condition accepts.
    final List<PhpInterpreter> servers = PhpInterpretersManager.getInstance().getInterpreters();
    if (myAdditionalDataFilter == null) {
      return servers;
    }
    final List<PhpInterpreter> result = ContainerUtil.newArrayList();
    for (PhpInterpreter server : servers) {
      final PhpSdkAdditionalData data = server.getPhpSdkAdditionalData();
      if (myAdditionalDataFilter.value(data)) {
        result.add(server);
      }
    }
    return result;
  }

  public void setModel(@NotNull final List<String> items, @Nullable final String selectedItem) {
    // When "no item" is not allowed, the entry is drawn in error colors.
    final MyNamedItem noItem = isNoItemAllowed()
                               ? new MyRegularNamedItem(null)
                               : new MyRegularNamedItem(null, SimpleTextAttributes.ERROR_ATTRIBUTES);

    LinkedList<MyNamedItem> myItems = new LinkedList<MyNamedItem>();

    MyNamedItem selected;
    // A named selection absent from items is still shown, in error colors, so a stale choice stays
    // visible; the empty entry then follows it only when allowed.
    if (selectedItem != null) {
      if (items.contains(selectedItem)) {
        selected = new MyRegularNamedItem(selectedItem);
      }
      else {
        selected = new MyRegularNamedItem(selectedItem, SimpleTextAttributes.ERROR_ATTRIBUTES);
      }

      if (isNoItemAllowed()) {
        myItems.add(noItem);
      }
    }
    else {
      // With no selection the empty entry is selected even when it is not allowed, and is then
      // drawn in error colors.
      selected = noItem;
    }

    // Putting the selection at the head gives the order: selection, optional empty entry, then the
    // other names as given; e.g. items [a, b, c] with selection b yield b, <no interpreter>, a, c
    // when empty is allowed.
    myItems.addFirst(selected);

    for (String item : items) {
      // Skips the selection so it is not listed twice.
      if (!item.equals(selectedItem)) {
        myItems.add(new MyRegularNamedItem(item));
      }
    }

    getComboBox().setModel(new CollectionComboBoxModel(myItems, selected));
    getComboBox().setSelectedItem(selected);
  }

  /**
   * The renderer and getSelectedItemName rely on this type; a null name marks the empty entry.
   */
  protected abstract static class MyNamedItem {

    @Nullable
    public abstract String getName();

    public abstract void render(@NotNull final SimpleColoredComponent component);
  }

  /**
   * Non-static so render can read the outer box's current no-item text.
   */
  private class MyRegularNamedItem extends MyNamedItem {
    private final String myName;
    private final SimpleTextAttributes myAttributes;
    private final String myPhpVersion;

    protected MyRegularNamedItem(@Nullable final String name, @NotNull final SimpleTextAttributes attributes) {
      myName = name;
      myAttributes = attributes;

      // The version is looked up once here, so a version cached later shows only after the model
      // is rebuilt.
      PhpInfo phpInfo = name == null ? null : PhpInterpretersPhpInfoCache.getInstance().getPhpInfo(name);
      myPhpVersion = phpInfo != null ? phpInfo.getVersion() : null;
    }

    protected MyRegularNamedItem(@Nullable final String name) {
      this(name, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    @Nullable
    public String getName() {
      return myName;
    }

    public void render(@NotNull final SimpleColoredComponent wrapper) {
      final String name = myName;
      final String version = myPhpVersion;
      final SimpleTextAttributes attributes = myAttributes;

      // A null name draws the no-item text with the entry's attributes, which are error attributes
      // when an empty choice is not allowed.
      if (name == null) {
        wrapper.append(getNoItemText(), attributes);
      }
      else {
        if (version != null) {
          wrapper.append(name, attributes);
          wrapper.append(" ");
          wrapper.append("(" + version + ")", SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
        else {
          // Without a cached version the name is drawn in error colors, overriding the entry's own
          // attributes.
          wrapper.append(name, SimpleTextAttributes.ERROR_ATTRIBUTES);
        }
      }
    }
  }

  public void addChangeListener(ChangeListener listener) {
    // The listener is registered with this component passed as its parent.
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    // Every listener receives the same event, with this box as its source.
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }
}
