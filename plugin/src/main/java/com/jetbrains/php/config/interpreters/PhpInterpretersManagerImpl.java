/*
 * Presents application-level and project-level PHP interpreters as one list. Reads put application
 * interpreters before project ones, and lookups try the application store first, then the project
 * store. Writes split a list by each interpreter's project-level flag and send each part back to
 * its own store. For a real (non-default) project, a listener on both stores reruns collision
 * resolution on every update. That pass renames clashing project interpreters, reassigns clashing
 * ids, writes the list back, updates the phpinfo cache, publishes id changes and shows a warning
 * balloon.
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
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Combines application level and project level interpreters.
 * <p>
 * Name and id collisions between project level and application level interpreters
 * are resolved automatically and reported with a warning notification.
 */
public class PhpInterpretersManagerImpl implements PhpInterpretersManager {

  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("PHP Interpreters");

  private final PhpApplicationInterpretersManager myApplicationManager;

  @Nullable
  private final PhpProjectInterpretersManager myProjectManager;


  /**
   * A null project falls back to the default project, whose instance never gets a project store,
   * so it only serves application interpreters.
   */
  public static PhpInterpretersManagerImpl getInstance(@Nullable Project project) {
    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }
    return ServiceManager.getService(project, PhpInterpretersManagerImpl.class);
  }

  public PhpInterpretersManagerImpl(@Nullable Project project) {
    myApplicationManager = ServiceManager.getService(PhpApplicationInterpretersManager.class);

    // Default projects and a null project get no project store, so every project-level branch
    // below is skipped for them.
    if (project != null && !project.isDefault()) {
      myProjectManager = ServiceManager.getService(project, PhpProjectInterpretersManager.class);

      // The same listener goes on both stores, so a change on either side rechecks clashes against
      // the other.
      PhpInterpretersStateListener listener = new PhpInterpretersStateListener() {
        @Override
        public void onInterpretersUpdate() {
          resolvePossibleCollisions(project);
        }
      };
      myProjectManager.addListener(project, listener);
      myApplicationManager.addListener(project, listener);

      // Runs once up front because both stores may already hold clashing entries when they are
      // loaded.
      resolvePossibleCollisions(project);
    }
    else {
      myProjectManager = null;
    }
  }

  /**
   * Renames project level interpreters whose names clash with application level ones
   * and assigns new ids where ids clash.
   */
  private void resolvePossibleCollisions(@NotNull Project project) {
    if (myProjectManager == null) {
      return;
    }
    String selected = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName();
    List<PhpInterpreter> interpreters = getInterpreters();

    Set<String> appInterpretersNames = new HashSet<>();
    Set<String> appInterpretersIds = new HashSet<>();
    Set<String> projectInterpretersNames = new HashSet<>();

    for (PhpInterpreter interpreter : interpreters) {
      if (!interpreter.isProjectLevel()) {
        appInterpretersIds.add(interpreter.getId());
        appInterpretersNames.add(interpreter.getName());
      }
      else {
        projectInterpretersNames.add(interpreter.getName());
      }
    }

    // Treats a name as taken if any application or project interpreter uses it, including names
    // assigned earlier in this same pass (see the add further down).
    Condition<String> isOccupied = name -> appInterpretersNames.contains(name) || projectInterpretersNames.contains(name);

    // Collects the ids of every interpreter already visited, application ones included, so
    // duplicate ids among project interpreters are also caught.
    Set<String> previousProjectInterpretersIds = new HashSet<>();
    Map<String, String> oldToNewId = new HashMap<>();
    Map<String, String> oldToNewName = new HashMap<>();

    for (PhpInterpreter interpreter : interpreters) {
      String oldName = interpreter.getName();
      // Only project interpreters that clash with an application interpreter by name or id are
      // changed; two project interpreters sharing a name are left as they are.
      if (interpreter.isProjectLevel() && (appInterpretersNames.contains(oldName) || appInterpretersIds.contains(interpreter.getId()))) {
        // The clone keeps the original id so it can be compared after reassignment.
        PhpInterpreter oldInterpreter = interpreter.clone();
        if (appInterpretersNames.contains(oldName)) {
          // Example: a project interpreter "PHP 8" clashing with an application "PHP 8" gets a
          // name built from "PHP 8 (project level)" that isOccupied does not reject.
          interpreter.setName(PhpNameUtil.unique(oldName + " (project level)", " (", ")", isOccupied));

          // Keeps the project's selected interpreter pointing at the renamed entry instead of at
          // the application interpreter that kept the name.
          if (StringUtil.isNotEmpty(selected) && oldName.equals(selected)) {
            PhpProjectConfigurationFacade.getInstance(project).updateSelectedInterpreterName(oldName, interpreter.getName());
          }
        }
        // Draws fresh ids until one matches neither an application id nor any id already visited
        // in this pass.
        while (appInterpretersIds.contains(interpreter.getId()) || previousProjectInterpretersIds.contains(interpreter.getId())) {
          interpreter.setId(PhpInterpreter.getNextId());
        }

        // Recorded even when only the id changed, in which case old and new name are equal; a
        // non-empty map is what triggers the write-back below.
        oldToNewName.put(oldName, interpreter.getName());
        if (!StringUtil.equals(oldInterpreter.getId(), interpreter.getId())) {
          oldToNewId.put(oldInterpreter.getId(), interpreter.getId());
        }
        // Reserves the new name so later renames in this loop cannot pick it.
        projectInterpretersNames.add(interpreter.getName());
      }
      // Stores the id after any reassignment, so later interpreters are checked against the final
      // id.
      previousProjectInterpretersIds.add(interpreter.getId());
    }

    // When nothing clashed, nothing is written or published and no balloon appears, so the update
    // listener does not repeat work.
    if (!oldToNewName.isEmpty()) {
      setInterpreters(interpreters);
      // The phpinfo cache is keyed by interpreter name, so it receives the rename map to follow
      // the new names.
      PhpInterpretersPhpInfoCacheImpl.getInstance(project).resolveConflicts(oldToNewName);
      if (!oldToNewId.isEmpty()) {
        // Subscribers to the topic get old-to-new id pairs only when at least one id actually
        // changed.
        project.getMessageBus().syncPublisher(PhpInterpreterConflictResolveListener.TOPIC).resolveInterpreterConflict(oldToNewId);
      }
      showWarning(project, oldToNewName);
    }
  }

  /**
   * Builds an HTML warning with one "<b>'old'</b> -> <b>'new'</b>" line per renamed interpreter
   * after the bundle message.
   */
  private static void showWarning(@NotNull Project project, @NotNull Map<String, String> oldToNewName) {
    StringBuilder builder = new StringBuilder(PhpBundle.message("PhpInterpreter.php.interpreter.name.conflict"));
    for (Map.Entry<String, String> entry : oldToNewName.entrySet()) {
      builder.append("<br/><b>'").append(entry.getKey()).append("'</b> -> <b>'").append(entry.getValue()).append("'</b>");
    }
    String title = PhpBundle.message("PhpInterpreter.php.interpreter.name.conflict.title");
    Notification notification = NOTIFICATION_GROUP.createNotification(title, builder.toString(), NotificationType.WARNING, null);
    notification.notify(project);
  }

  @NotNull
  @Override
  public List<PhpInterpreter> getInterpreters() {
    // A new list each call: application interpreters first, then project ones.
    List<PhpInterpreter> result = new ArrayList<>(myApplicationManager.getInterpreters());
    if (myProjectManager != null) {
      result.addAll(myProjectManager.getInterpreters());
    }
    return result;
  }

  @Override
  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    // Without a project store, the whole list goes to the application store, including entries
    // flagged as project-level.
    if (myProjectManager == null) {
      myApplicationManager.setInterpreters(interpreters);
      return;
    }

    List<PhpInterpreter> applicationLevel = new ArrayList<>();
    List<PhpInterpreter> projectLevel = new ArrayList<>();

    for (PhpInterpreter interpreter : interpreters) {
      if (interpreter.isProjectLevel()) {
        projectLevel.add(interpreter);
      }
      else {
        applicationLevel.add(interpreter);
      }
    }

    // Each store receives only its own share, so an interpreter whose flag was flipped moves to
    // the other store.
    myProjectManager.setInterpreters(projectLevel);
    myApplicationManager.setInterpreters(applicationLevel);
    // Notifies only after both stores hold their new lists.
    myProjectManager.onInterpretersUpdate();
  }

  @Override
  public void addInterpreter(@NotNull PhpInterpreter interpreter) {
    // A project-level interpreter is dropped without notice when there is no project store.
    if (interpreter.isProjectLevel()) {
      if (myProjectManager != null) {
        myProjectManager.addInterpreter(interpreter);
      }
    }
    else {
      myApplicationManager.addInterpreter(interpreter);
    }
  }

  @Nullable
  @Override
  public PhpInterpreter findInterpreter(@Nullable String interpreterName) {
    // If both stores hold the name, the application interpreter wins; the same order applies to
    // the id, data and name lookups below.
    PhpInterpreter interpreter = myApplicationManager.findInterpreter(interpreterName);
    if (interpreter == null && myProjectManager != null) {
      interpreter = myProjectManager.findInterpreter(interpreterName);
    }
    return interpreter;
  }

  @Nullable
  @Override
  public PhpInterpreter findInterpreterById(@Nullable String interpreterId) {
    PhpInterpreter interpreter = myApplicationManager.findInterpreterById(interpreterId);
    if (interpreter == null && myProjectManager != null) {
      interpreter = myProjectManager.findInterpreterById(interpreterId);
    }
    return interpreter;
  }

  @Nullable
  @Override
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId) {
    PhpSdkAdditionalData data = myApplicationManager.findInterpreterDataById(interpreterId);
    if (data == null && myProjectManager != null) {
      data = myProjectManager.findInterpreterDataById(interpreterId);
    }
    return data;
  }

  @Nullable
  @Override
  public String findInterpreterId(@Nullable String interpreterName) {
    String interpreterId = myApplicationManager.findInterpreterId(interpreterName);
    if (interpreterId == null && myProjectManager != null) {
      interpreterId = myProjectManager.findInterpreterId(interpreterName);
    }
    return interpreterId;
  }

  @Nullable
  @Override
  public String findInterpreterName(@Nullable String interpreterId) {
    String interpreterName = myApplicationManager.findInterpreterName(interpreterId);
    if (interpreterName == null && myProjectManager != null) {
      interpreterName = myProjectManager.findInterpreterName(interpreterId);
    }
    return interpreterName;
  }

  @Override
  public void addListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener) {
    myApplicationManager.addListener(project, listener);
    if (myProjectManager != null) {
      myProjectManager.addListener(project, listener);
    }
  }

  public boolean isProjectLevel(@Nullable String interpreterId) {
    // False whenever there is no project store; otherwise true only if the project store knows the
    // id.
    return myProjectManager != null && myProjectManager.findInterpreterById(interpreterId) != null;
  }

  @NotNull
  public String getUniqueName(@NotNull String newName) {
    Set<String> interpreterNames = new HashSet<>();
    for (PhpInterpreter interpreter : getInterpreters()) {
      interpreterNames.add(interpreter.getName());
    }

    if (!interpreterNames.contains(newName)) {
      return newName;
    }

    String name = newName;
    int counter = 1;
    while (interpreterNames.contains(name)) {
      name = newName + " (" + counter++ + ")";
    }
    return name;
  }

  /**
   * Persisted under "PhpInterpreters" in php.xml as a project service; finishInitialization sets
   * the flag that setInterpreters partitions on.
   */
  @State(name = "PhpInterpreters", storages = @Storage("php.xml"))
  public static class PhpProjectInterpretersManager extends PhpInterpretersBaseManager {
    public static PhpProjectInterpretersManager getInstance(@NotNull Project project) {
      return ServiceManager.getService(project, PhpProjectInterpretersManager.class);
    }

    @Override
    public void finishInitialization(@NotNull PhpInterpreter interpreter) {
      interpreter.setIsProjectLevel(true);
    }
  }

  /**
   * Fetched as an application service under the same state name and file, and marks its
   * interpreters as not project-level.
   */
  @State(name = "PhpInterpreters", storages = @Storage("php.xml"))
  public static class PhpApplicationInterpretersManager extends PhpInterpretersBaseManager {
    public static PhpApplicationInterpretersManager getInstance() {
      return ServiceManager.getService(PhpApplicationInterpretersManager.class);
    }

    @Override
    public void finishInitialization(@NotNull PhpInterpreter interpreter) {
      interpreter.setIsProjectLevel(false);
    }
  }

  /**
   * Message-bus topic on which collision resolution publishes a map from old interpreter id to new
   * id.
   */
  public interface PhpInterpreterConflictResolveListener {
    Topic<PhpInterpreterConflictResolveListener> TOPIC =
      Topic.create("resolveInterpreterConflict", PhpInterpreterConflictResolveListener.class);

    void resolveInterpreterConflict(@NotNull Map<String, String> oldToNewId);
  }
}
