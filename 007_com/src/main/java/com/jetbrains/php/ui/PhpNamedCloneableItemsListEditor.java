/*
 * Edits a list of named items in a master-details tree, working on clones so that changes stay
 * pending until they are applied. reset() loads items from the provider and clones each one with
 * cloneOf. It records every clone-to-original pair in myCloneOriginalMap and adds a tree node
 * whose ItemConfigurable wraps the clone. The add, copy and delete actions change only the working
 * list myCloneItems. apply() validates names, passes the working list to the consumer and reports
 * changed, added and deleted items to the model handler by checking the working list against the
 * map. It then takes a new snapshot, so reset() must run before apply() has originals to compare
 * against.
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
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Iconable;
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

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the declaration of CRUD operations for collection of items.
 *
 * <p>When user adds a new item, its name is based on {@link #suggestName} (by default the value of
 * {@link PhpNamedCloneableItemsListEditor#DEFAULT_NAME}) and is made unique among the existing items.
 **/
public abstract class PhpNamedCloneableItemsListEditor<T> extends MasterDetailsComponent {

  /**
   * Base name that suggestName returns; suggestUniqueName adds a counter suffix to it when needed.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String DEFAULT_NAME = "Unnamed";


  /**
   * Reads and writes item names and decides whether an item can be renamed; names drive lookup,
   * uniqueness, validation and isModified.
   */
  private final Namer<T> myNamer;
  @NotNull private final NotNullFactory<T> myFactory;
  @NotNull private final Cloner<T> myCloner;
  @NotNull private final ItemModelHandler<T> myItemModelHandler;
  @NotNull private final ItemsProvider<T> myProvider;
  @NotNull private final ItemsConsumer<T> myConsumer;
  @NotNull private final ConfigurableFactory<T> myConfigurableFactory;
  /**
   * Name looked up and selected after every reset(); if no working item has this name, nothing
   * matching is selected.
   */
  @Nullable private final String myInitialItemName;
  /**
   * An initial state of the collection of items from internal model.
   */
  @NotNull private final List<T> myOriginalItems = new ArrayList<>();
  /**
   * User's representation of collection of items for modification.
   * Item in the collection is a clone of original item.
   *
   * User is able to remove item from cloned collection or add new one. When user applies changes we need to match item from cloned collection
   * with item from original collection: that is why there is also a Map of aligned cloned and original items.
   *
   * @see #myCloneOriginalMap
   * @see #apply()
   */
  @NotNull private final List<T> myCloneItems = new ArrayList<>();
  /**
   * Items from collection of initial model represents model state before modification. This model can be changed through applying changes to
   * clone of user model. Items can be added to or removed from the collection of cloned items, thus for some indexes of
   * {@link PhpNamedCloneableItemsListEditor#myOriginalItems} there are no appropriate index in collection of cloned items:
   * {@link PhpNamedCloneableItemsListEditor#myCloneItems}.
   *
   * This map keeps links from user's model to internal model.
   *
   */
  @NotNull private final Map<T, T> myCloneOriginalMap = new HashMap<>();
  /**
   * Used in the apply() validation message, giving for example "item name" for an empty name.
   */
  @NotNull private String mySubjectDisplayName = "item";

  /**
   * Captured in disposeUIResources so the selection can still be read after the UI is gone.
   */
  @Nullable protected T myLastSelectedItem;

  /**
   * Read only by ItemConfigurable.getIcon; stays false unless setShowIcons is called.
   */
  private boolean myShowIcons;

  /**
   * Creates {@link MasterDetailsComponent} for CRUD operations
   * @param initialItemName name of an item which should be selected during opening of configuration dialog
   */
  protected PhpNamedCloneableItemsListEditor(@NotNull Namer<T> namer,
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

    myShowIcons = false;
    // Only builds the tree; items are added later, in reset().
    initTree();
  }

  public final @NotNull String getSubjectDisplayName() {
    //noinspection ConstantConditions
    return mySubjectDisplayName;
  }

  protected final void setSubjectDisplayName(@NotNull String subjectDisplayName) {
    mySubjectDisplayName = subjectDisplayName;
  }

  /**
   * Linear search over the working clones, not the originals, returning the first item whose name
   * equals the given one; a null name returns null at once.
   */
  protected @Nullable
  T findItemByName(@Nullable String name) {
    if (name != null) {
      for (T item : myCloneItems) {
        if (Comparing.equal(name, myNamer.getName(item))) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Actions are returned in the order add, delete, then copy, and copy is included only when
   * isCopyAvailable() is true.
   */
  @Override
  protected @NotNull
  ArrayList<AnAction> createActions(boolean fromPopup) {
    final ArrayList<AnAction> result = new ArrayList<>();
    result.add(createAddAction());
    result.add(createDeleteAction());
    if (isCopyAvailable()) {
      result.add(createCopyAction());
    }
    //noinspection ConstantConditions
    return result;
  }

  /**
   * Delete is allowed only when every selected node's item passes canDelete.
   */
  protected AnAction createDeleteAction() {
    //noinspection unchecked
    return new MyDeleteAction(this, forAll(o -> canDelete((T)((MyNode) o).getConfigurable().getEditableObject())));
  }

  protected boolean canDelete(T item) {
    return true;
  }

  protected AnAction createAddAction() {
    return new AddAction();
  }

  protected AnAction createCopyAction() {
    return new CopyAction();
  }

  protected boolean isCopyAvailable() {
    return true;
  }

  /**
   * The node and the working list grow together, so list order follows insertion order, which
   * isModified compares index by index.
   */
  private void addNewNode(T item) {
    addNode(new MyNode(new ItemConfigurable(item)), myRoot);
    myCloneItems.add(item);
  }

  /**
   * Drops the clone from the working list only; it stays a key in myCloneOriginalMap, so apply()
   * reports its original as deleted.
   */
  protected void onItemDeleted(Object item) {
    myCloneItems.remove(item);
  }

  protected void setDisplayName(T item, String newName) {
    myNamer.setName(item, newName);
  }

  /**
   * Walks the tree and stops at the first node whose editable object is this exact instance (==
   * rather than equals); returns null when no node holds it.
   */
  protected @Nullable
  UnnamedConfigurable getItemConfigurable(T item) {
    final Ref<UnnamedConfigurable> result = new Ref<>();
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), node -> {
      final NamedConfigurable configurable = (NamedConfigurable)((DefaultMutableTreeNode)node).getUserObject();
      if (configurable.getEditableObject() == item) {
        result.set(((ItemConfigurable)configurable).myConfigurable);
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * Collects the inner configurable of every ItemConfigurable node in tree traversal order and
   * skips other kinds of node.
   */
  protected final @NotNull
  List<UnnamedConfigurable> getItemConfigurables() {
    List<UnnamedConfigurable> configurables = new ArrayList<>();
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), node -> {
      Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
      if (userObject instanceof NamedConfigurable) {
        NamedConfigurable configurable = (NamedConfigurable)userObject;
        if (configurable instanceof ItemConfigurable) {
          ItemConfigurable itemConfigurable = (ItemConfigurable)configurable;
          configurables.add(itemConfigurable.myConfigurable);
        }
      }
      return true;
    });

    //noinspection ConstantConditions
    return configurables;
  }

  public void setShowIcons(boolean showIcons) {
    myShowIcons = showIcons;
  }

  /**
   * Links one item to its tree node: renaming is allowed only if the namer permits it, and the
   * details configurable is created once per node and receives all lifecycle calls.
   */
  protected
  class ItemConfigurable extends NamedConfigurable {
    private final T myItem;
    private final UnnamedConfigurable myConfigurable;
    public ItemConfigurable(T item) {
      super(myNamer.canRename(item), TREE_UPDATER);
      myItem = item;
      myConfigurable = myConfigurableFactory.createConfigurable(myItem);
    }

    public void setDisplayName(String name) {
      PhpNamedCloneableItemsListEditor.this.setDisplayName(myItem, name);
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
     * A null name shows as an empty string in the tree.
     */
    public String getDisplayName() {
      return StringUtil.notNullize(myNamer.getName(myItem));
    }

    /**
     * An icon appears only when icons are enabled and the inner configurable implements Iconable.
     */
    public Icon getIcon(boolean expanded) {
      if (myShowIcons && myConfigurable instanceof Iconable) {
        return ((Iconable)myConfigurable).getIcon(0);
      }
      return null;
    }

    /**
     * PhpConfigurableItem configurables supply their own top-right component; others use the
     * default.
     */
    @Override
    protected @Nullable JComponent createTopRightComponent() {
      if (myConfigurable instanceof PhpConfigurableItem) {
        return ((PhpConfigurableItem)myConfigurable).createTopRightComponent();
      }
      return super.createTopRightComponent();
    }

    public String getHelpTopic() {
      return null;
    }

    @Override
    public boolean isModified() {
      return myConfigurable.isModified();
    }

    @Override
    public void apply() throws ConfigurationException {
      myConfigurable.apply();
    }

    @Override
    public void reset() {
      myConfigurable.reset();
    }

    @Override
    public void disposeUIResources() {
      myConfigurable.disposeUIResources();

    }
  }

  /**
   * Returns true if the sizes differ, then compares names by position with null treated as "". For
   * example, originals [A, B] and clones [B, A] count as modified at index 0. Otherwise it defers
   * to the superclass for edits made inside the configurables.
   */
  @Override
  public boolean isModified() {
    if (myOriginalItems.size() != myCloneItems.size()) {
      return true;
    }
    for (int i = 0; i < myCloneItems.size(); i++) {
      final T o1 = myCloneItems.get(i);
      final T o2 = myOriginalItems.get(i);
      if (!StringUtil.notNullize(myNamer.getName(o1)).equals(StringUtil.notNullize(myNamer.getName(o2)))) {
        return true;
      }
    }
    return super.isModified();
  }

  /**
   * Rebuilds everything from the provider: the tree, the snapshot and the clone map are all
   * cleared first so no stale nodes or map entries remain, then each original is cloned, mapped
   * and given a node.
   */
  public final
  void reset() {
    myRoot.removeAllChildren();

    myOriginalItems.clear();
    myOriginalItems.addAll(myProvider.getItems());

    myCloneItems.clear();
    myCloneOriginalMap.clear();

    for (T originalItem : myOriginalItems) {
      final T cloneItem = myCloner.cloneOf(originalItem);
      myCloneOriginalMap.put(cloneItem, originalItem);
      addNewNode(cloneItem);
    }
    super.reset();
    // Runs after super.reset() so the nodes exist before selection.
    selectNodeInTree(findItemByName(myInitialItemName));
  }

  /**
   * super.apply() runs first so detail edits reach the clones before names are checked. An empty
   * or whitespace name throws before the consumer or handler is called, though the clones already
   * hold the edits.
   */
  public final
  void apply() throws ConfigurationException {
    super.apply();

    for (T item : myCloneItems) {
      final String name = myNamer.getName(item);
      if (StringUtil.isEmptyOrSpaces(name)) {
        throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", getSubjectDisplayName() + " name"));
      }
    }

    // The consumer receives the working list itself.
    myConsumer.applyItems(myCloneItems);

    // A clone found in the map is reported as a change of its original; new or copied items have
    // no entry and are reported as added.
    for (T clonedItem : myCloneItems) {
      if (myCloneOriginalMap.containsKey(clonedItem)) {
        myItemModelHandler.onItemChanged(myCloneOriginalMap.get(clonedItem), clonedItem);
      }
      else {
        myItemModelHandler.onItemAdded(clonedItem);
      }
    }

    // Any mapped clone no longer in the working list means its original was deleted.
    for (T clonedItem : myCloneOriginalMap.keySet()) {
      if (!myCloneItems.contains(clonedItem)) {
        myItemModelHandler.onItemDeleted(myCloneOriginalMap.get(clonedItem));
      }
    }
    // Takes a new snapshot: fresh clones of the working items become the originals and the map is
    // keyed by the current working items. The next isModified and apply then compare against what
    // was just applied.
    myOriginalItems.clear();
    myCloneOriginalMap.clear();
    for (T cloneItem : myCloneItems) {
      T cloneOfCloneItem = myCloner.cloneOf(cloneItem);
      myCloneOriginalMap.put(cloneItem, cloneOfCloneItem);
      myOriginalItems.add(cloneOfCloneItem);
    }
    // Subclass hook, called only after all bookkeeping is done.
    onApply();
  }

  protected void onApply() {
  }

  /**
   * Returns null when nothing is selected.
   */
  protected @Nullable
  T getSelectedItem() {
    //noinspection unchecked
    return (T)getSelectedObject();
  }

  public final @NotNull
  T createItem() {
    //noinspection ConstantConditions
    return myFactory.create();
  }

  /**
   * Uses copy rather than cloneOf: copy serves the Copy action, while cloneOf makes the snapshot
   * and working clones.
   */
  protected @NotNull
  T cloneItem(T item) {
    //noinspection ConstantConditions
    return myCloner.copy(item);
  }

  protected @NotNull
  String suggestName(T item) {
    //noinspection ConstantConditions
    return DEFAULT_NAME;
  }

  public @NotNull
  String suggestUniqueName(T item) {
    //noinspection ConstantConditions
    return suggestUniqueName(suggestName(item));
  }

  /**
   * A null input becomes "". A counter suffix is added until no working item has that name, for
   * example with "Unnamed" and "Unnamed (1)" taken, the result is "Unnamed (2)".
   */
  protected @NotNull
  String suggestUniqueName(@Nullable String input) {
    String base = StringUtil.notNullize(input);
    String newName = base;

    int counter = 1;
    while (findItemByName(newName) != null) {
      //noinspection StringConcatenationInLoop
      newName = base + " (" + counter++ + ")";
    }

    //noinspection ConstantConditions
    return newName;
  }

  /**
   * A null or empty name is replaced by a unique suggested name. The item has no map entry, so the
   * next apply() reports it as added.
   */
  public void onItemCreated(T newItem, @Nullable String name) {
    myNamer.setName(newItem, StringUtil.isEmpty(name) ? suggestUniqueName(newItem) : name);
    addNewNode(newItem);
    selectNodeInTree(newItem);
  }

  /**
   * Always replaces the item's name with a suggested unique one, so a copied item loses its
   * source's name here.
   */
  protected void onItemCreated(T newItem) {
    onItemCreated(newItem, null);
  }


  /**
   * The selection is read before the superclass disposes of the UI.
   */
  @Override
  public void disposeUIResources() {
    myLastSelectedItem = getSelectedItem();
    super.disposeUIResources();
  }

  /**
   * The name is read at call time, so it reflects any rename made before disposal.
   */
  public @Nullable
  String getLastSelectedItemName() {
    return myLastSelectedItem != null ? myNamer.getName(myLastSelectedItem) : null;
  }

  public class AddAction extends AnAction {
    public AddAction() {
      super("Add", "Add", IconUtil.getAddIcon());
      // The Insert shortcut is registered on the tree, so it works while the tree has focus.
      registerCustomShortcutSet(CommonShortcuts.INSERT, myTree);
    }

    public void actionPerformed(AnActionEvent event) {
      onItemCreated(createItem());
    }
  }

  protected class CopyAction extends AnAction {
    public CopyAction() {
      super("Copy", "Copy", PlatformIcons.COPY_ICON);
      // Ctrl+D copies the selected item while the tree has focus.
      registerCustomShortcutSet(new CustomShortcutSet(
        KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK)), myTree);
    }

    public void actionPerformed(AnActionEvent event) {
      onItemCreated(cloneItem(getSelectedItem()));
    }

    /**
     * Enabled only while an item is selected, because actionPerformed copies the current
     * selection.
     */
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(getSelectedItem() != null);
    }
  }

  /**
   * cloneOf is used for snapshot and working copies; copy is used for the user's Copy action.
   */
  public interface Cloner<T> {
    @NotNull T cloneOf(@NotNull T object);

    @NotNull T copy(@NotNull T object);
  }

  public interface ItemsProvider<T> {
    @NotNull List<T> getItems();
  }

  public interface ItemsConsumer<T> {
    void applyItems(@NotNull List<T> items);
  }

  /**
   * Called by apply() after the consumer, once for each changed, added or deleted item.
   */
  public interface ItemModelHandler<T> {
    void onItemChanged(@NotNull T oldItem, @NotNull T newItem);

    void onItemAdded(@NotNull T item);

    void onItemDeleted(@NotNull T item);
  }

  public interface ConfigurableFactory<T> {
    @NotNull UnnamedConfigurable createConfigurable(@NotNull T object);
  }

  /**
   * Handler that ignores every notification.
   */
  public static class DefaultItemModelHandler<T> implements ItemModelHandler<T> {
    @Override
    public void onItemChanged(@NotNull T oldItem, @NotNull T newItem) {
    }
    @Override
    public void onItemAdded(@NotNull T item) {
    }
    @Override
    public void onItemDeleted(@NotNull T item) {
    }
  }

  /**
   * Empty; this class does no extra work here.
   */
  protected void processRemovedItems() {}

  /**
   * Returns true for every object.
   */
  protected boolean wasObjectStored(Object editableObject) {
    return true;
  }
}
