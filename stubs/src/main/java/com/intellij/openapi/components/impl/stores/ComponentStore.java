// Stand-in for the IDE platform's component store: when a service that keeps its state (@State, PersistentStateComponent)
// is made, its state is read from the file its @Storage names, as the IDE and its settings screens write it: a project
// service's from the project's .idea folder ($WORKSPACE_FILE$ is .idea/workspace.xml; the project is directory-based, so
// a storage of scheme DIRECTORY_BASED is taken where the @State names one), an application service's from
// the options folder of the configuration path; the element <component name=".."> of the @State name is handed to
// loadState (as the state bean, or as the element itself where the state is an Element); a file whose root is that
// component (as the IDE keeps the files in a folder of .idea, e.g. inspectionProfiles/profiles_settings.xml) is read
// and written in that form. saveState writes getState back
// there in the same form (XmlSerializer, values a fresh state holds left out, the project's folder as $PROJECT_DIR$); a
// file is written only where the component's element changed.
package com.intellij.openapi.components.impl.stores;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class ComponentStore {
  private ComponentStore() {
  }

  /** Loads the component's stored state, if its storage file holds one; project is null for an application service. */
  public static void loadState(@NotNull Object component, @Nullable Project project) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || !(component instanceof PersistentStateComponent<?> persistent)) return;
    if (project != null && project.getBasePath() == null) return;
    for (Storage storage : storages(state, project)) {
      Element element = componentElement(storageFile(storage, project), state.name());
      if (element == null) continue;
      expandMacros(element, project);
      load(persistent, element);
      return;
    }
  }

  /** Writes the component's state into the first storage that applies, where it differs from what is stored there. */
  public static void saveState(@NotNull Object component, @Nullable Project project) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || state.storages().length == 0 || !(component instanceof PersistentStateComponent<?> persistent)) return;
    if (project != null && (project.getBasePath() == null || project.isDefault())) return;
    Object current = persistent.getState();
    Element element = current instanceof Element stored ? ((Element)stored.clone()).setName("component")
                      : current == null ? new Element("component")
                      : com.intellij.util.xmlb.XmlSerializer.serialize(current, new com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters()).setName("component");
    // as the IDE writes it: the component's name first
    element.removeAttribute("name");
    element.getAttributes().add(0, new org.jdom.Attribute("name", state.name()));
    if (project != null) rewriteValues(element, value -> collapse(value, project.getBasePath()));
    File file = storageFile(storages(state, project)[0], project);
    try {
      org.jdom.Document document = file.isFile() ? new org.jdom.input.SAXBuilder().build(file)
                                   : new org.jdom.Document(new Element(project != null ? "project" : "application"));
      if (project != null && !file.isFile()) document.getRootElement().setAttribute("version", "4");
      Element root = document.getRootElement();
      // a file whose root is the component itself (as the IDE keeps those in a folder of .idea) is written in that form
      Element old = "component".equals(root.getName()) ? root : null;
      for (Object child : old != null ? java.util.List.of() : root.getChildren("component")) {
        if (state.name().equals(((Element)child).getAttributeValue("name"))) old = (Element)child;
      }
      org.jdom.output.XMLOutputter outputter =
        new org.jdom.output.XMLOutputter(org.jdom.output.Format.getPrettyFormat().setLineSeparator("\n"));
      boolean empty = element.getAttributes().size() == 1 && element.getContent().isEmpty();
      if (old == null ? empty : outputter.outputString(old).equals(outputter.outputString(element))) return;
      // in the place of the component it replaces
      int place = old != null ? root.indexOf(old) : root.getContentSize();
      if (old == root) document.setRootElement(element);
      else if (old != null) root.removeContent(old);
      if (!empty && old != root) root.addContent(place, element);
      file.getParentFile().mkdirs();
      try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(file.toPath())) {
        outputter.output(document, writer);
      }
    }
    catch (org.jdom.JDOMException | java.io.IOException e) {
      throw new IllegalStateException("Cannot write the settings in " + file, e);
    }
  }

  /** Replaces the path macros in each value of the stored element (project is null for an application's settings). */
  public static void expandMacros(@NotNull Element element, @Nullable Project project) {
    rewriteValues(element, value -> expand(value, project));
  }

  /** Gives each attribute value and text of the element and of the elements under it as the function rewrites it. */
  private static void rewriteValues(@NotNull Element element, @NotNull java.util.function.UnaryOperator<String> rewrite) {
    for (Object attribute : element.getAttributes()) {
      ((org.jdom.Attribute)attribute).setValue(rewrite.apply(((org.jdom.Attribute)attribute).getValue()));
    }
    for (Object child : element.getContent()) {
      if (child instanceof Element childElement) rewriteValues(childElement, rewrite);
      else if (child instanceof org.jdom.Text text) text.setText(rewrite.apply(text.getText()));
    }
  }

  /** Writes the project's folder in stored paths (and file URLs) as $PROJECT_DIR$. */
  private static String collapse(String value, String base) {
    String url = value.startsWith("file://") ? "file://" : "";
    String path = value.substring(url.length());
    return path.equals(base) || path.startsWith(base + "/") ? url + "$PROJECT_DIR$" + path.substring(base.length()) : value;
  }

  @SuppressWarnings("unchecked")
  private static <T> void load(@NotNull PersistentStateComponent<T> component, @NotNull Element element) {
    Class<?> stateClass = stateClass(component.getClass());
    if (stateClass == null) {
      Object current = component.getState();
      if (current == null) return;
      stateClass = current.getClass();
    }
    Object loaded = stateClass == Element.class ? element : com.intellij.util.xmlb.XmlSerializer.deserialize(element, stateClass);
    component.loadState((T)loaded);
  }

  /** The state type that the class (or a superclass) gives PersistentStateComponent itself, where it is a class. */
  private static @Nullable Class<?> stateClass(@Nullable Class<?> aClass) {
    for (; aClass != null; aClass = aClass.getSuperclass()) {
      java.util.List<Type> supertypes = new java.util.ArrayList<>(java.util.List.of(aClass.getGenericInterfaces()));
      supertypes.add(aClass.getGenericSuperclass());
      for (Type type : supertypes) {
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == PersistentStateComponent.class &&
            parameterized.getActualTypeArguments()[0] instanceof Class<?> state) {
          return state;
        }
      }
    }
    return null;
  }

  /** The storages of the @State that apply: for a project (kept in its .idea folder) the directory-based ones, if any. */
  private static @NotNull Storage[] storages(@NotNull State state, @Nullable Project project) {
    Storage[] directoryBased = java.util.Arrays.stream(state.storages())
      .filter(storage -> storage.scheme() == com.intellij.openapi.components.StorageScheme.DIRECTORY_BASED).toArray(Storage[]::new);
    return project != null && directoryBased.length > 0 ? directoryBased : state.storages();
  }

  private static @NotNull File storageFile(@NotNull Storage storage, @Nullable Project project) {
    String name = !storage.value().isEmpty() ? storage.value() : storage.file();
    name = name.replace("$WORKSPACE_FILE$", "workspace.xml").replace("$PROJECT_FILE$", "misc.xml")
      .replace("$PROJECT_CONFIG_DIR$/", "").replace("$APP_CONFIG$/", "");
    if (project == null) return new File(com.intellij.openapi.application.PathManager.getConfigPath() + "/options", name);
    return new File(project.getBasePath() + "/.idea", name);
  }

  /** The &lt;component name=".."&gt; element of the file, or null where the file or the element is missing. */
  public static @Nullable Element componentElement(@NotNull File file, @NotNull String name) {
    if (!file.isFile()) return null;
    try {
      Element root = new org.jdom.input.SAXBuilder().build(file).getRootElement();
      if ("component".equals(root.getName())) return name.equals(root.getAttributeValue("name")) ? root : null;
      for (Object child : root.getChildren("component")) {
        if (name.equals(((Element)child).getAttributeValue("name"))) return (Element)child;
      }
      return null;
    }
    catch (org.jdom.JDOMException | java.io.IOException e) {
      throw new IllegalStateException("Cannot read the settings in " + file, e);
    }
  }

  /** Replaces the path macros that stored paths use: $PROJECT_DIR$ and $USER_HOME$. */
  private static @NotNull String expand(@NotNull String value, @Nullable Project project) {
    if (project != null) value = value.replace("$PROJECT_DIR$", project.getBasePath());
    return value.replace("$USER_HOME$", System.getProperty("user.home").replace('\\', '/'));
  }
}
