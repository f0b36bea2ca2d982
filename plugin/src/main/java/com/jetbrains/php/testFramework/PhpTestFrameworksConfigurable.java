/*
 * Settings page that shows the project's test framework configurations in a master-details tree,
 * loading them from and saving them to PhpTestFrameworkSettingsManager and building each detail
 * form from the first factory that accepts the item. Adding offers only the factories still
 * allowed: a single-instance factory is hidden once a configuration it accepts exists, and the
 * remaining choices are applied directly or picked from a grouped popup. reset records which
 * framework types have configurations, and onApply relies on that record to refresh the version
 * cache and to call onEnable for types that appeared or disappeared. The static createFix methods
 * return Runnables that open this page with a matching configuration preselected.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworksConfigurable extends PhpNamedCloneableItemsListEditor<PhpTestFrameworkConfiguration> implements SearchableConfigurable {

  private static final String DEFAULT_HELP_TOPIC = "reference.settings.php.test.frameworks";

  public static final String ID = "php.test.frameworks.configurable";

  private static final String DISPLAY_NAME = "Test Frameworks";

  /**
   * Shared empty list that createActions returns when no factory exists, so the toolbar then
   * offers no add or remove actions.
   */
  private static final ArrayList<AnAction> NO_ACTIONS = ContainerUtil.newArrayList();

  /**
   * Two configuration nodes are ordered by PhpTestFrameworkConfiguration.compareTo for this
   * project; any other pair falls back to natural order of display names, so "Item2" sorts before
   * "Item10".
   */
  private final Comparator<MasterDetailsComponent.MyNode> COMPARATOR = new Comparator<MasterDetailsComponent.MyNode>() {
    @Override
    public int compare(MasterDetailsComponent.MyNode n1, MasterDetailsComponent.MyNode n2) {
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

  @Nullable
  private final PhpTestFrameworkConfiguration myInitialItem;

  /**
   * Framework types that had at least one configuration at the last reset or apply; onApply
   * compares the current items against it to decide which types to enable or disable.
   */
  private Set<PhpTestFrameworkType> myEnabledFrameworks;


  public PhpTestFrameworksConfigurable(@NotNull Project project) {
    this(project, null);
  }

  public PhpTestFrameworksConfigurable(@NotNull Project project, @Nullable PhpTestFrameworkConfiguration initialItem) {
    // Names come from the presentable name and renaming is refused; new items, copies, loading and
    // saving go through the lambdas below, with the settings manager as the store.
    super(
      new Namer<PhpTestFrameworkConfiguration>() {
        @Override
        public String getName(PhpTestFrameworkConfiguration item) {
          return item.getPresentableName(project);
        }

        @Override
        public boolean canRename(PhpTestFrameworkConfiguration item) {
          return false;
        }

        @Override
        public void setName(PhpTestFrameworkConfiguration item, String newName) {
        }
      },
      () -> new PhpTestFrameworkConfigurationIml(),
      configuration -> configuration.copy(),
      () -> PhpTestFrameworkSettingsManager.getInstance(project).getAllConfigurations(),
      items -> PhpTestFrameworkSettingsManager.getInstance(project).setAllConfigurations(items),
      item -> {
        // The first factory that accepts the item and returns a non-null form wins; if none does,
        // the exception stops the node from being shown with no editor.
        List<PhpTestFrameworkConfigurationFactory> types = getFactories();
        assert !types.isEmpty();
        UnnamedConfigurable form = types.stream()
          .filter(factory -> factory.accepts(item))
          .map(factory -> factory.createForm(project, item))
          .filter(Objects::nonNull)
          .findFirst().orElse(null);
        if (form == null) {
          throw new PhpInvalidTestFrameworkException(
            "Cannot create form for framework '" + item.getFrameworkType() + "', '" + item.getClass() + "'"
          );
        }
        return form;
      },
      new DefaultItemModelHandler(),
      null,
      false
    );

    myProject = project;
    setSubjectDisplayName("Test Frameworks");
    setShowIcons(true);

    // The tree is built and the whole panel rebuilt right here by setting the flag and calling
    // reInitWholePanelIfNeeded, so the editor is complete before it is displayed.
    initTree();
    myToReInitWholePanel = true;
    reInitWholePanelIfNeeded();

    // Only read by reset, which selects the matching node once the items are loaded.
    myInitialItem = initialItem;
  }

  @Override
  @NotNull
  public String getId() {
    return ID;
  }

  @NotNull
  @Override
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    // With no registered factories there is nothing to create, so no actions are offered at all.
    if (getFactories().isEmpty()) {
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
    return new AddAction() {
      @Override
      public void actionPerformed(AnActionEvent event) {
        // A factory stays available unless it is single-instance and some existing item is already
        // accepted by it.
        List<PhpTestFrameworkConfiguration> items = getItems();
        List<PhpTestFrameworkConfigurationFactory> factories = getFactories().stream().filter(
          factory -> !factory.isSingleInstance() || !hasConfig(factory, items)).collect(Collectors.toList());
        // When no factory remains, an info balloon that fades after 1000 ms is shown below the
        // mouse position or, for keyboard use, at the best popup location.
        if (factories.isEmpty()) {
          final InputEvent inputEvent = event.getInputEvent();
          final RelativePoint point = inputEvent instanceof MouseEvent ?
                                      new RelativePoint((MouseEvent)inputEvent) :
                                      JBPopupFactory.getInstance().guessBestPopupLocation(event.getDataContext());
          final String message = PhpBundle.message("php.test.framework.no.configuration.types.are.available");
          JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, MessageType.INFO, null).setFadeoutTime(1000).createBalloon()
            .show(point, Balloon.Position.below);
        }
        else if (factories.size() == 1) {
          // A single remaining factory is used at once, without asking.
          addConfiguration(factories.iterator().next());
        }
        else {
          // Sorted by the factories' own natural order; the separators below are computed on this
          // order.
          ContainerUtil.sort(factories);
          // a separator goes above each factory whose framework type differs from the previous one
          final Set<String> isSeparatorsAbove = ContainerUtil.newHashSet();
          // Starts at 1 because the first entry has no predecessor; for types A, A, B only the
          // third entry gets a separator. Separators are keyed by presentable name, so factories
          // sharing a name share the decision.
          for (int i = 1; i < factories.size(); i++) {
            final PhpTestFrameworkConfigurationFactory factory = factories.get(i);
            if (factory.getTestFrameworkType() != factories.get(i - 1).getTestFrameworkType()) {
              isSeparatorsAbove.add(factory.getPresentableName());
            }
          }
          final BaseListPopupStep<PhpTestFrameworkConfigurationFactory> popupStep = new BaseListPopupStep<PhpTestFrameworkConfigurationFactory>(
            PhpBundle.message("php.test.framework.select.type.of.settings.popup.title"), factories) {

            @Override
            public PopupStep onChosen(final PhpTestFrameworkConfigurationFactory factory, final boolean finalChoice) {
              addConfiguration(factory);
              // FINAL_CHOICE closes the popup after the configuration is added.
              return FINAL_CHOICE;
            }

            @Override
            @NotNull
            public String getTextFor(PhpTestFrameworkConfigurationFactory value) {
              return value.getPresentableName();
            }

            @Override
            public boolean isSelectable(PhpTestFrameworkConfigurationFactory value) {
              return true;
            }

            @Override
            public Icon getIconFor(PhpTestFrameworkConfigurationFactory value) {
              return value.getIcon();
            }

            @Override
            public boolean isMnemonicsNavigationEnabled() {
              return true;
            }

            @Override
            public boolean hasSubstep(PhpTestFrameworkConfigurationFactory value) {
              return false;
            }

            @Override
            public boolean isAutoSelectionEnabled() {
              return false;
            }

            @Override
            public boolean isSpeedSearchEnabled() {
              return true;
            }

            @Override
            public String getIndexedString(PhpTestFrameworkConfigurationFactory value) {
              return value.getPresentableName();
            }

            @Override
            public ListSeparator getSeparatorAbove(final PhpTestFrameworkConfigurationFactory value) {
              return isSeparatorsAbove.contains(value.getPresentableName()) ? new ListSeparator() : null;
            }
          };

          final ListPopup popup = JBPopupFactory.getInstance().createListPopup(popupStep);
          InputEvent inputEvent = event.getInputEvent();
          // A mouse click places the popup at the click point relative to the whole panel; other
          // events fall back to the best position for the data context.
          if (inputEvent instanceof MouseEvent) {
            final Point locationOnScreen = ((MouseEvent)inputEvent).getLocationOnScreen();
            popup.showInScreenCoordinates(myWholePanel, locationOnScreen);
          }
          else {
            popup.showInBestPositionFor(event.getDataContext());
          }
        }
      }

      // The factory receives only the existing configurations of its own framework type; a null
      // result means nothing is added.
      final void addConfiguration(@NotNull PhpTestFrameworkConfigurationFactory factory) {
        List<PhpTestFrameworkConfiguration> items = getItems().stream()
          .filter(config -> config.getFrameworkType() == factory.getTestFrameworkType())
          .collect(Collectors.toList());
        PhpTestFrameworkConfiguration newConfig = factory.createNewInstance(myProject, items);
        if (newConfig != null) {
          onItemCreated(newConfig);
        }
      }
    };
  }

  @Override
  public void reset() {
    super.reset();

    // Taken after super.reset has reloaded the items, so it reflects the stored settings.
    myEnabledFrameworks = collectEnabledFrameworks();

    // Selects the node whose item equals the initial one, if such an item is still present;
    // otherwise selection is left alone.
    if (myInitialItem != null) {
      getItems().stream()
        .filter(item -> item.equals(myInitialItem))
        .findFirst()
        .ifPresent(this::selectNodeInTree);
    }
  }

  @Override
  protected void onApply() {
    // Cached versions of every type enabled before this apply are dropped first, then refilled
    // below from versions the forms detected.
    for (PhpTestFrameworkType frameworkType : myEnabledFrameworks) {
      PhpTestFrameworkVersionCache.clearCache(myProject, frameworkType);
    }

    for (UnnamedConfigurable configurable : getItemConfigurables()) {
      if (configurable instanceof PhpTestFrameworkConfigurableForm) {
        PhpTestFrameworkConfigurableForm form = (PhpTestFrameworkConfigurableForm)configurable;
        String version = form.getLastDetectedVersion();
        // Null or empty detected versions are skipped, leaving that configuration's cache cleared.
        if (StringUtil.isNotEmpty(version)) {
          PhpTestFrameworkVersionCache.setCache(myProject, form.getConfiguration(), version);
        }
      }
    }

    Set<PhpTestFrameworkType> newEnabledFrameworks = collectEnabledFrameworks();
    // Types that lost all configurations are disabled first, then new ones enabled; before {A, B}
    // and after {B, C} gives onEnable(false) for A and onEnable(true) for C, with B untouched.
    filterAndNotify(myEnabledFrameworks, framework -> !newEnabledFrameworks.contains(framework), false);
    filterAndNotify(newEnabledFrameworks, framework -> !myEnabledFrameworks.contains(framework), true);

    // The new set becomes the baseline for the next apply.
    myEnabledFrameworks = newEnabledFrameworks;
  }

  private void filterAndNotify(@NotNull Set<PhpTestFrameworkType> frameworks,
                               @NotNull Condition<PhpTestFrameworkType> filter,
                               boolean enable) {
    for (PhpTestFrameworkType framework : frameworks) {
      if (filter.value(framework)) {
        framework.onEnable(myProject, enable);
      }
    }
  }

  @NotNull
  private Set<PhpTestFrameworkType> collectEnabledFrameworks() {
    return getItems().stream().map(config -> config.getFrameworkType()).distinct().collect(Collectors.toSet());
  }

  @NotNull
  static List<PhpTestFrameworkConfigurationFactory> getFactories() {
    // Collects the factories of every registered type, in the order getTestFrameworkTypes returns
    // them; with no types the result is an empty list.
    PhpTestFrameworkType[] frameworkTypes = PhpTestFrameworkType.getTestFrameworkTypes();
    if (frameworkTypes.length == 0) {
      return ContainerUtil.emptyList();
    }
    else {
      List<PhpTestFrameworkConfigurationFactory> result = ContainerUtil.newArrayList();
      for (PhpTestFrameworkType frameworkType : frameworkTypes) {
        result.addAll(frameworkType.getFactories());
      }
      return result;
    }
  }

  static boolean hasConfig(@NotNull PhpTestFrameworkConfigurationFactory factory,
                           @NotNull List<PhpTestFrameworkConfiguration> items) {
    // False for an empty list; otherwise true as soon as any item is accepted by the factory.
    return !items.isEmpty() && (items.stream().anyMatch(config -> factory.accepts(config)));
  }

  @Override
  protected Comparator<MasterDetailsComponent.MyNode> getNodeComparator() {
    return COMPARATOR;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public String getHelpTopic() {
    // A topic from the superclass takes precedence; the default is used when it is null or empty.
    final String topic = super.getHelpTopic();
    if (StringUtil.isNotEmpty(topic)) {
      return topic;
    }
    return DEFAULT_HELP_TOPIC;
  }

  @NotNull
  public static Runnable createFix(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType) {
    // The interpreter is read when the Runnable runs, not when it is created, so the current
    // project interpreter decides which configuration is preselected; a null configuration selects
    // nothing.
    return () -> {
      PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
      PhpTestFrameworkConfiguration config = PhpTestFrameworkSettingsManager.getInstance(project).getConfigByInterpreter(frameworkType, interpreter);
      PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, config));
    };
  }

  /**
   * As createFix(project, frameworkType), with the configuration of the given interpreter preselected.
   */
  @NotNull
  public static Runnable createFix(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType,
                                   @Nullable PhpInterpreter interpreter) {
    // Unlike the variant above, the interpreter is fixed when the Runnable is created and may be
    // null.
    return () -> {
      PhpTestFrameworkConfiguration config = PhpTestFrameworkSettingsManager.getInstance(project).getConfigByInterpreter(frameworkType, interpreter);
      PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, config));
    };
  }
}
