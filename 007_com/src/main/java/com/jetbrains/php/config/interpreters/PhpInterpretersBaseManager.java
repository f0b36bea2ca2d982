/*
 * Keeps an ordered, in-memory list of PHP interpreters, saves it as XML and restores it, and
 * answers lookups by name or id. getState serializes each interpreter and lets its SDK type add
 * extra data to the same element. loadState reverses this, runs the subclass hook
 * finishInitialization on each restored interpreter, and then notifies registered listeners. The
 * getter and setter copy the list, so callers never hold the internal one.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInterpretersBaseManager implements PersistentStateComponent<Element>, PhpInterpretersManager {

  /**
   * Leaves out fields that still hold their default values, so the saved XML stays small.
   */
  private final static SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private final static String INTERPRETERS = "interpreters";
  private final static String INTERPRETER = "interpreter";
  private final static String ROOT = "root";
  /**
   * List order is kept in the saved XML, and it decides which entry the find methods return first.
   */
  private List<PhpInterpreter> myInterpreters = new ArrayList<PhpInterpreter>();
  /**
   * Filled through addListener; each entry is removed when its project is disposed.
   */
  private List<PhpInterpretersStateListener> myStateListeners = new SmartList<PhpInterpretersStateListener>();

  @Override
  public Element getState() {
    final Element root = new Element(ROOT);
    // An empty list saves a bare root with no interpreters child, which loadState reads back as an
    // empty list.
    if (myInterpreters.isEmpty()) {
      return root;
    }
    final Element interpreters = new Element(INTERPRETERS);
    for (PhpInterpreter interpreter : myInterpreters) {
      final Element element = XmlSerializer.serialize(interpreter, myFilter);
      final SdkAdditionalData data = interpreter.getSdkAdditionalData();
      // The SDK type writes its data into the interpreter's own element, which is where
      // loadAdditionalData reads it back.
      if (data != null) {
        interpreter.getSdkType().saveAdditionalData(data, element);
      }

      interpreters.addContent(element);
    }
    root.addContent(interpreters);

    return root;
  }

  @Override
  public void loadState(Element state) {
    // Clearing first means a null state, or one with no interpreters child, leaves the list empty;
    // that early return skips listener notification.
    myInterpreters.clear();
    final Element interpretersElement = state == null ? null : state.getChild(INTERPRETERS);
    final List children = interpretersElement == null ? null : interpretersElement.getChildren(INTERPRETER);
    if (children == null) {
      return;
    }
    for (Object o : children) {
      Element element = (Element)o;

      PhpInterpreter interpreter = (PhpInterpreter)XmlSerializer.deserialize(element, PhpInterpreter.class);

      // Elements that fail to deserialize are dropped without error.
      if (interpreter != null) {
        // The additional data is attached before finishInitialization, so the hook sees a fully
        // loaded interpreter.
        final SdkAdditionalData data = interpreter.getSdkType().loadAdditionalData(interpreter, element);
        interpreter.setSdkAdditionalData(data);
        finishInitialization(interpreter);
        myInterpreters.add(interpreter);
      }
    }
    // Listeners are notified once, after the whole list has been rebuilt.
    onInterpretersUpdate();
  }

  protected void onInterpretersUpdate() {
    for (PhpInterpretersStateListener listener : myStateListeners) {
      listener.onInterpretersUpdate();
    }
  }

  protected abstract void finishInitialization(@NotNull PhpInterpreter fakeInterpreter);

  public void addListener(@NotNull Project project,@NotNull PhpInterpretersStateListener listener) {
    ContainerUtil.add(listener, myStateListeners, project);
  }

  /**
   * Return interpreters list.
   * @return java.util.List<com.jetbrains.php.config.interpreters.PhpInterpreter>
   */
  @Override
  @NotNull
  public List<PhpInterpreter> getInterpreters() {
    return new ArrayList<PhpInterpreter>(myInterpreters);
  }

  /**
   * Set new interpreters list.
   * @param interpreters list of interpreters
   */
  @Override
  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    // Copies the list, so later changes by the caller do not reach this manager; no listeners are
    // notified here.
    myInterpreters = new ArrayList<PhpInterpreter>(interpreters);
  }

  /**
   * @return interpreter with name, null if interpreter wasn't found
   */
  @Override
  @Nullable
  public PhpInterpreter findInterpreter(@Nullable final String name) {
    // A null name gives null; otherwise the first interpreter with an equal name wins if names
    // repeat.
    if (name == null) {
      return null;
    }
    return ContainerUtil.find(myInterpreters, new Condition<PhpInterpreter>() {
      public boolean value(PhpInterpreter interpreter) {
        return name.equals(interpreter.getName());
      }
    });
  }

  /**
   * @return interpreter id by name, null if interpreter wasn't found
   */
  @Override
  @Nullable
  public String findInterpreterId(@Nullable final String name) {
    final PhpInterpreter interpreter = findInterpreter(name);
    return interpreter == null ? null : interpreter.getId();
  }

  /**
   * @return interpreter by id, null if interpreter wasn't found
   */
  @Override
  @Nullable
  public PhpInterpreter findInterpreterById(@Nullable final String id) {
    // A null or empty id returns null without searching.
    if (StringUtil.isEmpty(id)) {
      return null;
    }
    return ContainerUtil.find(myInterpreters, new Condition<PhpInterpreter>() {
      @Override
      public boolean value(PhpInterpreter interpreter) {
        return id.equals(interpreter.getId());
      }
    });
  }

  @Override
  @Nullable
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable final String id) {
    final PhpInterpreter interpreter = findInterpreterById(id);
    return interpreter == null ? null : interpreter.getPhpSdkAdditionalData();
  }

  /**
   * @return interpreter name by id, null if interpreter wasn't found
   */
  @Override
  @Nullable
  public String findInterpreterName(@Nullable final String id) {
    final PhpInterpreter interpreter = findInterpreterById(id);
    return interpreter == null ? null : interpreter.getName();
  }
}
