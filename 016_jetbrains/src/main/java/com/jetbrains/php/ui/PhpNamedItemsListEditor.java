/*
 * Edits a list of named items in a master-details tree, giving each item a node with its own
 * configurable panel. reset loads the items from the provider as originals and shows clones of
 * them, mapping each clone back to its original. The add, copy and delete actions change only the
 * clone list and the tree. apply checks the names and passes the clones to the consumer. It then
 * reports changed, added and deleted items to the model handler by comparing the clones with that
 * map, and takes fresh snapshots as the new originals. isModified compares the count and names of
 * clones against the originals before asking the superclass.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.NamedConfigurable;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.IconUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedItemsListEditor<T> extends MasterDetailsComponent {
  private static final String DEFAULT_NAME = "Unnamed";
  private final Namer<T> myNamer;
  @NotNull private final NotNullFactory<T> myFactory;
  @NotNull private final Cloner<T> myCloner;
  @NotNull private final ItemModelHandler<T> myItemModelHandler;
  @NotNull private final ItemsProvider<T> myProvider;
  @NotNull private final ItemsConsumer<T> myConsumer;
  @NotNull private final ConfigurableFactory<T> myConfigurableFactory;
  @Nullable private final String myInitialItemName;
  /**
   * Snapshot of the items as last loaded or applied; isModified compares it with myCloneItems
   * position by position.
   */
  @NotNull private final List<T> myOriginalItems = new ArrayList<T>();
  /**
   * Working copies shown in the tree, kept in the order nodes were added; this same list is handed
   * to the consumer on apply.
   */
  @NotNull private final List<T> myCloneItems = new ArrayList<T>();
  /**
   * Maps each clone to its original. A clone that is not a key was created since the last reset or
   * apply. Lookups use T's equals and hashCode.
   */
  @NotNull private final Map<T, T> myCloneOriginalMap = new HashMap<T, T>();
  @NotNull private String mySubjectDisplayName = "item";
  /**
   * Captured in disposeUIResources, so the last selection's name stays available after the UI is
   * gone.
   */
  @Nullable private T myLastSelectedItem;

  public interface ItemsProvider<T> {
    @NotNull
    List<T> getItems();
  }

  public interface ItemsConsumer<T> {
    void applyItems(@NotNull List<T> items);
  }

  protected PhpNamedItemsListEditor(@NotNull Namer<T> namer,
                                    @NotNull NotNullFactory<T> factory,
                                    @NotNull Cloner<T> cloner,
                                    @NotNull ItemsProvider<T> provider,
                                    @NotNull ItemsConsumer<T> consumer,
                                    @NotNull ConfigurableFactory<T> configurableFactory,
                                    @NotNull ItemModelHandler<T> itemModelHandler,
                                    @Nullable String initialItemName) {
    super();
    myNamer = namer;
    myFactory = factory;
    myCloner = cloner;
    myProvider = provider;
    myConsumer = consumer;
    myConfigurableFactory = configurableFactory;
    myItemModelHandler = itemModelHandler;
    myInitialItemName = initialItemName;
    initTree();
  }

  protected void processRemovedItems() {

  }

  public interface Cloner<T> {
    @NotNull
    T cloneOf(@NotNull T item);
  }

  public interface ItemModelHandler<T> {
    void onItemChanged(@NotNull T oldItem, @NotNull T newItem);

    void onItemAdded(@NotNull T item);

    void onItemDeleted(@NotNull T item);
  }

  public interface ConfigurableFactory<T> {
    @NotNull
    UnnamedConfigurable createConfigurable(@NotNull T item);
  }

  public static class DefaultItemModelHandler<T> implements ItemModelHandler<T> {

    public void onItemChanged(@NotNull T oldItem, @NotNull T newItem) {
    }

    public void onItemAdded(@NotNull T item) {
    }

    public void onItemDeleted(@NotNull T item) {
    }
  }

  @NotNull
  public final String getSubjectDisplayName() {
    return mySubjectDisplayName;
  }

  protected final void setSubjectDisplayName(@NotNull String subjectDisplayName) {
    mySubjectDisplayName = subjectDisplayName;
  }

  /**
   * Linear search over the clones that returns the first whose name equals the given one exactly;
   * a null name finds nothing.
   */
  @Nullable
  protected T findItemByName(@Nullable String name) {
    if (name != null) {
      for (T item : myCloneItems) {
        if (Comparing.equal(name, myNamer.getName(item))) {
          return item;
        }
      }
    }
    return null;
  }

  @NotNull
  protected ArrayList<AnAction> createActions(final boolean fromPopup) {
    ArrayList<AnAction> result = new ArrayList<AnAction>();
    result.add(createAddAction());
    result.add(createDeleteAction());
    result.add(createCopyAction());
    return result;
  }

  protected AnAction createDeleteAction() {
    return new MyDeleteAction(this);
  }

  protected AnAction createAddAction() {
    return new AddAction();
  }

  protected AnAction createCopyAction() {
    return new CopyAction();
  }


  /**
   * Adds to the tree and the clone list together, so both always hold the same items.
   */
  private void addNewNode(T item) {
    addNode(new MyNode(new ItemConfigurable(item)), myRoot);
    myCloneItems.add(item);
  }

  /**
   * Dropping the item from the working list is what makes apply report its original as deleted,
   * since its clone stays a key in the map.
   */
  protected void onItemDeleted(Object item) {
    myCloneItems.remove(item);
  }

  protected void setDisplayName(T item, String newName) {
    myNamer.setName(item, newName);
  }

  protected boolean wasObjectStored(Object editableObject) {
    return true;
  }

  /**
   * Walks the tree from the root and compares by identity; returning false stops the walk at the
   * first match. Gives null when no node holds the item.
   */
  @Nullable
  protected UnnamedConfigurable getItemConfigurable(final T item) {
    final Ref<UnnamedConfigurable> result = new Ref<UnnamedConfigurable>();

    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      public boolean accept(final Object node) {
        //noinspection unchecked
        final NamedConfigurable configurable = (NamedConfigurable)((DefaultMutableTreeNode)node).getUserObject();
        if (configurable.getEditableObject() == item) {
          result.set(((PhpNamedItemsListEditor.ItemConfigurable)configurable).myConfigurable);
          return false;
        }
        return true;
      }
    });

    return result.get();
  }

  /**
   * Visits every node and collects the wrapped configurable only from ItemConfigurable nodes.
   */
  @NotNull
  protected final List<UnnamedConfigurable> getItemConfigurables() {
    final List<UnnamedConfigurable> configurables = new ArrayList<UnnamedConfigurable>();
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      public boolean accept(final Object node) {
        final Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
        if (userObject instanceof NamedConfigurable) {
          NamedConfigurable configurable = (NamedConfigurable)userObject;
          if (configurable instanceof ItemConfigurable) {
            final ItemConfigurable itemConfigurable = (ItemConfigurable)configurable;
            configurables.add(itemConfigurable.myConfigurable);
          }
        }
        return true;
      }
    });
    return configurables;
  }

  /**
   * Wraps one item as a tree node. Renaming is allowed only if the namer permits it for that item.
   * The panel, modified check, apply, reset and disposal all go to the per-item configurable built
   * by the factory.
   */
  private class ItemConfigurable extends NamedConfigurable {
    private final T myItem;
    private final UnnamedConfigurable myConfigurable;

    public ItemConfigurable(T item) {
      super(myNamer.canRename(item), TREE_UPDATER);
      myItem = item;
      myConfigurable = myConfigurableFactory.createConfigurable(item);
    }

    public void setDisplayName(String name) {
      PhpNamedItemsListEditor.this.setDisplayName(myItem, name);
    }

    public Object getEditableObject() {
      return myItem;
    }

    public String getBannerSlogan() {
      return myNamer.getName(myItem);
    }

    public JComponent createOptionsPanel() {
      return myConfigurable.createComponent();
    }

    /**
     * A null name is shown as an empty string.
     */
    public String getDisplayName() {
      return StringUtil.notNullize(myNamer.getName(myItem));
    }

    public String getHelpTopic() {
      return null;
    }

    public boolean isModified() {
      return myConfigurable.isModified();
    }

    public void apply() throws ConfigurationException {
      myConfigurable.apply();
    }

    public void reset() {
      myConfigurable.reset();
    }

    public void disposeUIResources() {
      myConfigurable.disposeUIResources();
    }
  }

  /**
   * Example: originals [A, B] and clones [A, B'] where B' was renamed to C gives true. Null names
   * count as empty, so null and "" are equal here.
   */
  public boolean isModified() {
    if (myOriginalItems.size() != myCloneItems.size()) {
      return true;
    }
    for (int i = 0; i < myCloneItems.size(); i++) {
      T o1 = myCloneItems.get(i);
      T o2 = myOriginalItems.get(i);
      if (!StringUtil.notNullize(myNamer.getName(o1)).equals(StringUtil.notNullize(myNamer.getName(o2)))) {
        return true;
      }
    }
    return super.isModified();
  }

  @Override
  public final void reset() {
    // The old per-item configurables are disposed before the nodes are removed, because after the
    // clear they can no longer be reached through the tree.
    for (UnnamedConfigurable configurable : getItemConfigurables()) {
      configurable.disposeUIResources();
    }
    myRoot.removeAllChildren();

    myOriginalItems.clear();
    myOriginalItems.addAll(myProvider.getItems());

    myCloneItems.clear();
    myCloneOriginalMap.clear();

    // Each original gets a fresh clone, so edits never touch the provider's objects until apply.
    for (T originalItem : myOriginalItems) {
      final T cloneItem = myCloner.cloneOf(originalItem);

      myCloneOriginalMap.put(cloneItem, originalItem);

      addNewNode(cloneItem);
    }
    // The superclass reset runs only after all nodes exist. The item named myInitialItemName is
    // then selected, or null is passed if no clone has that name.
    super.reset();
    selectNodeInTree(findItemByName(myInitialItemName));
  }

  @Override
  public final void apply() throws ConfigurationException {
    super.apply();
    for (final T item : myCloneItems) {
      final String name = myNamer.getName(item);
      // A blank or whitespace-only name stops apply with an error before the consumer or the model
      // handler sees anything.
      if (StringUtil.isEmptyOrSpaces(name)) {
        throw new ConfigurationException(
          PhpBundle.message("validation.value.is.not.specified.or.invalid", getSubjectDisplayName() + " name"));
      }
    }


    myConsumer.applyItems(myCloneItems);

    // A clone found in the map is reported as a change from its original; any other clone is new.
    for (T clonedItem : myCloneItems) {
      if (myCloneOriginalMap.containsKey(clonedItem)) {
        myItemModelHandler.onItemChanged(myCloneOriginalMap.get(clonedItem), clonedItem);
      }
      else {
        myItemModelHandler.onItemAdded(clonedItem);
      }
    }

    // Must run before the map is cleared below. Each key missing from the clone list was deleted,
    // and the handler receives its original.
    for (T clonedItem : myCloneOriginalMap.keySet()) {
      if (!myCloneItems.contains(clonedItem)) {
        myItemModelHandler.onItemDeleted(myCloneOriginalMap.get(clonedItem));
      }
    }

    myOriginalItems.clear();
    myCloneOriginalMap.clear();

    // Each surviving clone is copied again, and that copy becomes its original in both the list
    // and the map. Later edits to the clone therefore do not alter the snapshot, and the next
    // apply reports every kept item as changed.
    for (T cloneItem : myCloneItems) {
      T cloneOfCloneItem = myCloner.cloneOf(cloneItem);
      myCloneOriginalMap.put(cloneItem, cloneOfCloneItem);
      myOriginalItems.add(cloneOfCloneItem);
    }

    onApply();
  }

  protected void onApply() {

  }

  @Nullable
  protected T getSelectedItem() {
    //noinspection unchecked
    return (T)getSelectedObject();
  }

  @NotNull
  protected final T createItem() {
    return myFactory.create();
  }

  @NotNull
  protected final T cloneItem(T item) {
    return myCloner.cloneOf(item);
  }

  @NotNull
  protected String suggestName(final T item) {
    return DEFAULT_NAME;
  }

  @NotNull
  private String suggestUniqueName(final T item) {
    return suggestUniqueName(suggestName(item));
  }

  /**
   * The base is not trimmed. With "Unnamed" and "Unnamed (1)" already present, "Unnamed" is found,
   * then "Unnamed (1)" is found, so the result is "Unnamed (2)".
   */
  @NotNull
  private String suggestUniqueName(@Nullable final String input) {
    String base = StringUtil.notNullize(input);
    String newName = base;
    int counter = 1;
    while (findItemByName(newName) != null) {
      newName = base + " (" + counter++ + ")";
    }
    return newName;
  }

  /**
   * Naming comes first so the new item is unique among existing clones. Because it is not in the
   * clone map, apply reports it as added.
   */
  protected void onItemCreated(T newItem) {
    myNamer.setName(newItem, suggestUniqueName(newItem));
    addNewNode(newItem);
    selectNodeInTree(newItem);
  }

  public void disposeUIResources() {
    // Read before the superclass disposes the UI, since the selection comes from the tree.
    myLastSelectedItem = getSelectedItem();
    super.disposeUIResources();
  }

  @Nullable
  public String getLastSelectedItemName() {
    return myLastSelectedItem != null ? myNamer.getName(myLastSelectedItem) : null;
  }

  /**
   * A copy is renamed through suggestName, which by default gives "Unnamed" whatever the source's
   * name was.
   */
  protected class CopyAction extends AnAction {
    public CopyAction() {
      super("Copy", "Copy", PlatformIcons.COPY_ICON);
      registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK)), myTree);
    }

    public void actionPerformed(AnActionEvent e) {
      PhpNamedItemsListEditor.this.onItemCreated(cloneItem(getSelectedItem()));
    }

    public void update(AnActionEvent e) {
      // Disabled with nothing selected, which keeps actionPerformed from cloning null.
      e.getPresentation().setEnabled(getSelectedItem() != null);
    }
  }

  /**
   * Bound to the Insert shortcut on the tree. With no update override it stays enabled, and each
   * use adds a factory-made item.
   */
  protected class AddAction extends AnAction {
    public AddAction() {
      super("Add", "Add", IconUtil.getAddIcon());
      registerCustomShortcutSet(CommonShortcuts.INSERT, myTree);
    }

    public void actionPerformed(AnActionEvent e) {
      PhpNamedItemsListEditor.this.onItemCreated(createItem());
    }
  }
}
