// Stand-in for the IDE's console filter API (the host is not available here).
package com.intellij.execution.filters;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.List;

public interface Filter {
  Result applyFilter(String line, int entireLength);

  class ResultItem {
    private final int start;
    private final int end;
    private final HyperlinkInfo hyperlinkInfo;
    private final TextAttributes attributes;
    private final TextAttributes followedAttributes;

    public ResultItem(int start, int end, HyperlinkInfo hyperlinkInfo, TextAttributes attributes, TextAttributes followedAttributes) {
      this.start = start;
      this.end = end;
      this.hyperlinkInfo = hyperlinkInfo;
      this.attributes = attributes;
      this.followedAttributes = followedAttributes;
    }

    public int getHighlightStartOffset() { return start; }

    public int getHighlightEndOffset() { return end; }

    public HyperlinkInfo getHyperlinkInfo() { return hyperlinkInfo; }

    public TextAttributes getHighlightAttributes() { return attributes; }

    public TextAttributes getFollowedHyperlinkAttributes() { return followedAttributes; }
  }

  /**
   * Here Result only wraps a list of items, unlike the platform's Filter.Result, which extends
   * ResultItem and can itself be one highlighted range.
   */
  class Result {
    private final List<ResultItem> items;

    public Result(List<ResultItem> items) { this.items = items; }

    public List<ResultItem> getResultItems() { return items; }
  }
}
