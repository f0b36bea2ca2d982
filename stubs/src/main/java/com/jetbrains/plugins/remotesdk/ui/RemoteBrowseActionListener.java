// Stand-in for the remote SDK plugin's RemoteBrowseActionListener: browses the remote host to fill
// a text field. No browser is shown here; the field keeps its text.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.remote.RemoteCredentials;
import com.intellij.util.AsyncProducer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class RemoteBrowseActionListener implements ActionListener {
  protected final JTextField myTextField;
  protected final String myTitle;
  protected final AsyncProducer<RemoteCredentials> myProducer;
  private boolean myFoldersOnly;

  public RemoteBrowseActionListener(JTextField textField, String title, AsyncProducer<RemoteCredentials> producer) {
    myTextField = textField;
    myTitle = title;
    myProducer = producer;
  }

  public RemoteBrowseActionListener withFoldersOnly(boolean foldersOnly) {
    myFoldersOnly = foldersOnly;
    return this;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }
}
