/*
 * Handles the "repositories" section of Composer configuration. parse turns that section into a
 * list of JSON strings, one per repository. consume then publishes the list on TOPIC and reloads
 * the project's Composer packages cache.
 */
package com.jetbrains.php.composer.json.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.composer.configData.ComposerConfigClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class RepositoriesComposerConfig implements ComposerConfigClient<List<String>> {
  @NotNull
  public static final Topic<ComposerRepositoriesChangedListener> TOPIC =
    Topic.create("composerRepositoriesChanged", ComposerRepositoriesChangedListener.class);

  @Override
  public List<String> parse(@NotNull Project project,
                            @NotNull Map<String, JsonElement> elements,
                            @NotNull VirtualFile config) {
    // An empty map yields null, not an empty list.
    if (elements.isEmpty()) return null;

    List<String> repos = new ArrayList<>();
    for (Map.Entry<String, JsonElement> entry : elements.entrySet()) {
      JsonElement element = entry.getValue();
      // Array form keeps each element's JSON text as is. Object form turns each key into a "name"
      // property on its value, so {"foo": {"type": "vcs"}} becomes {"type":"vcs","name":"foo"}.
      // Primitive and null values are skipped.
      if (element instanceof JsonArray) {
        for (int i = 0; i < ((JsonArray)element).size(); i ++) {
          repos.add(((JsonArray)element).get(i).toString());
        }
      } else if (element instanceof JsonObject) {
        Set<String> keys = ((JsonObject)element).keySet();
        for (String key : keys) {
          repos.add(createObjectWithName(key, ((JsonObject)element).get(key)).toString());
        }
      }
    }
    return repos;
  }

  @NotNull
  private static JsonObject createObjectWithName(String name, JsonElement o) {
    // The value is deep-copied so the parsed input is left unchanged. A value that is not an
    // object becomes an object holding only the name, so "foo": false gives {"name":"foo"}. An
    // existing "name" in the value is overwritten by the key.
    JsonObject object = o instanceof JsonObject ? ((JsonObject)o).deepCopy() : new JsonObject();
    object.addProperty("name", name);
    return object;
  }

  @Override
  public void consume(List<String> repositories, @NotNull Project project) {
    // In unit-test or headless mode, neither the notification nor the cache reload happens.
    if (ApplicationManager.getApplication().isUnitTestMode()|| ApplicationManager.getApplication().isHeadlessEnvironment()) return;

    // Subscribers are notified synchronously, before the cache reload starts.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).repositoriesChanged(repositories);
    ComposerPackagesCache.reload(project);
  }

  @Override
  @NotNull
  public List<String> getPath() {
    return new SmartList<>("repositories");
  }
}
