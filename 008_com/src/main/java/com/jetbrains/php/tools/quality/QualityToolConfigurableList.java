/*
 * Lists quality tool configurations in a settings editor that reads its items from a configuration
 * manager and writes the edited list back to it. Items are shown by presentable name and cannot be
 * renamed. When a subclass supplies a provider, adding an item asks that provider to build the new
 * configuration from the configurations currently in the editor. Without a provider, no toolbar
 * actions are created at all. Nodes are ordered by the configurations' own compareTo, and the
 * configuration with id "Local" cannot be deleted.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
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

public abstract class QualityToolConfigurableList<C extends QualityToolConfiguration>
  extends PhpNamedCloneableItemsListEditor<C> {

  /**
   * When both edited objects are configurations, their compareTo decides the order; otherwise
   * display names are compared naturally, so "tool2" sorts before "tool10".
   */
  private static final Comparator<MyNode> COMPARATOR = new Comparator<MyNode>() {
    public int compare(MyNode n1, MyNode n2) {
      UnnamedConfigurable conf1 = n1.getConfigurable();
      UnnamedConfigurable conf2 = n2.getConfigurable();
      Object o1 = conf1.getEditableObject();
      Object o2 = conf2.getEditableObject();

      if (o1 instanceof QualityToolConfiguration && o2 instanceof QualityToolConfiguration) {
        return ((QualityToolConfiguration)o1).compareTo((QualityToolConfiguration)o2);
      }

      return StringUtil.naturalCompare(n1.getDisplayName(), n2.getDisplayName());
    }
  };

  /**
   * Project passed to the provider when the add action creates a new configuration.
   */
  private Project myProject;

  public QualityToolConfigurableList(@NotNull final Project project,
                                     @NotNull final QualityToolConfigurationManager<C> configurationManager,
                                     @NotNull final NotNullFactory<C> factory,
                                     @NotNull final Cloner<C> cloner,
                                     @NotNull final ConfigurableFactory<C> configurableFactory,
                                     @Nullable String initialElement) {
    // Names come from getPresentableName, and canRename returns false, so setName is never
    // expected to change anything.
    super(new Namer<C>() {
            public String getName(C settings) {
              return settings.getPresentableName();
            }

            public boolean canRename(C item) {
              return false;
            }

            public void setName(C settings, String newName) {
            }
          },
          factory,
          cloner,
          new ItemsProvider<C>() {
            @NotNull
            public List<C> getItems() {
              // The manager's list is cast to List<C> unchecked, so every setting it holds must
              // actually be of type C.
              List<? extends QualityToolConfiguration> allSettings = configurationManager.getAllSettings();
              //noinspection ConstantConditions
              return (List<C>)allSettings;
            }
          },
          new ItemsConsumer<C>() {
            public void applyItems(@NotNull List<C> items) {
              // Applying the editor replaces the manager's settings with the whole edited list.
              configurationManager.setSettings(items);
            }
          },
          configurableFactory, new DefaultItemModelHandler<C>(),
          initialElement
    );

    myProject = project;
  }

  @Nullable
  public String getLastSelectedItemId() {
    // Null until the base editor records a selection; otherwise it is the id of that
    // configuration.
    return myLastSelectedItem != null ? ((QualityToolConfiguration)myLastSelectedItem).getId() : null;
  }

  @Override
  @NotNull
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    QualityToolConfigurationProvider<C> configurationProvider = getConfigurationProvider();

    // With no provider, the editor gets neither add nor remove actions.
    if (configurationProvider == null) {
      // without a provider no actions are created
      ArrayList<AnAction> anActions = ContainerUtil.newArrayList();
      //noinspection ConstantConditions
      return anActions;
    }

    ArrayList<AnAction> actions = super.createActions(fromPopup);
    //noinspection ConstantConditions
    return actions;
  }

  @Nullable
  protected abstract QualityToolConfigurationProvider<C> getConfigurationProvider();

  @Nullable
  protected C getConfiguration(@Nullable UnnamedConfigurable unnamedConfigurable) {
    // Null and anything that is not a QualityToolConfigurableForm map to null; otherwise the
    // form's configuration is narrowed to C by the abstract overload.
    return unnamedConfigurable instanceof QualityToolConfigurableForm ?
           getConfiguration(((QualityToolConfigurableForm)unnamedConfigurable).getConfiguration()) :
           null;
  }

  @Nullable
  protected abstract C getConfiguration(@Nullable QualityToolConfiguration configuration);

  protected boolean canDelete(C item) {
    // Null items and the configuration whose id is "Local" are kept; StringUtil.equals also
    // accepts a null id without throwing.
    return item != null && !StringUtil.equals(item.getId(), "Local");
  }

  protected Comparator<MyNode> getNodeComparator() {
    return COMPARATOR;
  }

  @NotNull
  protected String suggestName(C item) {
    return item.getPresentableName();
  }

  protected boolean isCopyAvailable() {
    return false;
  }

  @Override
  protected AnAction createAddAction() {
    return new AddAction() {
      @Override
      public void actionPerformed(AnActionEvent anActionEvent) {
        QualityToolConfigurationProvider<C> configurationProvider = getConfigurationProvider();

        if (configurationProvider != null) {
          // Gathers the configuration of each item form, skipping forms that map to null, so the
          // provider sees edited but not yet applied items too.
          List<C> currentConfigurations = ContainerUtil.newArrayList();

          for (UnnamedConfigurable item : getItemConfigurables()) {
            C configuration = getConfiguration(item);

            if (configuration != null) {
              currentConfigurations.add(configuration);
            }
          }

          final C newInst =
            configurationProvider.createNewInstance(myProject, currentConfigurations);

          // A null result from the provider adds nothing to the list.
          if (newInst != null) {
            onItemCreated(newInst);
          }
        }
        else {
          // The provider is looked up again on each click, so a null result at that moment falls
          // back to the base editor's add behaviour.
          super.actionPerformed(anActionEvent);
        }
      }
    };
  }
}
