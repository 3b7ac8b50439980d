/*
 * Shows text lines in a scrolling ListView, one row per line, each optionally prefixed by a
 * right-aligned line number. setLines stores the lines and their count but does not refresh the
 * display. update() reattaches the adapter and restores the scroll row, so it should follow any
 * change of lines or settings. Font size, fixed font and line-number settings are read when a row
 * view is built. Scroll locking pins the row that update() returns to.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nextapp.maui.ui.LayoutUtil;

public class TextDocumentView extends ListView {
  /**
   * Right-aligns value with leading spaces to places characters. padValue(7, 3) gives "  7". Longer
   * values come back unpadded.
   */
  private static CharSequence padValue(int value, int places) {
    String raw = Integer.toString(value);
    int pad = places - raw.length();
    if (pad <= 0) {
      return raw;
    }

    StringBuilder text = new StringBuilder();

    for (int i = 0; i < pad; i++) {
      text.append(' ');
    }
    text.append(raw);

    return text;
  }

  private int lineCount;
  private int lineNumberLength;
  private List<String> documentLines = Collections.emptyList();
  private boolean lineNumbersEnabled = false;
  private boolean fixedFont = false;
  private int fontSize = 15;
  /**
   * A value of -1 means unlocked. Otherwise it holds the first visible row captured when locking.
   */
  private int scrollLockIndex = -1;
  private int sp10;

  public TextDocumentView(Context context) {
    super(context);
    sp10 = LayoutUtil.spToPx(context, 10);
    setChoiceMode(CHOICE_MODE_NONE);
    setFastScrollEnabled(true);
    setDivider(null);
    setCacheColorHint(Color.TRANSPARENT);
    setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return lineCount;
      }

      @Override
      public Object getItem(int index) {
        return index;
      }

      @Override
      public long getItemId(int index) {
        return index;
      }

      @Override
      public View getView(int position, View view, ViewGroup viewGroup) {
        // The adapter only ever creates LineView rows, so a recycled row can be cast back.
        LineView lineView = (LineView) view;
        if (lineView == null) {
          lineView = new LineView(getContext());
        }
        lineView.setLine(position);
        return lineView;
      }
    });
  }

  int getLineNumberLength() {
    return lineNumberLength;
  }

  public void scrollBottom() {
    setSelectionFromTop(lineCount - 1, 0);
  }

  public void scrollPosition(int position) {
    // One is subtracted, then the value is clamped to the document's lines. update() adds one
    // first, so the two cancel for a restored row.
    setSelectionFromTop(Math.min(Math.max(0, position - 1), lineCount - 1), 0);
  }

  public void scrollTop() {
    setSelectionFromTop(0, 0);
  }

  public void setFixedFont(boolean fixedFont) {
    this.fixedFont = fixedFont;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public void setLines(List<String> documentLines) {
    if (documentLines == null) {
      this.documentLines = Collections.emptyList();
    } else {
      this.documentLines = documentLines;
    }
    lineCount = this.documentLines.size();
    lineNumberLength = String.valueOf(lineCount).length();
  }

  public void setLineNumbersEnabled(boolean lineNumbersEnabled) {
    this.lineNumbersEnabled = lineNumbersEnabled;
  }

  public void setScrollLocked(boolean state) {
    if (state) {
      scrollLockIndex = getFirstVisiblePosition();
    } else {
      scrollLockIndex = -1;
    }
  }

  public void update() {
    // The row is captured before the adapter is reattached so the same row can be restored
    // afterwards. The +1 added here is undone by scrollPosition.
    int firstLine = scrollLockIndex >= 0 ? scrollLockIndex : getFirstVisiblePosition();
    // Setting the adapter again makes the list build its rows afresh, so a changed line count and
    // changed display settings show up.
    setAdapter(getAdapter());
    scrollPosition(firstLine + 1);
  }

  private class LineView extends LinearLayout {
    private TextView lineNumberView;
    private TextView text;

    private LineView(Context context) {
      super(context);

      if (lineNumbersEnabled) {
        lineNumberView = new TextView(context);
        lineNumberView.setTypeface(Typeface.MONOSPACE);
        lineNumberView.setTextColor(Color.BLUE);
        lineNumberView.setTextSize(fontSize);
        // Adds a 10sp gap between the line number and the text.
        lineNumberView.setPadding(0, 0, sp10, 0);
        addView(lineNumberView);
      }

      text = new TextView(context);
      text.setTextSize(fontSize);
      text.setTextColor(Color.BLACK);
      if (fixedFont) {
        text.setTypeface(Typeface.MONOSPACE);
      }
      addView(text);
    }

    private void setLine(int line) {
      // The adapter's count is lineCount, which setLines assigns together with documentLines, so a
      // position indexes the list directly. The line numbers shown are 1-based.
      text.setText(documentLines.get(line));
      if (lineNumbersEnabled) {
        lineNumberView.setText(padValue(line + 1, lineNumberLength));
      }
    }
  }
}
