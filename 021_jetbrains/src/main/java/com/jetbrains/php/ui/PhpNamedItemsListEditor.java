/*
 * Master-details settings editor for a list of named items of type T: a tree of item nodes beside
 * a settings panel for the selected item. reset loads items from the provider, keeps them as
 * originals and puts clones of them in the tree for editing. The add and copy actions insert
 * further clones. apply validates the names, hands the clones to the consumer, reports changed,
 * added and deleted items to the model handler by checking the clone-to-original map, and then
 * snapshots the clones again as the new originals. Subclasses supply all collaborators through the
 * constructor.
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
  @NotNull private final ConfigurableFactory<T> myConfigurableFactory;
  @Nullable private final String myInitialItemName;
  private final Namer<T> myNamer;
  @NotNull private final NotNullFactory<T> myFactory;
  @NotNull private final Cloner<T> myCloner;
  @NotNull private final ItemModelHandler<T> myItemModelHandler;
  @NotNull private final ItemsProvider<T> myProvider;
  @NotNull private final ItemsConsumer<T> myConsumer;
  /**
   * Snapshot from the last reset or apply; isModified compares it with myCloneItems index by
   * index.
   */
  @NotNull private final List<T> myOriginalItems = new ArrayList<T>();
  /**
   * Items actually edited in the tree, in the order their nodes were added; this list is what
   * apply passes to the consumer.
   */
  @NotNull private final List<T> myCloneItems = new ArrayList<T>();
  /**
   * Keyed by clone; items added later through add or copy are not keys, which is how apply tells
   * added items from changed ones. Lookups rely on T's equals and hashCode.
   */
  @NotNull private final Map<T, T> myCloneOriginalMap = new HashMap<T, T>();
  @NotNull private String mySubjectDisplayName = "item";
  /**
   * Set only in disposeUIResources, so it stays null until the UI has been disposed once.
   */
  @Nullable private T myLastSelectedItem;

  protected PhpNamedItemsListEditor(@NotNull Namer<T> namer,
                                    @NotNull NotNullFactory<T> factory,
                                    @NotNull Cloner<T> cloner,
                                    @NotNull ItemsProvider<T> provider,
                                    @NotNull ItemsConsumer<T> consumer,
                                    @NotNull ConfigurableFactory<T> configurableFactory,
                                    @NotNull ItemModelHandler<T> itemModelHandler,
                                    @Nullable String initialItemName) {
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

  protected void processRemovedItems() { }

  protected boolean wasObjectStored(final Object editableObject) {
    return true;
  }

  @NotNull
  public final String getSubjectDisplayName() {
    return mySubjectDisplayName;
  }

  protected final void setSubjectDisplayName(@NotNull String subjectDisplayName) {
    mySubjectDisplayName = subjectDisplayName;
  }

  /**
   * Linear, case-sensitive search over the edited clones only, returning the first match; a null
   * name always returns null.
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
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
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
   * Keeps the tree and myCloneItems in step; every item node gets its own ItemConfigurable and
   * settings panel.
   */
  private void addNewNode(T item) {
    addNode(new MyNode(new ItemConfigurable(item)), myRoot);
    myCloneItems.add(item);
  }

  /**
   * The item stays a key in myCloneOriginalMap, so the next apply reports its original as deleted.
   */
  protected void onItemDeleted(Object item) {
    //noinspection SuspiciousMethodCalls
    myCloneItems.remove(item);
  }

  protected void setDisplayName(T item, String name) {
    myNamer.setName(item, name);
  }

  /**
   * Walks the whole tree and matches by identity, not equals, stopping at the first hit; returns
   * null when no node holds the item.
   */
  @Nullable
  protected UnnamedConfigurable getItemConfigurable(T item) {
    final Ref<UnnamedConfigurable> result = new Ref<UnnamedConfigurable>();
    //noinspection unchecked
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      public boolean accept(Object node) {
        NamedConfigurable configurable = (NamedConfigurable)((DefaultMutableTreeNode)node).getUserObject();
        if (configurable.getEditableObject() == item) {
          result.set(((ItemConfigurable)configurable).myConfigurable);
          return false;
        }
        return true;
      }
    });
    return result.get();
  }

  /**
   * Collects panels in tree traversal order and skips any node whose user object is not an
   * ItemConfigurable.
   */
  @NotNull
  protected final List<UnnamedConfigurable> getItemConfigurables() {
    final List<UnnamedConfigurable> configurables = new ArrayList<UnnamedConfigurable>();
    //noinspection unchecked
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      public boolean accept(Object node) {
        Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
        if (userObject instanceof NamedConfigurable) {
          NamedConfigurable configurable = (NamedConfigurable)userObject;
          if (configurable instanceof ItemConfigurable) {
            ItemConfigurable itemConfigurable = (ItemConfigurable)configurable;
            configurables.add(itemConfigurable.myConfigurable);
          }
        }
        return true;
      }
    });
    return configurables;
  }

  public static interface ItemsProvider<T> {
    @NotNull
    List<T> getItems();
  }

  public static interface ItemsConsumer<T> {
    void applyItems(@NotNull List<T> items);
  }

  public static interface Cloner<T> {
    @NotNull
    T cloneOf(@NotNull T item);
  }

  public static interface ItemModelHandler<T> {
    void onItemChanged(@NotNull T oldItem, @NotNull T newItem);

    void onItemAdded(@NotNull T item);

    void onItemDeleted(@NotNull T item);
  }

  public static interface ConfigurableFactory<T> {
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

  /**
   * Tree node payload pairing one item with the panel created for it once, at node creation;
   * renaming is allowed only where the namer permits it.
   */
  private class ItemConfigurable extends NamedConfigurable {
    private final T myItem;
    private final UnnamedConfigurable myConfigurable;

    public ItemConfigurable(T item) {
      super(myNamer.canRename(item), TREE_UPDATER);
      myItem = item;
      myConfigurable = myConfigurableFactory.createConfigurable(item);
    }

    /**
     * Renaming from the tree writes straight onto the clone through the namer, which isModified
     * then notices.
     */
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

    public String getDisplayName() {
      return StringUtil.notNullize(myNamer.getName(myItem));
    }

    @Nullable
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
   * Names are compared by position with null treated as empty, so originals [A, B] against clones
   * [B, A] count as modified. Per-item panel changes are left to the superclass check.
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
    // Clearing all four collections and the tree first keeps them consistent when reset runs again
    // after earlier edits.
    myRoot.removeAllChildren();
    myOriginalItems.clear();
    myOriginalItems.addAll(myProvider.getItems());
    myCloneItems.clear();
    myCloneOriginalMap.clear();

    for (T originalItem : myOriginalItems) {
      T cloneItem = myCloner.cloneOf(originalItem);
      myCloneOriginalMap.put(cloneItem, originalItem);
      addNewNode(cloneItem);
    }

    // Runs after the nodes exist so the superclass can reset each item's panel.
    super.reset();

    // Selects the initial item by name; a null name or one not found gives null.
    selectNodeInTree(findItemByName(myInitialItemName));
  }

  @Override
  public final void apply() throws ConfigurationException {
    // Per-item panels write into the clones first, so the name check sees the final names. A blank
    // name throws before the consumer or handler is called, although the clones already hold the
    // panel edits.
    super.apply();
    for (T item : myCloneItems) {
      String name = myNamer.getName(item);
      if (StringUtil.isEmptyOrSpaces(name)) {
        throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", getSubjectDisplayName() + " name"));
      }
    }

    // The consumer receives the live clone list itself.
    myConsumer.applyItems(myCloneItems);

    // model handling
    for (T clonedItem : myCloneItems) {
      // Clones from the map count as changed and are paired with their original; others were added
      // since the last snapshot.
      if (myCloneOriginalMap.containsKey(clonedItem)) {
        myItemModelHandler.onItemChanged(myCloneOriginalMap.get(clonedItem), clonedItem);
      }
      else {
        myItemModelHandler.onItemAdded(clonedItem);
      }
    }
    // Keys no longer in the clone list were deleted; the handler gets the original, not the clone.
    for (T clonedItem : myCloneOriginalMap.keySet()) {
      if (!myCloneItems.contains(clonedItem)) {
        myItemModelHandler.onItemDeleted(myCloneOriginalMap.get(clonedItem));
      }
    }

    // Originals become fresh copies of the current clones, so later edits to the clones do not
    // alter the snapshot. Each clone is now a map key, so the next apply reports it as changed,
    // not added.
    myOriginalItems.clear();
    myCloneOriginalMap.clear();
    for (T cloneItem : myCloneItems) {
      T cloneOfCloneItem = myCloner.cloneOf(cloneItem);
      myCloneOriginalMap.put(cloneItem, cloneOfCloneItem);
      myOriginalItems.add(cloneOfCloneItem);
    }

    onApply();
  }

  protected void onApply() { }

  @Nullable
  protected T getSelectedItem() {
    //noinspection unchecked
    return (T)getSelectedObject();
  }

  /**
   * New items get a name not used by any edited item, starting from the default name.
   */
  @NotNull
  protected final T createItem() {
    T newItem = myFactory.create();
    myNamer.setName(newItem, suggestUniqueName());
    return newItem;
  }

  @NotNull
  protected final T cloneItem(T item) {
    T clone = myCloner.cloneOf(item);
    myNamer.setName(clone, suggestUniqueName(myNamer.getName(item)));
    return clone;
  }

  @NotNull
  private String suggestUniqueName() {
    return suggestUniqueName(DEFAULT_NAME);
  }

  /**
   * Appends " (n)" with n counting from 1 until no edited item has the name: with "Unnamed" and
   * "Unnamed (1)" taken, the result is "Unnamed (2)". Copying "Foo (1)" gives "Foo (1) (1)".
   */
  @NotNull
  private String suggestUniqueName(@Nullable String s) {
    s = StringUtil.notNullize(s);
    int i = 1;
    String newName = s;
    while (findItemByName(newName) != null) {
      newName = s + " (" + i++ + ")";
    }
    return newName;
  }

  /**
   * Adds the node and records the item before selecting it, so the selection finds the node.
   */
  protected void onItemCreated(T newItem) {
    addNewNode(newItem);
    selectNodeInTree(newItem);
  }

  @Override
  public void disposeUIResources() {
    // Captured before the superclass disposes the UI, so getLastSelectedItemName still works
    // afterwards.
    myLastSelectedItem = getSelectedItem();
    super.disposeUIResources();
  }

  @Nullable
  public String getLastSelectedItemName() {
    return myLastSelectedItem != null ? myNamer.getName(myLastSelectedItem) : null;
  }

  protected class AddAction extends AnAction {
    public AddAction() {
      super("Add", "Add", IconUtil.getAddIcon());
      // Binds the standard insert shortcut on the tree.
      registerCustomShortcutSet(CommonShortcuts.INSERT, myTree);
    }

    public void actionPerformed(final AnActionEvent event) {
      onItemCreated(createItem());
    }
  }

  protected class CopyAction extends AnAction {
    public CopyAction() {
      super("Copy", "Copy", PlatformIcons.COPY_ICON);
      // Ctrl+D on the tree duplicates the selected item.
      registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK)), myTree);
    }

    public void actionPerformed(final AnActionEvent event) {
      // update disables this action when nothing is selected, so cloneItem is not reached with a
      // null item from the button.
      onItemCreated(cloneItem(getSelectedItem()));
    }

    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(getSelectedItem() != null);
    }
  }
}
