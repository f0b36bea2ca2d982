// Stand-in for the IDE platform's UserActivityWatcher: tells its listeners when a registered component is changed.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears only text documents, buttons and self-reporting components, and walks only the children
 * present when register is called, while the platform's watcher also covers combo boxes, lists,
 * tables and spinners, and children added later.
 */
public class UserActivityWatcher {
  private final List<UserActivityListener> myListeners = new CopyOnWriteArrayList<>();

  public void addUserActivityListener(UserActivityListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  protected void fireUIChanged() {
    for (UserActivityListener listener : myListeners) {
      listener.stateChanged();
    }
  }

  /** Watches the component and everything inside it: text edits, button changes and self-reporting components. */
  public void register(Component component) {
    if (component instanceof UserActivityProviderComponent) {
      ((UserActivityProviderComponent)component).addChangeListener(e -> fireUIChanged());
    }
    else if (component instanceof JTextComponent) {
      ((JTextComponent)component).getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          fireUIChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          fireUIChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          fireUIChanged();
        }
      });
    }
    else if (component instanceof AbstractButton) {
      ((AbstractButton)component).addChangeListener(e -> fireUIChanged());
    }
    if (component instanceof Container && !(component instanceof UserActivityProviderComponent)) {
      for (Component child : ((Container)component).getComponents()) {
        register(child);
      }
    }
  }
}
