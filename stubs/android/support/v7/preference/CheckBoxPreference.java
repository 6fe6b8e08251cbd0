// Stand-in for the support library's android.support.v7.preference.CheckBoxPreference, which no
// registry here serves: only the members that CustomCheckboxPreference calls. Binding is handed on
// to the framework's CheckBoxPreference, then the title is made single-line as the support
// library's preference does.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unlike the support library's class, this derives from the framework CheckBoxPreference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference
{
  public CheckBoxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
  {
    super( context, attrs, defStyleAttr, defStyleRes );
  }


  public CheckBoxPreference( Context context, AttributeSet attrs, int defStyleAttr )
  {
    super( context, attrs, defStyleAttr );
  }


  public CheckBoxPreference( Context context, AttributeSet attrs )
  {
    super( context, attrs );
  }


  public CheckBoxPreference( Context context )
  {
    super( context );
  }


  public void onBindViewHolder( PreferenceViewHolder holder )
  {
    onBindView( holder.itemView );

    TextView titleView = (TextView) holder.findViewById( android.R.id.title );
    if ( titleView != null )
    {
      titleView.setSingleLine( true );
    }
  }
}
