/*
 * Provides the settings page that lists the project's PHP test framework configurations, lets the
 * user add one through a factory popup, and edits each one through a form from the first factory
 * that accepts it. The list editor base class receives these callbacks: a namer, an item factory,
 * a copy function, a loader that keeps only available configurations, a saver and a form creator.
 * reset() records which framework types the list uses. onApply() refreshes version caches and
 * calls onEnable for types added or removed since that record, then updates the record. createFix
 * builds a runnable that opens this page with a relevant configuration selected.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.extensions.BaseExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.IconUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworksConfigurable
  extends PhpNamedCloneableItemsListEditor<PhpTestFrameworkConfiguration>
  implements SearchableConfigurable, Configurable.WithEpDependencies {
  private static final String DEFAULT_HELP_TOPIC = "reference.settings.php.test.frameworks";
  @NonNls public static final String ID = "php.test.frameworks.configurable";
  /**
   * This shared empty list is returned instead of the base class actions when no factories are
   * registered.
   */
  private static final ArrayList<AnAction> NO_ACTIONS = new ArrayList<>();
  /**
   * Two framework configurations are ordered by their own project-aware comparison. Any other pair
   * falls back to natural ordering of display names, so "Item 2" sorts before "Item 10".
   */
  private final Comparator<MyNode> COMPARATOR = new Comparator<MyNode>() {
    public int compare(MyNode n1, MyNode n2) {
      Object o1 = n1.getConfigurable().getEditableObject();
      Object o2 = n2.getConfigurable().getEditableObject();

      if (o1 instanceof PhpTestFrameworkConfiguration && o2 instanceof PhpTestFrameworkConfiguration) {
        return PhpTestFrameworkConfiguration.compareTo(myProject, (PhpTestFrameworkConfiguration)o1, (PhpTestFrameworkConfiguration)o2);
      }

      return StringUtil.naturalCompare(n1.getDisplayName(), n2.getDisplayName());
    }
  };

  @NotNull
  protected final Project myProject;
  @Nullable private final PhpTestFrameworkConfiguration myInitialItem;
  /**
   * Holds the framework types present in the list at the last reset or apply, and onApply diffs
   * against it. It stays null until reset() runs.
   */
  private Set<PhpTestFrameworkType> myEnabledFrameworks;

  public PhpTestFrameworksConfigurable(@NotNull Project project) {
    this(project, null);
  }

  public PhpTestFrameworksConfigurable(@NotNull Project project, @Nullable PhpTestFrameworkConfiguration initialItem) {
    super(
      new Namer<PhpTestFrameworkConfiguration>() {
        @Override
        public String getName(PhpTestFrameworkConfiguration item) {
          // Names come only from the presentable name; renaming is refused and setName ignores its
          // argument.
          return item.getPresentableName(project);
        }

        @Override
        public boolean canRename(PhpTestFrameworkConfiguration item) { return false; }

        @Override
        public void setName(PhpTestFrameworkConfiguration item, String newName) {}
      },
      PhpTestFrameworkConfigurationIml::new,
      (configuration) -> configuration.copy(),
      () -> ContainerUtil.filter(PhpTestFrameworkSettingsManager.getInstance(project).getAllConfigurations(),
                                 PhpTestFrameworkConfiguration::isAvailable),
      (items) -> PhpTestFrameworkSettingsManager.getInstance(project).setAllConfigurations(items),
      (item) -> {
        // The first factory that accepts the item and returns a non-null form wins. If none does,
        // PhpInvalidTestFrameworkException is thrown, and the assert expects at least one
        // registered factory.
        List<PhpTestFrameworkConfigurationFactory> types = getFactories();
        assert !types.isEmpty();

        UnnamedConfigurable form =
          types.stream().filter(factory -> factory.accepts(item)).map((factory) -> factory.createForm(project, item))
            .filter(Objects::nonNull).findFirst().orElse(null);

        if (form == null) {
          throw new PhpInvalidTestFrameworkException("Cannot create form for framework '" + item.getFrameworkType() +
                                                     "', '" + item.getClass() + "'");
        }

        return form;
      },
      new DefaultItemModelHandler(),
      null,
      false
    );
    myProject = project;
    setSubjectDisplayName(PhpBundle.message("configurable.PhpTestFrameworksConfigurable.display.name"));
    setShowIcons(true);
    initTree();
    // Setting the flag makes the next call rebuild the whole panel at once, after initTree has
    // built the tree.
    myToReInitWholePanel = true;
    reInitWholePanelIfNeeded();
    // This field is only read in reset(), where it picks the node to select.
    myInitialItem = initialItem;
  }

  @Override
  @NotNull
  public String getId() {
    return ID;
  }

  @Override
  @NotNull
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    List<PhpTestFrameworkConfigurationFactory> types = getFactories();
    // With no factories there would be nothing to pick in the add popup, and the form creator
    // asserts a non-empty list, so no toolbar actions are offered.
    if (types.isEmpty()) {
      return NO_ACTIONS;
    }
    return super.createActions(fromPopup);
  }

  @Override
  protected boolean isCopyAvailable() {
    return false;
  }

  @NotNull
  @Override
  protected String suggestName(PhpTestFrameworkConfiguration item) {
    return item.getPresentableName(myProject);
  }

  @Override
  protected AnAction createAddAction() {
    return new AnAction(PhpBundle.message("configurable.PhpTestFrameworksConfigurable.add.configuration.action.text"), null,
                        IconUtil.getAddIcon()) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        // The enabled types are taken when the action fires, before the user picks from the popup.
        Set<PhpTestFrameworkType> enabledTypes = collectEnabledFrameworks();

        JBPopupFactory.getInstance().createPopupChooserBuilder(getFactories())
          .setTitle(PhpBundle.message("configurable.PhpTestFrameworksConfigurable.popup.add.configuration.title"))
          .setItemChosenCallback((selectedValue) ->
                                 {
                                   boolean backgroundOnly = false;

                                   // Here exists means the type is already in the list and ready
                                   // for background execution. If it is not, and a listed item is
                                   // accepted by this factory, the new item becomes
                                   // background-only without asking. Otherwise, if a Composer
                                   // config exists, the user must confirm. For example: type
                                   // absent, no accepted item, a Composer config present, and the
                                   // user answers No, so nothing is added.
                                   final boolean exists = enabledTypes.contains(selectedValue.getType()) &&
                                                          selectedValue.getType().isReadyForBackgroundExecution(myProject);

                                   final boolean hasConfig = hasConfig(selectedValue, getItems());
                                   final boolean hasComposerConfig = PhpTestFrameworkSettingsManager.getInstance(myProject)
                                     .getComposerConfig(selectedValue.getType()) != null;

                                   if (!exists) {
                                     if (hasConfig) {
                                       // if exists local and global config, we need select global config
                                       backgroundOnly = true;
                                     }
                                     else if (hasComposerConfig) {
                                       if (Messages.YES != Messages.showYesNoDialog(
                                         PhpBundle.message("configurable.PhpTestFrameworksConfigurable.popup.add.configuration.message"),
                                         PhpBundle.message("configurable.PhpTestFrameworksConfigurable.popup.add.configuration.title"),
                                         Messages.getQuestionIcon())) {
                                         return;
                                       }
                                       backgroundOnly = true;
                                     }
                                   }

                                   String initialName = null;
                                   PhpTestFrameworkConfiguration item =
                                     (PhpTestFrameworkConfiguration)myCloneFunction.apply(selectedValue);
                                   item.setBackgroundOnly(backgroundOnly);
                                   item.setName(initialName);
                                   addItem(item);
                                 }).
          createPopup().
          show(new RelativePoint(myToolbarComponent, new Point(0, myToolbarComponent.getHeight())));
      }
    };
  }


  @Override
  public void reset() {
    super.reset();
    // The snapshot is taken after super.reset() reloads the items, so onApply compares against the
    // reloaded list.
    myEnabledFrameworks = collectEnabledFrameworks();

    if (myInitialItem != null) {
      // The node equal to the initial item is selected if it is still among the reloaded items;
      // otherwise nothing is selected.
      getItems().stream().filter(item -> item.equals(myInitialItem)).findFirst().ifPresent(this::selectNodeInTree);
    }
  }

  @Override
  protected void onApply() {
    Set<PhpTestFrameworkType> types = collectEnabledFrameworks();

    for (PhpTestFrameworkType frameworkType : types) {
      // Cached versions are cleared for every type now in use. Versions that forms detected are
      // then written back, and empty ones are skipped.
      PhpTestFrameworkVersionCache.clearCache(myProject, frameworkType);
    }

    for (UnnamedConfigurable configurable : getItemConfigurables()) {
      if (configurable instanceof PhpTestFrameworkConfigurableForm) {
        final PhpTestFrameworkConfigurableForm form = (PhpTestFrameworkConfigurableForm)configurable;

        final String version = form.getLastDetectedVersion();
        if (StringUtil.isNotEmpty(version)) {
          PhpTestFrameworkVersionCache.setCache(myProject, form.getConfiguration(), version);
        }
      }
    }

    // Types in the snapshot but gone now get onEnable(false), and new types get onEnable(true).
    // For example, a snapshot of {A,B} and a current set of {B,C} disable A, enable C and leave B
    // untouched.
    filterAndNotify(myEnabledFrameworks, framework -> !types.contains(framework), false);
    filterAndNotify(types, framework -> !myEnabledFrameworks.contains(framework), true);
    myEnabledFrameworks = types;
  }

  private void filterAndNotify(@NotNull final Set<PhpTestFrameworkType> frameworks,
                               @NotNull final Condition<PhpTestFrameworkType> filter,
                               boolean enable) {
    for (final PhpTestFrameworkType framework: frameworks) {
      if (filter.value(framework))
        framework.onEnable(myProject, enable);
    }
  }

  @NotNull
  private Set<PhpTestFrameworkType> collectEnabledFrameworks() {
    // A type counts as enabled when at least one listed item has it, and duplicates collapse in
    // the set.
    return getItems().stream().map(config -> config.getFrameworkType()).collect(Collectors.toSet());
  }

  @NotNull
  @Override
  public Collection<BaseExtensionPointName<?>> getDependencies() {
    // These extension points are declared as dependencies, so the page depends on the registered
    // framework types and old config holders.
    return Arrays.asList(PhpTestFrameworkType.EP_NAME, PhpTestFrameworkOldConfigHolder.EP_NAME);
  }

  @NotNull
  static List<PhpTestFrameworkConfigurationFactory> getFactories() {
    // Returns the factories of every registered type, in type order, flattened into one list. It
    // is empty when no types are registered.
    PhpTestFrameworkType[] frameworkTypes = PhpTestFrameworkType.getTestFrameworkTypes();

    if (frameworkTypes.length == 0) {
      return ContainerUtil.emptyList();
    }

    List<PhpTestFrameworkConfigurationFactory> result = new ArrayList<>();

    for (PhpTestFrameworkType frameworkType : frameworkTypes) {
      result.addAll(frameworkType.getFactories());
    }

    return result;
  }

  static boolean hasConfig(@NotNull PhpTestFrameworkConfigurationFactory factory, @NotNull List<PhpTestFrameworkConfiguration> items) {
    // Returns true when any existing item is accepted by the factory; the isEmpty check only
    // short-circuits.
    return !items.isEmpty() && items.stream().anyMatch((config) -> factory.accepts(config));
  }

  @Override
  protected Comparator<MyNode> getNodeComparator() {
    return COMPARATOR;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.PhpTestFrameworksConfigurable.display.name");
  }

  @Override
  public String getHelpTopic() {
    // The base class topic is used unless it is null or empty.
    final String topic = super.getHelpTopic();

    if (StringUtil.isNotEmpty(topic)) {
      return topic;
    }
    else
      return DEFAULT_HELP_TOPIC;
  }

  @NotNull
  public static Runnable createFix(@NotNull final Project project,
                                   @NotNull final PhpTestFrameworkType frameworkType,
                                   @Nullable final PhpInterpreter interpreter) {
    // The interpreter-matched config is looked up first. If the type has no local config and a
    // Composer config exists, the page opens on the item returned by updateSettings instead.
    // Otherwise it opens on the interpreter-matched config, which may be null and then selects
    // nothing.
    Runnable runnable = () -> {
      PhpTestFrameworkConfiguration config = PhpTestFrameworkSettingsManager.getInstance(project)
                                                                            .getConfigByInterpreter(frameworkType, interpreter);


      if (PhpTestFrameworkSettingsManager.getInstance(project).getLocalConfig(frameworkType) == null) {
        PhpTestFrameworkComposerConfig composerConfig = PhpTestFrameworkComposerConfig.getTestFrameworkComposerConfig(frameworkType);

        if (composerConfig != null) {
          PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project,
                                                                                composerConfig.updateSettings(project, null, false)));
          return;
        }
      }

      PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, config));
    };
    return runnable;
  }
}
