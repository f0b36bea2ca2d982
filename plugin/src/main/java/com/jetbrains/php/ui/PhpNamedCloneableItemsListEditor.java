/*
 * Edits a list of named items in a master-detail tree without touching the provider's items until
 * apply. reset loads the items from the provider, clones each one, shows one node per clone and
 * records which original each clone came from. Add, copy and delete act only on the clone list.
 * apply checks the names, hands fresh copies to the consumer, and reports changes, additions and
 * deletions to the model handler. It then takes new snapshots as the baseline that isModified
 * compares names against before deferring to the base class.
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

public abstract class PhpNamedCloneableItemsListEditor<T> extends MasterDetailsComponent {

  /**
   * Base name for new items unless suggestName is overridden; suggestUniqueName adds a counter
   * when the name is already taken.
   */
  private static final String DEFAULT_NAME = "Unnamed";

  /**
   * Reads and sets item names and decides whether an item may be renamed; every name lookup and
   * check in this class goes through it.
   */
  private final Namer<T> myNamer;
  @NotNull private final NotNullFactory<T> myFactory;
  @NotNull private final Cloner<T> myCloner;
  @NotNull private final ItemModelHandler<T> myItemModelHandler;
  @NotNull private final ItemsProvider<T> myProvider;
  @NotNull private final ItemsConsumer<T> myConsumer;
  @NotNull private final ConfigurableFactory<T> myConfigurableFactory;
  @Nullable private final String myInitialItemName;

  /**
   * Baseline for isModified: the provider's items after reset, or snapshot copies after each
   * apply.
   */
  @NotNull private final List<T> myOriginalItems = new ArrayList<>();
  /**
   * Clones being edited, kept in the same order as the tree nodes by addNewNode; apply hands
   * copies of these to the consumer.
   */
  @NotNull private final List<T> myCloneItems = new ArrayList<>();
  /**
   * Maps each clone present at the last reset or apply to the item it was taken from. Clones added
   * since then have no entry, which is how apply tells an added item from a changed one. Keys are
   * matched with the items' equals and hashCode.
   */
  @NotNull private final Map<T, T> myCloneOriginalMap = new HashMap<>();

  /**
   * Used in the validation message for blank names, giving for example "item name".
   */
  @NotNull private String mySubjectDisplayName = "item";

  /**
   * Selection captured in disposeUIResources, so its name can still be read after the UI is gone.
   */
  @Nullable protected T myLastSelectedItem;
  private boolean myShowIcons;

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
    // Only the tree is set up here; no items are loaded until reset is called.
    initTree();
  }

  protected PhpNamedCloneableItemsListEditor(@NotNull Namer<T> namer,
                                             @NotNull NotNullFactory<T> factory,
                                             @NotNull Cloner<T> cloner,
                                             @NotNull ItemsProvider<T> provider,
                                             @NotNull ItemsConsumer<T> consumer,
                                             @NotNull ConfigurableFactory<T> configurableFactory,
                                             @NotNull ItemModelHandler<T> itemModelHandler,
                                             @Nullable String initialItemName,
                                             boolean showIcons) {
    this(namer, factory, cloner, provider, consumer, configurableFactory, itemModelHandler, initialItemName);
    // Set after delegating, because the other constructor leaves icons off.
    myShowIcons = showIcons;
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

  protected final void setSubjectDisplayName(@NotNull String subjectDisplayName) {
    mySubjectDisplayName = subjectDisplayName;
  }

  @Nullable
  protected T findItemByName(@Nullable final String name) {
    // Linear search over the edited clones that returns the first one whose name equals the given
    // name. A null name finds nothing, and a clone with a null name never matches a non-null name.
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
    final ArrayList<AnAction> result = new ArrayList<>();
    result.add(createAddAction());
    result.add(createDeleteAction());
    // Copy is listed last and only when isCopyAvailable allows it.
    if (isCopyAvailable()) {
      result.add(createCopyAction());
    }
    return result;
  }

  protected AnAction createDeleteAction() {
    // The check goes through forAll, so every selected node must pass canDelete; a single refused
    // item disables deleting.
    return new MyDeleteAction(forAll(new Condition<Object>() {
      @Override
      public boolean value(Object o) {
        //noinspection unchecked
        final T item = (T)((MyNode)o).getConfigurable().getEditableObject();
        return canDelete(item);
      }
    }));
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

  private void addNewNode(final T item) {
    // The tree node and the clone list are appended together, which keeps their orders matching.
    addNode(new MyNode(new ItemConfigurable(item)), myRoot);
    myCloneItems.add(item);
  }

  protected void onItemDeleted(final Object item) {
    // Dropping the clone from the list makes the next apply report its original through
    // onItemDeleted, as long as the clone has an entry in the clone-to-original map.
    myCloneItems.remove(item);
  }

  protected void setDisplayName(T item, String newName) {
    myNamer.setName(item, newName);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  protected UnnamedConfigurable getItemConfigurable(final T item) {
    final Ref<UnnamedConfigurable> result = new Ref<UnnamedConfigurable>();
    // Walks the tree and stops at the first node whose edited object is this very instance,
    // compared by identity and not by equals; returns null if no node matches.
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      @Override
      public boolean accept(Object node) {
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

  @SuppressWarnings("unchecked")
  @NotNull
  protected final List<UnnamedConfigurable> getItemConfigurables() {
    final List<UnnamedConfigurable> configurables = new ArrayList<UnnamedConfigurable>();
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), new TreeUtil.Traverse() {
      @Override
      public boolean accept(Object node) {
        Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
        if (userObject instanceof NamedConfigurable) {
          NamedConfigurable configurable = (NamedConfigurable)userObject;
          // Nodes of other configurable types are passed over, and the traversal never stops
          // early, so the list follows tree order.
          if (configurable instanceof PhpNamedCloneableItemsListEditor.ItemConfigurable) {
            ItemConfigurable itemConfigurable = (ItemConfigurable)configurable;
            configurables.add(itemConfigurable.myConfigurable);
          }
        }
        return true;
      }
    });
    return configurables;
  }

  public void setShowIcons(boolean showIcons) {
    myShowIcons = showIcons;
  }

  public interface ItemModelHandler<T> {
    void onItemChanged(@NotNull T oldItem, @NotNull T newItem);
    void onItemAdded(@NotNull T item);
    void onItemDeleted(@NotNull T item);
  }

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

  public interface ConfigurableFactory<T> {
    @NotNull
    UnnamedConfigurable createConfigurable(@NotNull T item);
  }

  public interface Cloner<T> {
    @NotNull
    T cloneOf(@NotNull T item);
    /** A copy for the copy action; where a cloner gives none, its clone. */
    @NotNull
    default T copy(@NotNull T item) {
      return cloneOf(item);
    }
  }

  public interface ItemsProvider<T> {
    @NotNull
    List<T> getItems();
  }

  public interface ItemsConsumer<T> {
    void applyItems(@NotNull List<T> items);
  }

  protected class ItemConfigurable extends NamedConfigurable {
    private final T myItem;
    private final UnnamedConfigurable myConfigurable;

    @SuppressWarnings("unchecked")
    public ItemConfigurable(final T item) {
      // Renaming in the tree is allowed only where the namer says the item can be renamed.
      super(PhpNamedCloneableItemsListEditor.this.myNamer.canRename(item), TREE_UPDATER);
      myItem = item;
      // One inner configurable per node, created once; the delegating methods below all forward to
      // it.
      myConfigurable = myConfigurableFactory.createConfigurable(myItem);
    }

    @Override
    public void setDisplayName(final String name) {
      PhpNamedCloneableItemsListEditor.this.setDisplayName(myItem, name);
    }

    @Nullable
    @Override
    public Object getEditableObject() {
      return myItem;
    }

    @Override
    public String getBannerSlogan() {
      return PhpNamedCloneableItemsListEditor.this.myNamer.getName(myItem);
    }

    @Override
    public JComponent createOptionsPanel() {
      return myConfigurable.createComponent();
    }

    @Override
    public String getDisplayName() {
      // A null name shows as an empty string.
      return StringUtil.notNullize(PhpNamedCloneableItemsListEditor.this.myNamer.getName(myItem));
    }

    @Nullable
    @Override
    public Icon getIcon(boolean expanded) {
      // Icons appear only when enabled and when the inner configurable supplies one.
      if (PhpNamedCloneableItemsListEditor.this.myShowIcons && myConfigurable instanceof Iconable) {
        return ((Iconable)myConfigurable).getIcon(0);
      }
      return null;
    }
    
    @Override
    protected JComponent createTopRightComponent() {
      // A PhpConfigurableItem supplies its own top-right component; any other configurable falls
      // back to the default.
      if (myConfigurable instanceof PhpConfigurableItem) {
        return ((PhpConfigurableItem)myConfigurable).createTopRightComponent();
      }
      return super.createTopRightComponent();
    }

    @Override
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

  @Override
  public boolean isModified() {
    // Adding or removing items counts as a change even before any node is edited.
    if (myOriginalItems.size() != myCloneItems.size()) {
      return true;
    }
    // Names are compared position by position, with null treated as empty. Renaming counts as a
    // change, and so does reordering items that have different names; other field edits are left
    // to the base-class check.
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
  public void reset() {
    // Old nodes are removed before reloading, so the tree and the clone list start empty together.
    myRoot.removeAllChildren();

    myOriginalItems.clear();
    myOriginalItems.addAll(myProvider.getItems());
    myCloneItems.clear();
    myCloneOriginalMap.clear();

    for (T originalItem : myOriginalItems) {
      // Each original is cloned so that edits never touch the provider's items before apply. For
      // example, provider items A and B give clones A' and B', with A'→A and B'→B in the map.
      T cloneItem = myCloner.cloneOf(originalItem);
      myCloneOriginalMap.put(cloneItem, originalItem);
      addNewNode(cloneItem);
    }
    super.reset();
    // Selects the item with the initial name if one matches; otherwise null is passed.
    selectNodeInTree(findItemByName(myInitialItemName));
  }

  @Override
  public final void apply() throws ConfigurationException {
    // The base apply runs first, so the name check below sees the state it leaves.
    super.apply();
    for (T item : myCloneItems) {
      final String name = myNamer.getName(item);
      // A null, empty or whitespace-only name stops the apply before the consumer sees anything.
      if (StringUtil.isEmptyOrSpaces(name)) {
        throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", getSubjectDisplayName() + " name"));
      }
    }

    validate();

    // The consumer receives copies of the clones in a new list, so later edits here don't reach it.
    final List<T> appliedItems = new ArrayList<>();
    for (T cloneItem : myCloneItems) {
      appliedItems.add(myCloner.cloneOf(cloneItem));
    }
    myConsumer.applyItems(appliedItems);

    // Trace: after reset with A'→A and B'→B, the user deletes B' and adds C. This loop reports
    // onItemChanged(A, A') and onItemAdded(C). The next loop finds B' in the map but not in the
    // list and reports onItemDeleted(B).
    for (T clonedItem : myCloneItems) {
      if (myCloneOriginalMap.containsKey(clonedItem)) {
        myItemModelHandler.onItemChanged(myCloneOriginalMap.get(clonedItem), clonedItem);
      } else {
        myItemModelHandler.onItemAdded(clonedItem);
      }
    }
    for (T clonedItem : myCloneOriginalMap.keySet()) {
      if (!myCloneItems.contains(clonedItem)) {
        myItemModelHandler.onItemDeleted(myCloneOriginalMap.get(clonedItem));
      }
    }

    // The map and the baseline are rebuilt from fresh copies of the current clones. The next apply
    // then pairs each clone with its state at this apply, and isModified compares names against
    // that state. C from the trace now has an entry, so it will be reported as changed, not added.
    myOriginalItems.clear();
    myCloneOriginalMap.clear();
    for (T cloneItem : myCloneItems) {
      T cloneOfCloneItem = myCloner.cloneOf(cloneItem);
      myCloneOriginalMap.put(cloneItem, cloneOfCloneItem);
      myOriginalItems.add(cloneOfCloneItem);
    }

    // Subclass hook, reached only after every step above has succeeded.
    onApply();
  }

  protected void onApply() {
  }

  /** Checks the edited items before they are applied; a subclass throws to stop the apply. */
  protected void validate() throws ConfigurationException {
  }

  /** The edited items, in tree order. */
  @NotNull
  protected List<T> getItems() {
    // This is the live list, not a copy, so changes made through it affect what isModified and
    // apply see.
    return myCloneItems;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  protected T getSelectedItem() {
    // Unchecked cast of the selected node's edited object.
    return (T) getSelectedObject();
  }

  @NotNull
  protected final T createItem() {
    return myFactory.create();
  }

  @NotNull
  protected T cloneItem(T item) {
    // Uses Cloner.copy, which falls back to cloneOf unless the cloner overrides it.
    return myCloner.copy(item);
  }

  @NotNull
  protected String suggestName(T item) {
    return DEFAULT_NAME;
  }

  @NotNull
  public String suggestUniqueName(T item) {
    return suggestUniqueName(suggestName(item));
  }

  @NotNull
  protected String suggestUniqueName(@Nullable final String input) {
    final String base = StringUtil.notNullize(input);
    String newName = base;
    // The counter is always appended to the original base. With "Unnamed" and "Unnamed (1)" taken,
    // the result is "Unnamed (2)"; a null input is treated as empty.
    for (int i = 1; findItemByName(newName) != null; ++i) {
      newName = base + " (" + i + ")";
    }
    return newName;
  }

  protected void onItemCreated(T newItem, @Nullable String name) {
    // A null or empty name means a suggested one is used. For a copy, this replaces the source's
    // name with suggestUniqueName's result, which is based on "Unnamed" unless suggestName is
    // overridden.
    myNamer.setName(newItem, StringUtil.isEmpty(name) ? suggestUniqueName(newItem) : name);
    addNewNode(newItem);
    // The new node is selected so its details are shown right away.
    selectNodeInTree(newItem);
  }

  protected void onItemCreated(T newItem) {
    onItemCreated(newItem, null);
  }

  @Override
  public void disposeUIResources() {
    // Captured before the base class disposes its UI, while the selection can still be read.
    myLastSelectedItem = getSelectedItem();
    super.disposeUIResources();
  }

  @Nullable
  public String getLastSelectedItemName() {
    // Reads the name at call time, so a later rename of that item shows here.
    return myLastSelectedItem != null ? myNamer.getName(myLastSelectedItem) : null;
  }

  protected class CopyAction extends AnAction {

    public CopyAction() {
      super("Copy", "Copy", PlatformIcons.COPY_ICON);
      // Ctrl+D on the tree triggers the copy.
      registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK)), myTree);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
      // Copies the selected item; update keeps the action disabled while nothing is selected.
      onItemCreated(cloneItem(getSelectedItem()));
    }

    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(getSelectedItem() != null);
    }
  }

  protected class AddAction extends AnAction {

    public AddAction() {
      super("Add", "Add", IconUtil.getAddIcon());
      // The Insert shortcut on the tree adds a new item made by the factory.
      registerCustomShortcutSet(CommonShortcuts.INSERT, myTree);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
      onItemCreated(createItem());
    }
  }
}
