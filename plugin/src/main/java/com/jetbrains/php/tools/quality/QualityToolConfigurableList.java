/*
 * Edits one quality tool's configurations as a master-details list: it reads the items from the
 * tool's configuration manager and hands the edited list back through setSettings when applied.
 * Each item is edited in the form the tool type's provider creates, or else in a plain form titled
 * with the type's name. Without a provider the list offers no toolbar actions; with one, adding
 * asks the provider for a new instance given the configurations already shown. Items are never
 * renamed or copied, and the item whose id is "Local" cannot be deleted.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.util.Pair;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurableList<C extends QualityToolConfiguration> extends PhpNamedCloneableItemsListEditor<C> {

  /**
   * Uses the configurations' own compareTo when both nodes edit a QualityToolConfiguration;
   * otherwise it compares display names naturally, so "tool2" sorts before "tool10".
   */
  private static final Comparator<MasterDetailsComponent.MyNode> COMPARATOR = (n1, n2) -> {
    Object o1 = n1.getConfigurable().getEditableObject();
    Object o2 = n2.getConfigurable().getEditableObject();

    if (o1 instanceof QualityToolConfiguration && o2 instanceof QualityToolConfiguration) {
      return ((QualityToolConfiguration)o1).compareTo((QualityToolConfiguration)o2);
    }

    return StringUtil.naturalCompare(n1.getDisplayName(), n2.getDisplayName());
  };

  private final Project myProject;
  /**
   * Only the type-based constructor sets this, after super returns; the manager-based constructor
   * leaves it null, so getDisplayName then gives "" and getConfigurationProvider gives null.
   */
  private QualityToolType<C> myQualityToolType;

  /**
   * A list of the tool type's configurations: each is edited in the form the type's provider gives,
   * or else in a plain tool-path form.
   */
  @SuppressWarnings("unchecked")
  public QualityToolConfigurableList(@NotNull Project project, @NotNull QualityToolType<C> type, @Nullable String initialElement) {
    // Copies come from the configuration's clone, cast back to C.
    this(project, type.getConfigurationManager(project), type::createConfiguration, item -> (C)item.clone(), item -> {
      QualityToolConfigurationProvider<C> provider = type.getConfigurationProvider();
      // A provider may return no form, in which case the fallback form below is used.
      QualityToolConfigurableForm<C> form = provider == null ? null : provider.createConfigurationForm(project, item);
      return form != null ? form : new QualityToolConfigurableForm<>(project, item, type.getDisplayName(), type.getDisplayName()) {
        @Override
        public @NotNull Pair<Boolean, String> validateMessage(String message) {
          // Accepts every message as valid and passes it through unchanged.
          return Pair.create(true, message);
        }

        @Override
        public @NotNull String getId() {
          return type.getInspectionId();
        }

        @Override
        public String getDisplayName() {
          return type.getDisplayName();
        }
      };
    }, initialElement);
    myQualityToolType = type;
  }

  protected QualityToolType<C> getQualityToolType() {
    return myQualityToolType;
  }

  @Override
  public String getDisplayName() {
    return getQualityToolType() == null ? "" : getQualityToolType().getDisplayName();
  }

  public QualityToolConfigurableList(@NotNull final Project project,
                                     @NotNull final QualityToolConfigurationManager<C> configurationManager,
                                     @NotNull NotNullFactory<C> factory,
                                     @NotNull Cloner<C> cloner,
                                     @NotNull ConfigurableFactory<C> configurableFactory,
                                     @Nullable String initialElement) {
    // Items are named by their presentable name for this project; renaming is refused and setName
    // ignores any new name.
    super(new Namer<C>() {
            @Override
            public String getName(C settings) {
              return settings.getPresentableName(project);
            }
            @Override
            public boolean canRename(C item) {
              return false;
            }

            @Override
            public void setName(C settings, String newName) {
              // never rename
            }
          },
          factory,
          cloner,
          new ItemsProvider<C>() {
            @NotNull
            @Override
            public List<C> getItems() {
              // The editor's items come straight from the manager's current settings.
              return configurationManager.getAllSettings();
            }
          },
          new ItemsConsumer<C>() {
            @Override
            public void applyItems(@NotNull List<C> items) {
              // Applying replaces the manager's whole settings list with the edited items.
              configurationManager.setSettings(items);
            }
          },
          configurableFactory,
          new DefaultItemModelHandler(),
          initialElement);
    myProject = project;
  }

  @Nullable
  public String getLastSelectedItemId() {
    // Takes the id of the item last selected in the editor, or null when none was selected.
    return myLastSelectedItem != null ? ((QualityToolConfiguration)myLastSelectedItem).getId() : null;
  }

  @Override
  @NotNull
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    final QualityToolConfigurationProvider<C> configurationProvider = getConfigurationProvider();
    // An empty list leaves the editor without add or remove actions when the type has no provider.
    if (configurationProvider == null) {
      return ContainerUtil.newArrayList();
    }
    return super.createActions(fromPopup);
  }

  @Override
  protected boolean canDelete(C item) {
    // A null item, or the one with id "Local", cannot be deleted.
    return item != null && !StringUtil.equals(item.getId(), "Local");
  }

  @Override
  protected boolean isCopyAvailable() {
    return false;
  }

  @Override
  @NotNull
  protected String suggestName(C item) {
    return item.getPresentableName(myProject);
  }

  @Override
  protected AnAction createAddAction() {
    return new AddAction() {
      @Override
      public void actionPerformed(final AnActionEvent e) {
        final QualityToolConfigurationProvider<C> configurationProvider = getConfigurationProvider();
        if (configurationProvider != null) {
          // Gathers the configurations of this list's kind from the forms now in the list,
          // skipping configurables that are not QualityToolConfigurableForm, and passes them to
          // the provider; a null result adds nothing.
          List<C> settings = ContainerUtil.newArrayList();

          final List<UnnamedConfigurable> configurables = getItemConfigurables();
          for (UnnamedConfigurable configurable : configurables) {
            final C c = getConfiguration(configurable);
            if (c != null) {
              settings.add(c);
            }
          }
          final C newItem = configurationProvider.createNewInstance(myProject, settings);
          if (newItem != null) {
            onItemCreated(newItem);
          }
        }
        else {
          // Without a provider, the superclass's add action is used.
          super.actionPerformed(e);
        }
      }
    };
  }

  @Nullable
  protected QualityToolConfigurationProvider<C> getConfigurationProvider() {
    return getQualityToolType() == null ? null : getQualityToolType().getConfigurationProvider();
  }

  @Nullable
  protected C getConfiguration(@Nullable UnnamedConfigurable configurable) {
    if (configurable instanceof QualityToolConfigurableForm) {
      return getConfiguration(((QualityToolConfigurableForm)configurable).getConfiguration());
    } else {
      return null;
    }
  }

  /** The configuration where it is one of this list's kind (as the tool type creates them), else null. */
  @SuppressWarnings("unchecked")
  @Nullable
  protected C getConfiguration(@Nullable QualityToolConfiguration configuration) {
    QualityToolType<C> type = getQualityToolType();
    // Makes a fresh configuration only to learn the runtime class of this type; isInstance also
    // accepts subclasses of it, and a null configuration or type gives null.
    return configuration != null && type != null && type.createConfiguration().getClass().isInstance(configuration) ? (C)configuration : null;
  }

  protected Comparator<MasterDetailsComponent.MyNode> getNodeComparator() {
    // Node order follows COMPARATOR.
    return COMPARATOR;
  }
}
