package com.fenvarix.hisn;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager bases its column count on.
 */
public class ScreenUtils
{
  // true when the configuration's screen size is large or bigger
  public static boolean isLargeScreen( Context context )
  {
    // The mask keeps only the size bits, so other flags packed into screenLayout can't affect the
    // comparison.
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    // The size constants rise with size, so xlarge counts as well.
    return ( size >= Configuration.SCREENLAYOUT_SIZE_LARGE );
  }


  // the display's width in pixels
  public static int getScreenWidth( Context context )
  {
    // This is in physical pixels, not dp, for the current orientation.
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
