/*
 * Finds the editor ranges of recorded PHPUnit failures for a PHP test method. getFailedLines reads
 * the stored test record for the method's location hint. If that record has no failed line and the
 * method has a @dataProvider tag, it also collects the failing records of the method's data sets.
 * Each usable failure becomes a FailedLine holding the error message and the trimmed range of the
 * failing line. That range is kept as a smart pointer in a per-file cache, so a later call with
 * the same date and line reuses it after edits. The service subscribes to editor events in its
 * constructor and, in fileClosed, releases a closed file's pointers and drops its cache.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.TestStateStorage;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiFileRange;
import com.intellij.util.DocumentUtil;
import com.intellij.util.containers.FactoryMap;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class PhpUnitFailedLineManager implements FileEditorManagerListener {
  /**
   * List of methods/dataSets which has already been created range markers
   */
  private final Map<VirtualFile, Map<String, CachedFailedTextRange>> cache = FactoryMap.create(file -> new HashMap<>());

  public PhpUnitFailedLineManager(Project project) {
    // Subscribing here is what makes fileClosed run, which is where cached pointers of a closed
    // file are released.
    project.getMessageBus().connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this);
  }

  /**
   * @return info about all failed lines of the method or of all data sets of the failed method with data provider
   */
  public List<FailedLine> getFailedLines(@NotNull Method method) {
    Project project = method.getProject();
    PhpClass phpClass = method.getContainingClass();
    if (phpClass == null) return Collections.emptyList();
    // The location hint is the key under which TestStateStorage keeps the method's last result.
    String url = PhpUnitTestRunLineMarkerProvider.getLocationHint(phpClass, method);
    TestStateStorage.Record singleState = TestStateStorage.getInstance(project).getState(url);

    // No stored record means the method has no known result, so there is nothing to mark.
    if (singleState == null) {
      return Collections.emptyList();
    }
    List<TestStateStorage.Record> states = new ArrayList<>();
    states.add(singleState);
    // A failedLine of -1 marks a record without a failing line.
    if (singleState.failedLine == -1 && hasDataProviders(method)) {
      // record for method didn't have failed lines in tests => try find all records for all data sets
      Collection<String> allStates = TestStateStorage.getInstance(project).getKeys();
      // Data-set records are found by key prefix: any key that starts with the method's hint
      // followed by " with data set " and has a stored record with a failed line is added.
      StreamEx<TestStateStorage.Record> records = StreamEx.of(allStates)
        .filter(Objects::nonNull)
        .filter(state -> state.startsWith(url + " with data set "))
        .map(state -> TestStateStorage.getInstance(project).getState(state))
        .filter(Objects::nonNull)
        .filter(state -> state.failedLine != -1);
      states.addAll(records.toList());
    }
    List<FailedLine> failedLines = new ArrayList<>();
    for (TestStateStorage.Record state : states) {
      Map<String, CachedFailedTextRange> cachedMap = cache.get(method.getContainingFile().getVirtualFile());
      // The entry is looked up by the method's hint, so the method record and its data-set records
      // share one cache entry; when none exists, a fresh entry built from the current record is
      // used.
      CachedFailedTextRange cachedValue = cachedMap.getOrDefault(url, new CachedFailedTextRange(state.date, null, state.failedLine));
      SmartPointerManager pointerManager = SmartPointerManager.getInstance(project);
      Document document = PsiDocumentManager.getInstance(method.getProject()).getDocument(method.getContainingFile());
      // failedLine is 1-based; a record that cannot be placed in the document releases any cached
      // pointer and is skipped.
      if (document == null || state.failedLine < 0 || state.failedLine > document.getLineCount()) {
        if (cachedValue.rangePointer != null) {
          pointerManager.removePointer(cachedValue.rangePointer);
          cachedValue.rangePointer = null;
        }
        continue;
      }
      // Reuse path: the smart pointer follows edits made since the range was stored; a null range
      // means the pointed text is gone, so the failure is dropped.
      if (cachedValue.date.equals(state.date) && cachedValue.failedLine == state.failedLine && cachedValue.rangePointer != null) {
        Segment range = cachedValue.rangePointer.getRange();
        if (range == null) {
          continue;
        }
        failedLines.add(new FailedLine(state.errorMessage, TextRange.create(range)));
        continue;
      }
      // Only stores the fresh default entry; an existing entry is already in the map and is
      // updated in place below.
      cachedMap.putIfAbsent(url, cachedValue);
      TextRange lineTextRange = DocumentUtil.getLineTextRange(document, state.failedLine - 1);
      String text = document.getText(lineTextRange);
      // The line must still contain the recorded method; if the file changed there, the failure is
      // not shown.
      if (state.failedMethod == null || !text.contains(state.failedMethod)) {
        continue;
      }
      TextRange contentRange = getRangeAfterTrimSpaces(text, lineTextRange); // don't create range marker to full line, only for content
      // The old pointer is removed before replacing it so the pointer manager stops tracking a
      // range no entry refers to.
      if (cachedValue.rangePointer != null) {
        pointerManager.removePointer(cachedValue.rangePointer);
      }
      cachedValue.rangePointer = pointerManager.createSmartPsiFileRangePointer(method.getContainingFile(), contentRange);
      cachedValue.date = state.date;
      failedLines.add(new FailedLine(state.errorMessage, contentRange));
    }
    return failedLines;
  }

  private static boolean hasDataProviders(@NotNull Method method) {
    PhpDocComment docComment = method.getDocComment();
    if (docComment == null) return false;
    PhpDocTag[] tags = docComment.getTagElementsByName("@dataProvider");
    return tags.length != 0;
  }

  /**
   * Cuts leading and trailing whitespace off the line range, e.g. a line at [100,107) with text "
   * abc  " gives removedFromStart 2, removedFromEnd 2 and the range [102,105); an all-blank line
   * gives an empty range at the line end.
   */
  private static @NotNull TextRange getRangeAfterTrimSpaces(String text, TextRange lineTextRange) {
    text = StringUtil.trimLeading(text);
    int removedFromStart = lineTextRange.getLength() - text.length();
    text = StringUtil.trimTrailing(text);
    int removedFromEnd = lineTextRange.getLength() - removedFromStart - text.length();
    return new TextRange(lineTextRange.getStartOffset() + removedFromStart, lineTextRange.getEndOffset() - removedFromEnd);
  }

  @Override
  public void fileClosed(@NotNull final FileEditorManager source, @NotNull final VirtualFile file) {
    // Every pointer of the file is released before the file's entry is removed, so no tracked
    // range outlives the cache.
    Map<String, CachedFailedTextRange> cachedValue = cache.get(file);
    if (cachedValue != null) {
      SmartPointerManager pointerManager = SmartPointerManager.getInstance(source.getProject());
      cachedValue.forEach((k, v) -> {
        if (v.rangePointer != null) {
          pointerManager.removePointer(v.rangePointer);
        }
      });
      cache.remove(file);
    }
  }

  /**
   * Immutable result pairing a failure message with the trimmed range of its line.
   */
  public static class FailedLine {
    private final String myError;
    private final TextRange myTextRange;

    FailedLine(String error, TextRange textRange) {
      myError = error;
      myTextRange = textRange;
    }

    public @NlsSafe String getError() {
      return myError;
    }

    public TextRange getTextRange() {
      return myTextRange;
    }
  }

  /**
   * Mutable cache entry: date and rangePointer are changed in place by getFailedLines, while
   * failedLine is set only by the constructor.
   */
  private static class CachedFailedTextRange {
    public @NotNull Date date;
    public @Nullable SmartPsiFileRange rangePointer;
    public int failedLine;

    CachedFailedTextRange(@NotNull Date date, @Nullable SmartPsiFileRange pointer, int failedLine) {
      this.date = date;
      this.rangePointer = pointer;
      this.failedLine = failedLine;
    }
  }
}
