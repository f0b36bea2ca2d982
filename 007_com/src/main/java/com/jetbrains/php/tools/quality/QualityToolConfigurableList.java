/*
 * Master-details editor listing external tool configurations held by a configuration manager.
 * Items are read from the manager and written back to it, shown under names each configuration
 * gives itself, and sorted by the configurations' own ordering. New items come either from a
 * tool-specific provider or from the base add action. Subclasses supply the provider and map a
 * generic configuration to their own type.
 */
package com.jetbrains.php.tools.quality;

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

/**
 * Base class for external tools configuration lists.
 */
public abstract class QualityToolConfigurableList<C extends QualityToolConfiguration> extends PhpNamedCloneableItemsListEditor<C> {

  /**
   * Nodes that hold two quality tool configurations are ordered by the configurations' compareTo.
   * Any other pair falls back to natural order of display names, so "tool2" sorts before "tool10".
   */
  private static final Comparator<MasterDetailsComponent.MyNode> COMPARATOR = new Comparator<MasterDetailsComponent.MyNode>() {
    @Override
    public int compare(MasterDetailsComponent.MyNode n1, MasterDetailsComponent.MyNode n2) {
      Object o1 = n1.getConfigurable().getEditableObject();
      Object o2 = n2.getConfigurable().getEditableObject();
      if (o1 instanceof QualityToolConfiguration && o2 instanceof QualityToolConfiguration) {
        return ((QualityToolConfiguration)o1).compareTo((QualityToolConfiguration)o2);
      }
      return StringUtil.naturalCompare(n1.getDisplayName(), n2.getDisplayName());
    }
  };
  private Project myProject;

  public QualityToolConfigurableList(@NotNull final Project project, @NotNull final QualityToolConfigurationManager<C> configurationManager,
                                     @NotNull NotNullFactory<C> factory, @NotNull Cloner<C> cloner,
                                     @NotNull ConfigurableFactory<C> configurableFactory,
                                     @Nullable String initialElement) {
    // Names come only from getPresentableName, and renaming is disabled, so setName is left empty.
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
            }
          }, factory, cloner, new ItemsProvider<C>() {
            @Override
            @NotNull
            public List<C> getItems() {
              return configurationManager.getAllSettings();
            }
          }, new ItemsConsumer<C>() {
            @Override
            public void applyItems(@NotNull List<C> items) {
              // Applying the editor replaces the manager's settings with the whole edited list.
              configurationManager.setSettings(items);
            }
          }, configurableFactory, new DefaultItemModelHandler<C>(),
          initialElement);
    myProject = project;
  }

  @Nullable
  public String getLastSelectedItemId() {
    // Returns null when nothing has been selected yet.
    return myLastSelectedItem != null ? ((QualityToolConfiguration)myLastSelectedItem).getId() : null;
  }

  @NotNull
  @Override
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    // Without a provider no actions are offered at all, so an empty list is returned.
    if (getConfigurationProvider() == null) {
      return ContainerUtil.newArrayList();
    }
    return super.createActions(fromPopup);
  }

  @Override
  protected boolean canDelete(C item) {
    // The configuration with id "Local" can never be deleted, and neither can a null item.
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
      public void actionPerformed(final AnActionEvent event) {
        // With a provider, the configurations in the editor's current forms are gathered so the
        // provider sees the existing ones when creating a new one. A null result means nothing is
        // added.
        final QualityToolConfigurationProvider<C> provider = getConfigurationProvider();
        if (provider != null) {
          final List<C> allSettings = ContainerUtil.newArrayList();
          List<UnnamedConfigurable> configurables = getItemConfigurables();
          for (UnnamedConfigurable configurable : configurables) {
            C settings = getConfiguration(configurable);
            if (settings != null) {
              allSettings.add(settings);
            }
          }
          C settings = provider.createNewInstance(myProject, allSettings);
          if (settings != null) {
            onItemCreated(settings);
          }
        }
        else {
          // Without a provider, the base add behaviour runs instead.
          super.actionPerformed(event);
        }
      }
    };
  }

  @Nullable
  abstract protected QualityToolConfigurationProvider<C> getConfigurationProvider();

  @Nullable
  protected C getConfiguration(@Nullable UnnamedConfigurable configurable) {
    // Only a QualityToolConfigurableForm carries a configuration, which the subclass then narrows
    // to its own type. Any other configurable gives null.
    if (configurable instanceof QualityToolConfigurableForm) {
      return getConfiguration(((QualityToolConfigurableForm)configurable).getConfiguration());
    }
    return null;
  }

  @Nullable
  abstract protected C getConfiguration(@Nullable QualityToolConfiguration configuration);

  protected Comparator<MasterDetailsComponent.MyNode> getNodeComparator() {
    return COMPARATOR;
  }
}
