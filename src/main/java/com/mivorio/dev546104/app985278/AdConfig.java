package com.mivorio.dev546104.app985278;

/** Ad settings the pages pass to AdLoader. */
final class AdConfig {

  private AdConfig() {
  }

  /** Where on a page an ad is placed. */
  enum Placement {
    /** The ad area below the page's content (R.id.contentAdLayout). */
    CONTENT
  }
}
