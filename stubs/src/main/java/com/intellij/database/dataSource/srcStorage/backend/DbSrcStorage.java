// Stand-in for the database plug-in's DbSrcStorage: the stored source texts of one data source's objects, kept in memory.
package com.intellij.database.dataSource.srcStorage.backend;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.io.FileAttributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbSrcStorage {
  private final Map<ObjectPath, byte[]> myContent = new LinkedHashMap<>();
  private final Map<ObjectPath, byte[]> myOriginal = new LinkedHashMap<>();
  private final Map<ObjectPath, Long> myTimestamps = new LinkedHashMap<>();

  public synchronized void putContent(ObjectPath path, byte[] content) {
    if (content == null) {
      myContent.remove(path);
      myOriginal.remove(path);
    }
    else {
      myContent.put(path, content);
      myOriginal.putIfAbsent(path, content);
    }
  }

  public synchronized byte[] getContent(ObjectPath path, boolean original) throws java.io.IOException {
    return (original ? myOriginal : myContent).get(path);
  }

  public InputStream getContentInputStream(ObjectPath path, boolean original) throws java.io.IOException {
    byte[] content = getContent(path, original);
    return content == null ? null : new ByteArrayInputStream(content);
  }

  public OutputStream getContentOutputStream(ObjectPath path) throws java.io.IOException {
    return new ByteArrayOutputStream() {
      @Override
      public void close() {
        putContent(path, toByteArray());
      }
    };
  }

  public synchronized FileAttributes getSrcAttributes(ObjectPath path, boolean original) {
    byte[] content = (original ? myOriginal : myContent).get(path);
    if (content == null) return null;
    return new FileAttributes(false, false, false, false, content.length, myTimestamps.getOrDefault(path, 0L), true);
  }

  public synchronized void setTimestamp(ObjectPath path, boolean current, long timestamp) {
    myTimestamps.put(path, timestamp);
  }

  public synchronized boolean hasChildren(ObjectPath path) {
    for (ObjectPath p : myContent.keySet()) {
      if (!p.equals(path) && p.startsWith(path)) return true;
    }
    return false;
  }

  public synchronized boolean hasGroup(ObjectPath path, ObjectKind group) {
    return listGroups(path).contains(group);
  }

  public synchronized Collection<ObjectKind> listGroups(ObjectPath path) {
    Set<ObjectKind> result = new LinkedHashSet<>();
    for (ObjectPath p : myContent.keySet()) {
      if (p.getParent() != null && p.getParent().equals(path)) result.add(p.getKind());
    }
    return result;
  }

  /** Folders, source files and original files directly below the path, of the given group when one is named. */
  public synchronized Trinity<Collection<ObjectPath>, List<ObjectPath>, List<ObjectPath>> list(ObjectPath path, ObjectKind group) {
    Set<ObjectPath> folders = new LinkedHashSet<>();
    List<ObjectPath> files = new ArrayList<>();
    List<ObjectPath> originals = new ArrayList<>();
    for (ObjectPath p : myContent.keySet()) {
      ObjectPath parent = p.getParent();
      if (parent != null && parent.equals(path) && (group == null || p.getKind() == group)) {
        files.add(p);
        if (myOriginal.containsKey(p) && myOriginal.get(p) != myContent.get(p)) originals.add(p);
      }
      else if (p.startsWith(path)) {
        for (ObjectPath q = p; q != null && q.getParent() != null; q = q.getParent()) {
          if (q.getParent().equals(path)) folders.add(q);
        }
      }
    }
    return new Trinity<>(folders, files, originals);
  }

  /** Takes over all content of another storage. */
  public synchronized void consume(DbSrcStorage other) {
    synchronized (other) {
      myContent.putAll(other.myContent);
      myOriginal.putAll(other.myOriginal);
      myTimestamps.putAll(other.myTimestamps);
    }
  }

  /**
   * This does nothing here because content lives only in memory, whereas the plug-in's storage
   * writes its pending source texts to disk.
   */
  public void flushToFs(boolean asynchronous) {
  }
}
