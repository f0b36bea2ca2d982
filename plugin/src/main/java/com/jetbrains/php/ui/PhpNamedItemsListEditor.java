/*
 * Provides a master-details editor for a list of named items, where all editing happens on clones
 * and never on the provider's items. reset must run to fill the tree: it records the provider's
 * items as originals, clones each one, maps clone to original and adds one node per clone. apply
 * validates the names and hands fresh copies to the consumer. It then reports changed, added and
 * deleted items to the ItemModelHandler by comparing the clone list with that map, and finally
 * rebuilds the originals from copies of the applied state. Naming, creation, copying and per-item
 * settings UI all come from the strategy objects passed to the constructor.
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
  /**
   * Base name for new items; suggestUniqueName appends " (n)" when it is already taken.
   */
  private static final String DEFAULT_NAME = "Unnamed";

  private final Namer<T> myNamer;
  @NotNull
  private final NotNullFactory<T> myFactory;
  @NotNull
  private final Cloner<T> myCloner;
  @NotNull
  private final ItemModelHandler<T> myItemModelHandler;
  @NotNull
  private final ItemsProvider<T> myProvider;
  @NotNull
  private final ItemsConsumer<T> myConsumer;
  @NotNull
  private final ConfigurableFactory<T> myConfigurableFactory;

  @Nullable
  private final String myInitialItemName;
  /**
   * Baseline that isModified compares with myCloneItems, position by position; it is refilled from
   * the provider in reset and from copies of the clones in apply.
   */
  @NotNull
  private final List<T> myOriginalItems = new ArrayList<T>();
  /**
   * The items actually shown and edited, kept in the order their nodes were added, since
   * addNewNode appends to both together.
   */
  @NotNull
  private final List<T> myCloneItems = new ArrayList<T>();
  /**
   * Keys are clones shown in the editor and values are the items they stand for; a clone with no
   * key here was added by the user. Being a HashMap, it depends on T's equals and hashCode.
   */
  @NotNull
  private final Map<T, T> myCloneOriginalMap = new HashMap<T, T>();

  @NotNull
  private String mySubjectDisplayName = "item";
  /**
   * Saved in disposeUIResources so the last selection's name can still be read after the UI is
   * gone.
   */
  @Nullable
  private T myLastSelectedItem;

  protected PhpNamedItemsListEditor(@NotNull final Namer<T> namer,
                                    @NotNull final NotNullFactory<T> factory,
                                    @NotNull final Cloner<T> cloner,
                                    @NotNull final ItemsProvider<T> provider,
                                    @NotNull final ItemsConsumer<T> consumer,
                                    @NotNull final ConfigurableFactory<T> configurableFactory,
                                    @NotNull final ItemModelHandler<T> itemModelHandler,
                                    @Nullable final String initialItemName) {
    super();
    myNamer = namer;
    myFactory = factory;
    myCloner = cloner;
    myProvider = provider;
    myConsumer = consumer;
    myConfigurableFactory = configurableFactory;
    myItemModelHandler = itemModelHandler;
    myInitialItemName = initialItemName;
    // Builds the empty tree; the nodes are only added when reset runs.
    initTree();
  }

  protected void processRemovedItems() {
  }

  protected boolean wasObjectStored(Object editableObject) {
    return true;
  }


  @NotNull
  public final String getSubjectDisplayName() {
    return mySubjectDisplayName;
  }

  protected final void setSubjectDisplayName(@NotNull final String subjectDisplayName) {
    mySubjectDisplayName = subjectDisplayName;
  }

  /**
   * Searches only the edited clones, not the provider's items, and returns the first name match; a
   * null name always yields null.
   */
  @Nullable
  protected T findItemByName(@Nullable final String name) {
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
    final ArrayList<AnAction> result = new ArrayList<AnAction>();
    result.add(createAddAction());
    result.add(createDeleteAction());
    result.add(createCopyAction());
    return result;
  }

  protected AnAction createDeleteAction() {
    // Condition.TRUE lets the delete action apply to any selected node.
    return new MyDeleteAction(this, Condition.TRUE);
  }

  protected AnAction createAddAction() {
    return new AddAction();
  }

  protected AnAction createCopyAction() {
    return new CopyAction();
  }

  /**
   * The node and the list entry are added together, so tree order and myCloneItems order stay in
   * step.
   */
  private void addNewNode(final T item) {
    addNode(new MyNode(new ItemConfigurable(item)), myRoot);
    myCloneItems.add(item);
  }

  /**
   * Removal uses equals; an object not in the list leaves it unchanged.
   */
  protected void onItemDeleted(final Object item) {
    myCloneItems.remove(item);
  }

  protected void setDisplayName(final T item, final String newName) {
    myNamer.setName(item, newName);
  }

  /**
   * Walks the tree from the root until a node's editable object is the very same instance as item
   * (== rather than equals); returning false stops the walk. Gives null when no node matches.
   */
  @Nullable
  protected UnnamedConfigurable getItemConfigurable(final T item) {
    final Ref<UnnamedConfigurable> result = new Ref<UnnamedConfigurable>();
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      public boolean accept(final Object node) {
        final NamedConfigurable configurable = (NamedConfigurable)((DefaultMutableTreeNode)node).getUserObject();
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
   * Unlike getItemConfigurable, visits every node and skips user objects that are not
   * ItemConfigurable; reset uses it to dispose the old settings UIs.
   */
  @NotNull
  protected final List<UnnamedConfigurable> getItemConfigurables() {
    final List<UnnamedConfigurable> configurables = new ArrayList<UnnamedConfigurable>();
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      public boolean accept(final Object node) {
        final Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
        if (userObject instanceof NamedConfigurable) {
          final NamedConfigurable configurable = (NamedConfigurable)userObject;
          if (configurable instanceof PhpNamedItemsListEditor.ItemConfigurable) {
            final PhpNamedItemsListEditor.ItemConfigurable item = (PhpNamedItemsListEditor.ItemConfigurable)configurable;
            configurables.add(item.myConfigurable);
          }
        }
        return true;
      }
    });

    return configurables;
  }

  public interface ItemsProvider<T> {
    @NotNull
    List<T> getItems();
  }

  public interface ItemsConsumer<T> {
    void applyItems(@NotNull List<T> items);
  }

  public interface ConfigurableFactory<T> {
    @NotNull
    UnnamedConfigurable createConfigurable(@NotNull T item);
  }

  /**
   * Adapts one item to the tree: names go through the Namer, and the settings panel and its
   * lifecycle calls are delegated to one configurable made by the factory when the node is built.
   */
  private class ItemConfigurable extends NamedConfigurable {
    private final T myItem;
    private final UnnamedConfigurable myConfigurable;

    public ItemConfigurable(final T item) {
      // Renaming in the tree is allowed only if the Namer permits it for this item.
      super(myNamer.canRename(item), TREE_UPDATER);
      myItem = item;
      myConfigurable = myConfigurableFactory.createConfigurable(item);
    }

    public void setDisplayName(final String name) {
      PhpNamedItemsListEditor.this.setDisplayName(myItem, name);
    }

    @Override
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
      // A null name is shown as an empty string.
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

  @Override
  public boolean isModified() {
    // Example: the provider gave 2 items and the user added one, giving 3 against 2, so the answer
    // is true without comparing names.
    if (myOriginalItems.size() != myCloneItems.size()) return true;

    for (int i = 0; i < myCloneItems.size(); ++i) {
      final T o1 = myCloneItems.get(i);
      final T o2 = myOriginalItems.get(i);

      // Compares by position, so renaming the item at index 1 from "A" to "B" counts as a change;
      // a null name and an empty name count as equal.
      if (!StringUtil.notNullize(myNamer.getName(o1)).equals(StringUtil.notNullize(myNamer.getName(o2)))) {
        return true;
      }
    }

    // Names and count match, so the per-node configurables decide.
    return super.isModified();
  }

  @Override
  public final void reset() {
    // The old configurables are disposed while their nodes can still be found, before
    // removeAllChildren drops them.
    for (UnnamedConfigurable configurable : getItemConfigurables()) {
      configurable.disposeUIResources();
    }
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

    // Runs after the nodes are built, so each node's configurable resets against its clone.
    super.reset();

    // Selects the initial item only if a clone carries that name; a null name selects nothing.
    selectNodeInTree(findItemByName(myInitialItemName));
  }

  @Override
  public final void apply() throws ConfigurationException {
    // Runs first so the per-item configurables write their UI state into the clones before names
    // are checked and copied.
    super.apply();

    for (T item : myCloneItems) {
      final String name = myNamer.getName(item);
      // Any blank name aborts before the consumer sees anything; the message names the subject,
      // e.g. "item name".
      if (StringUtil.isEmptyOrSpaces(name)) throw new ConfigurationException(
        PhpBundle.message("validation.value.is.not.specified.or.invalid", getSubjectDisplayName() + " name"));
    }

    // The consumer gets separate copies, so further edits on the clones do not go into the list
    // that was applied.
    final List<T> appliedItems = new ArrayList<>();
    for (T cloneItem : myCloneItems) {
      appliedItems.add(myCloner.cloneOf(cloneItem));
    }
    myConsumer.applyItems(appliedItems);

    // Example: the originals were A and B, the user deleted B and added C. A gives
    // onItemChanged(original A, clone A) whether or not it was edited, C gives onItemAdded, and B,
    // still a key but no longer listed, gives onItemDeleted with its original.
    for (T clonedItem : myCloneItems) {
      if (myCloneOriginalMap.containsKey(clonedItem)) {
        myItemModelHandler.onItemChanged(myCloneOriginalMap.get(clonedItem), clonedItem);
      }
      else {
        myItemModelHandler.onItemAdded(clonedItem);
      }
    }

    for (T clonedItem : myCloneOriginalMap.keySet()) {
      if (!myCloneItems.contains(clonedItem)) {
        myItemModelHandler.onItemDeleted(myCloneOriginalMap.get(clonedItem));
      }
    }

    // The map now goes from each clone to a fresh copy, so the next apply reports every current
    // item as changed rather than added, and isModified compares against the applied state.
    myOriginalItems.clear();
    myCloneOriginalMap.clear();

    for (T cloneItem : myCloneItems) {
      final T cloneOfCloneItem = myCloner.cloneOf(cloneItem);
      myCloneOriginalMap.put(cloneItem, cloneOfCloneItem);
      myOriginalItems.add(cloneOfCloneItem);
    }

    // Hook called once all state has been rebuilt.
    onApply();
  }

  protected void onApply() {
    // do nothing by default
  }

  /**
   * Used three ways: making editable clones in reset, making the copies passed to the consumer,
   * and making the baseline copies after apply.
   */
  public interface Cloner<T> {
    @NotNull
    T cloneOf(@NotNull T item);
  }


  /**
   * Empty handler for callers that need no change notifications.
   */
  public static class DefaultItemModelHandler<T> implements ItemModelHandler<T> {
    @Override
    public void onItemChanged(@NotNull final T oldItem, @NotNull final T newItem) {

    }

    @Override
    public void onItemAdded(@NotNull final T item) {

    }

    @Override
    public void onItemDeleted(@NotNull final T item) {

    }
  }


  public interface ItemModelHandler<T> {
    void onItemChanged(@NotNull T oldItem, @NotNull T newItem);

    void onItemAdded(@NotNull T item);

    void onItemDeleted(@NotNull T item);
  }

  /**
   * Unchecked cast that assumes the selected node's object is a T; null when nothing is selected.
   */
  @Nullable
  protected T getSelectedItem() {
    //noinspection unchecked
    return (T)getSelectedObject();
  }

  @NotNull
  protected final T createItem() {
    // Named "Unnamed", or "Unnamed (1)" and so on if that name is taken.
    final T newItem = myFactory.create();
    myNamer.setName(newItem, suggestUniqueName());
    return newItem;
  }

  @NotNull
  protected final T cloneItem(final T item) {
    final T clone = myCloner.cloneOf(item);
    // Example: copying "Local" gives "Local (1)" if that name is free, otherwise "Local (2)".
    myNamer.setName(clone, suggestUniqueName(myNamer.getName(item)));
    return clone;
  }

  @NotNull
  private String suggestUniqueName() {
    return suggestUniqueName(DEFAULT_NAME);
  }

  @NotNull
  private String suggestUniqueName(@Nullable final String input) {
    final String base = StringUtil.notNullize(input);

    String newName = base;
    int counter = 1;

    // The base name itself is tried first, then counters from 1 upward, each checked against the
    // whole clone list; with "Unnamed" and "Unnamed (1)" present this yields "Unnamed (2)".
    while (findItemByName(newName) != null) {
      newName = base + " (" + (counter++) + ")";
    }

    return newName;
  }

  /**
   * Shared by the add and copy actions: adds the node and list entry, then selects the new item.
   */
  protected void onItemCreated(final T newItem) {
    addNewNode(newItem);
    selectNodeInTree(newItem);
  }

  public class AddAction extends AnAction {
    public AddAction() {
      super("Add", "Add", IconUtil.getAddIcon());
      // The Insert shortcut works only while the tree has focus.
      registerCustomShortcutSet(CommonShortcuts.INSERT, myTree);
    }

    public void actionPerformed(final AnActionEvent event) {
      onItemCreated(createItem());
    }
  }

  protected class CopyAction extends AnAction {
    @SuppressWarnings("UnusedDeclaration")
    public CopyAction() {
      super("Copy", "Copy", PlatformIcons.COPY_ICON);
      // Ctrl+D, bound to the tree.
      registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK)), myTree);
    }

    public void actionPerformed(final AnActionEvent event) {
      // update disables this action when nothing is selected, so a selection normally exists here.
      onItemCreated(cloneItem(getSelectedItem()));
    }

    public void update(final AnActionEvent e) {
      e.getPresentation().setEnabled(getSelectedItem() != null);
    }
  }

  @Override
  public void disposeUIResources() {
    // The selection is read before the superclass disposes the UI.
    myLastSelectedItem = getSelectedItem();
    super.disposeUIResources();
  }

  @Nullable
  public String getLastSelectedItemName() {
    // Null if nothing was selected at the last dispose, or if no dispose has happened yet.
    return myLastSelectedItem != null ? myNamer.getName(myLastSelectedItem) : null;
  }
}
