// Stand-in for the IDE platform's ActionManager: the actions and groups that the plug-ins' META-INF/plugin.xml files register
// under <actions>, by id (each created once; a group without a class holds its child actions and references), and their
// toolbars and menus.
package com.intellij.openapi.actionSystem;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  private final java.util.Map<String, AnAction> myActions = new java.util.HashMap<>();

  /** The action or group registered under the id, or null where none is. */
  public AnAction getAction(String id) {
    synchronized (myActions) {
      if (!myActions.containsKey(id)) myActions.put(id, load(id));
      return myActions.get(id);
    }
  }

  private AnAction load(String id) {
    ClassLoader loader = ActionManager.class.getClassLoader();
    for (String tag : new String[]{"action", "group"}) {
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, tag)) {
        if (!id.equals(entry.getAttribute("id"))) continue;
        String className = entry.getAttribute("class");
        AnAction action = className.isEmpty() ? new DefaultActionGroup(entry.getAttribute("text"), "true".equals(entry.getAttribute("popup")))
                                              : (AnAction)com.intellij.ide.plugins.ExampleHost.create(tag, className, "", loader).instanceOrFail();
        if (action instanceof DefaultActionGroup group) {
          for (org.w3c.dom.Node child = entry.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof org.w3c.dom.Element element)) continue;
            String childId = element.getTagName().equals("reference") ? element.getAttribute("ref") : element.getAttribute("id");
            AnAction childAction = element.getTagName().equals("separator") || childId.isEmpty() ? null : getAction(childId);
            if (childAction != null) group.add(childAction);
          }
        }
        return action;
      }
    }
    return null;
  }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    JPanel component = new JPanel();
    return () -> component;
  }

  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    JPopupMenu menu = new JPopupMenu();
    return () -> menu;
  }
}
