/*
 * Fixed integer ids that name bindable properties, so a data-binding change notice can say which
 * property changed. Each name maps to its own number.
 */
package com.telvitor.dashlinq;

public class BR {
  /**
   * The value 0 (_all) means that every bound property should be refreshed.
   */
  public static final int _all = 0;
  public static final int cachingProgress = 1;
  public static final int item = 2;
  public static final int glideRequestListener = 3;
  public static final int album3 = 4;
  public static final int presenter = 5;
  public static final int album1 = 6;
  public static final int album2 = 7;
  public static final int description = 8;
  public static final int title = 9;
  public static final int currentPreset = 10;
  public static final int enabled = 11;
  public static final int illuminatedCategoryTitleText = 12;
  public static final int illuminatedText = 13;
  public static final int categoryType = 14;
  public static final int stateButton = 15;
  public static final int activeItem = 16;
  public static final int iconSize = 17;
  public static final int isDisplayPlaying = 18;
  public static final int category = 19;
  public static final int clickListener = 20;
}
