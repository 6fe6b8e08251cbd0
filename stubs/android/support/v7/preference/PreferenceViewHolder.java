// Stand-in for the support library's android.support.v7.preference.PreferenceViewHolder, which no
// registry here serves: the view holder that a preference binds, with its findViewById.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder
{
  public PreferenceViewHolder( View itemView )
  {
    super( itemView );
  }


  /**
   * Searches every call; the library's holder caches found views.
   */
  public View findViewById( int id )
  {
    return itemView.findViewById( id );
  }
}
