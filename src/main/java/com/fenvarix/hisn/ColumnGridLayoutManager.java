/*
 * Chooses a grid span count when attached to a RecyclerView, so that on large screens each
 * column's width in the view stays close to the screen width divided by the requested count.
 * Attaching stores a weak reference to the view and recomputes the count. If the view has not been
 * measured yet, a one-shot global layout listener repeats the computation after layout.
 */
package com.fenvarix.hisn;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected WeakReference<RecyclerView> recyclerViewRef;
  /**
   * Mirrors the last value passed to setSpanCount and is the starting point of each search.
   */
  protected int spanCount;


  public ColumnGridLayoutManager( Context context, int spanCount )
  {
    super( context, spanCount );

    recyclerViewRef = new WeakReference<RecyclerView>( null );
  }


  // picks the span count (starting at the given one) whose column width is closest to the preferred width
  protected final int computeSpanCount( int spanCount )
  {
    int ret = spanCount;

    RecyclerView recyclerView = recyclerViewRef.get();

    if ( recyclerView != null )
    {
      // A width of 0 means the view is not laid out yet, so the count is left unchanged and the
      // listener retries after layout.
      if ( recyclerView.getWidth() == 0 )
      {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ColumnLayoutListener( recyclerView ) );
      }
      else
      {
        Context context = recyclerView.getContext();

        if ( ScreenUtils.isLargeScreen( context ) )
        {
          int width = recyclerView.getWidth();

          int columnWidth = ScreenUtils.getScreenWidth( context ) / spanCount;

          int bestSpanDiff = Integer.MAX_VALUE;
          int previousSpanDiff = Integer.MAX_VALUE;
          int bestSpanCount = spanCount;

          boolean minimumHit = false;
          // Tries spanCount to spanCount + 8 and stops early once the difference starts rising;
          // equal differences keep the search going. With width 1000 and columnWidth 300, 3
          // columns give 333 (diff 33) and 4 give 250 (diff 50), which is worse than before, so 3
          // is kept.
          for ( int attempt = 0; attempt < 9 && !minimumHit; attempt++ )
          {
            int proposedSpanCount = spanCount + attempt;
            int newSpanDiff = Math.abs( width / proposedSpanCount - columnWidth );

            if ( newSpanDiff < bestSpanDiff )
            {
              bestSpanDiff = newSpanDiff;
              bestSpanCount = proposedSpanCount;
            }
            else if ( newSpanDiff > previousSpanDiff )
            {
              minimumHit = true;
            }

            previousSpanDiff = newSpanDiff;
          }

          ret = bestSpanCount;
        }
      }
    }

    return ret;
  }


  @Override
  public void onAttachedToWindow( RecyclerView recyclerView )
  {
    super.onAttachedToWindow( recyclerView );

    recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );
    // The result is never below its input, so repeated attaches can only keep or raise the count.
    setSpanCount( computeSpanCount( spanCount ) );
  }


  @Override
  public void onDetachedFromWindow( RecyclerView recyclerView, RecyclerView.Recycler recycler )
  {
    super.onDetachedFromWindow( recyclerView, recycler );

    // Cleared so computeSpanCount does nothing while detached.
    recyclerViewRef = new WeakReference<RecyclerView>( null );
  }


  @Override
  public void setSpanCount( int spanCount )
  {
    super.setSpanCount( spanCount );
    this.spanCount = spanCount;
  }


  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;


    public ColumnLayoutListener( RecyclerView recyclerView )
    {
      this.recyclerView = recyclerView;
    }


    @Override
    public final void onGlobalLayout()
    {
      // The listener removes itself first so it runs once; removeOnGlobalLayoutListener exists
      // only from Jelly Bean on.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
      {
        @SuppressWarnings("deprecation") ViewTreeObserver obs = recyclerView.getViewTreeObserver();
        obs.removeGlobalOnLayoutListener( this );
      }
      else
      {
        ViewTreeObserver obs = recyclerView.getViewTreeObserver();
        obs.removeOnGlobalLayoutListener( this );
      }

      GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      int computedSpanCount = computeSpanCount( spanCount );
      layoutManager.setSpanCount( computedSpanCount );
    }
  }
}
