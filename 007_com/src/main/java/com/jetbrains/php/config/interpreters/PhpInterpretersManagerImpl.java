/*
 * Presents application-level and project-level PHP interpreters as one list. Reads put application
 * entries first and project entries after them, and every lookup tries the application store
 * before the project store. For a real project, the constructor registers one listener on both
 * stores and reconciles clashes right away: a project entry that reuses an application name gets a
 * new unique name, and one that reuses an application id or an earlier id gets a new id. When
 * anything is renamed, the list is saved back split by level, the phpinfo cache is rekeyed, id
 * subscribers are told and a warning balloon is shown. A null or default project uses only the
 * application store.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.containers.hash.HashSet;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpretersManagerImpl implements PhpInterpretersManager {
  /**
   * Balloon group shared by all instances and used only for the rename warning.
   */
  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("PHP Interpreters");
  private final PhpApplicationInterpretersManager myApplicationManager = PhpApplicationInterpretersManager.getInstance();
  private final PhpProjectInterpretersManager myProjectManager;

  public static PhpInterpretersManagerImpl getInstance(@Nullable Project project) {
    // Null maps to the default project, whose instance never gets a project store because the
    // constructor checks isDefault.
    Project configurationHolder = project == null ? ProjectManager.getInstance().getDefaultProject() : project;
    return ServiceManager.getService(configurationHolder, PhpInterpretersManagerImpl.class);
  }

  public PhpInterpretersManagerImpl(@Nullable Project project) {
    if (project == null || project.isDefault()) {
      myProjectManager = null;
    }
    else {
      myProjectManager = PhpProjectInterpretersManager.getInstance(project);
      final PhpInterpretersStateListener listener = new PhpInterpretersStateListener() {
        @Override
        public void onInterpretersUpdate() {
          // Reconciles again on every update from either store, so entries added later are checked
          // too.
          resolvePossibleCollisions(project);
        }
      };
      myProjectManager.addListener(project, listener);
      myApplicationManager.addListener(project, listener);
      // Also runs once at construction, so clashes already stored are resolved before the first
      // use.
      resolvePossibleCollisions(project);
    }
  }

  private void resolvePossibleCollisions(@NotNull final Project project) {
    if (myProjectManager == null) {
      return;
    }
    // The second loop renames the objects in this list, and setInterpreters below saves those same
    // objects back.
    final List<PhpInterpreter> interpreters = getInterpreters();
    final Set<String> appInterpretersNames = new HashSet<>();
    final Set<String> appInterpretersIds = new HashSet<>();
    final Set<String> projectInterpretersNames = new HashSet<>();
    for(PhpInterpreter interpreter : interpreters) {
      if (!interpreter.isProjectLevel()) {
        appInterpretersIds.add(interpreter.getId());
        appInterpretersNames.add(interpreter.getName());
      } else {
        projectInterpretersNames.add(interpreter.getName());
      }
    }

    // Checks both name sets, so a generated name collides with neither an application entry nor a
    // project entry.
    Condition<String> isOccupied = new Condition<String>() {
      @Override
      public boolean value(String name) {
        return appInterpretersNames.contains(name) || projectInterpretersNames.contains(name);
      }
    };
    final Set<String> previousProjectInterpretersIds = new HashSet<>();
    final Map<String, String> oldToNewId = new HashMap<>();
    final Map<String, String> oldToNewName = new HashMap<>();

    for(PhpInterpreter interpreter : interpreters) {
      final String oldName = interpreter.getName();
      // Example: the application has "PHP 7" with id "a" and the project has "PHP 7" with id "a".
      // The project entry gets a unique name derived from "PHP 7 (project level)" and a fresh id,
      // and the maps record "PHP 7" to the new name and "a" to the new id.
      if (interpreter.isProjectLevel() && (appInterpretersNames.contains(oldName) || appInterpretersIds.contains(interpreter.getId()))) {
        // The clone keeps the original id so it can be compared after renumbering.
        final PhpInterpreter oldInterpreter = interpreter.clone();

        if (appInterpretersNames.contains(oldName)) {
          interpreter.setName(PhpNameUtil.unique(oldName + " (project level)"," (", ")", isOccupied));
        }
        // getNextId is retried until the id is free of both application ids and ids seen earlier
        // in the list.
        while (appInterpretersIds.contains(interpreter.getId()) || previousProjectInterpretersIds.contains(interpreter.getId())) {
          interpreter.setId(PhpInterpreter.getNextId());
        }

        // Recorded even when only the id changed, with the name mapped to itself, so an id-only
        // clash still triggers the save and the warning.
        oldToNewName.put(oldName, interpreter.getName());
        if (!StringUtil.equals(oldInterpreter.getId(), interpreter.getId())) {
          oldToNewId.put(oldInterpreter.getId(), interpreter.getId());
        }
        // The new name is marked occupied, so no later project entry can be given the same
        // clash-derived name.
        projectInterpretersNames.add(interpreter.getName());
      }
      // Collects the id of every entry, application ones included, so a later project entry with a
      // duplicate id is renumbered.
      previousProjectInterpretersIds.add(interpreter.getId());
    }
    if (!oldToNewName.isEmpty()) {
      setInterpreters(interpreters);
      // The phpinfo cache is keyed by name, so renamed entries must move to their new keys.
      PhpInterpretersPhpInfoCacheImpl.getInstance(project).resolveConflicts(oldToNewName);
      if (!oldToNewId.isEmpty()) {
        // Published only when some id actually changed, so subscribers can replace stored
        // references from old id to new id.
        project.getMessageBus().syncPublisher(PhpInterpreterConflictResolveListener.TOPIC).resolveInterpreterConflict(oldToNewId);
      }
      showWarning(project, oldToNewName);
    }
  }

  private static void showWarning(@NotNull Project project, @NotNull Map<String, String> oldToNewName) {
    // Builds an HTML body with one bold "old -> new" line per rename after the localized header.
    final StringBuilder builder = new StringBuilder(PhpBundle.message("PhpInterpreter.php.interpreter.name.conflict"));
    for(Map.Entry<String, String> entry : oldToNewName.entrySet()) {
      builder.append("<br/><b>'").append(entry.getKey()).append("'</b> -> <b>'").append(entry.getValue()).append("'</b>");
    }
    final String title = PhpBundle.message("PhpInterpreter.php.interpreter.name.conflict.title");
    final Notification notification = NOTIFICATION_GROUP.createNotification(title, builder.toString(), NotificationType.WARNING, null);
    notification.notify(project);
  }

  @Override
  @NotNull
  public List<PhpInterpreter> getInterpreters() {
    // Application entries come first, which the collision scan depends on: application ids are
    // known before any project entry is checked.
    List<PhpInterpreter> result = new ArrayList<>();
    result.addAll(myApplicationManager.getInterpreters());
    if (myProjectManager != null) {
      result.addAll(myProjectManager.getInterpreters());
    }
    return result;
  }

  @Override
  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    if (myProjectManager == null) {
      // Without a project store, the whole list goes to the application store, including any entry
      // flagged project-level.
      myApplicationManager.setInterpreters(interpreters);
      return;
    }
    // Splits by the project-level flag so each store receives only its own entries.
    List<PhpInterpreter> applicationLevel = new ArrayList<>();
    List<PhpInterpreter> projectLevel = new ArrayList<>();
    for(PhpInterpreter interpreter : interpreters) {
      if (interpreter.isProjectLevel()) {
        projectLevel.add(interpreter);
      } else {
        applicationLevel.add(interpreter);
      }
    }
    myApplicationManager.setInterpreters(applicationLevel);
    myProjectManager.setInterpreters(projectLevel);
  }

  @Override
  @Nullable
  public PhpInterpreter findInterpreter(@Nullable String interpreterName) {
    // If both stores have the same name, the application entry wins.
    PhpInterpreter interpreter = myApplicationManager.findInterpreter(interpreterName);
    if (interpreter == null && myProjectManager != null) {
      interpreter = myProjectManager.findInterpreter(interpreterName);
    }
    return interpreter;
  }

  @Override
  @Nullable
  public PhpInterpreter findInterpreterById(@Nullable String interpreterId) {
    PhpInterpreter interpreter = myApplicationManager.findInterpreterById(interpreterId);
    if (interpreter == null && myProjectManager != null) {
      interpreter = myProjectManager.findInterpreterById(interpreterId);
    }
    return interpreter;
  }

  @Override
  @Nullable
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId) {
    PhpSdkAdditionalData data = myApplicationManager.findInterpreterDataById(interpreterId);
    if (data == null && myProjectManager != null) {
      data = myProjectManager.findInterpreterDataById(interpreterId);
    }
    return data;
  }

  @Override
  @Nullable
  public String findInterpreterId(@Nullable String interpreterName) {
    String interpreterId = myApplicationManager.findInterpreterId(interpreterName);
    if (interpreterId == null && myProjectManager != null) {
      interpreterId = myProjectManager.findInterpreterId(interpreterName);
    }
    return interpreterId;
  }

  @Override
  @Nullable
  public String findInterpreterName(@Nullable String interpreterId) {
    String interpreterName = myApplicationManager.findInterpreterName(interpreterId);
    if (interpreterName == null && myProjectManager != null) {
      interpreterName = myProjectManager.findInterpreterName(interpreterId);
    }
    return interpreterName;
  }

  public boolean isProjectLevel(@Nullable String interpreterId) {
    // True whenever the project store has the id, even if findInterpreterById would return an
    // application entry with the same id.
    return myProjectManager != null && myProjectManager.findInterpreterById(interpreterId) != null;
  }

  @State(
    name = "PhpInterpreters",
    storages = {
      @Storage("php.xml")
    }
  )
  public static class PhpProjectInterpretersManager extends PhpInterpretersBaseManager {
    public static PhpProjectInterpretersManager getInstance(@NotNull Project project) {
      return ServiceManager.getService(project, PhpProjectInterpretersManager.class);
    }

    @Override
    public void finishInitialization(@NotNull PhpInterpreter interpreter) {
      // Every interpreter loaded through the project store is flagged project-level, which
      // setInterpreters uses to route it back here.
      interpreter.setIsProjectLevel(true);
    }
  }

  @State(
    name = "PhpInterpreters",
    storages = {
      @Storage("php.xml")
    }
  )
  public static class PhpApplicationInterpretersManager extends PhpInterpretersBaseManager {
    public static PhpApplicationInterpretersManager getInstance() {
      return ServiceManager.getService(PhpApplicationInterpretersManager.class);
    }

    @Override
    public void finishInitialization(@NotNull PhpInterpreter interpreter) {
      // Entries loaded through the application store are flagged application-level.
      interpreter.setIsProjectLevel(false);
    }

    @Override
    public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
      super.setInterpreters(interpreters);
      // onInterpretersUpdate is invoked here only when more than one project is open.
      if (ProjectManager.getInstance().getOpenProjects().length > 1) {
        onInterpretersUpdate();
      }
    }
  }

  public interface PhpInterpreterConflictResolveListener {
    /**
     * Project message-bus topic that resolvePossibleCollisions publishes to with a map from old id
     * to new id.
     */
    Topic<PhpInterpreterConflictResolveListener> TOPIC = Topic.create("resolveInterpreterConflict", PhpInterpreterConflictResolveListener.class);

    void resolveInterpreterConflict(@NotNull Map<String, String> oldToNewId);
  }
}
