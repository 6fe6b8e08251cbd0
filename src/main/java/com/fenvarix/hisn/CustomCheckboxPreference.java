/*
 * Checkbox preference that behaves like the library one but lets its title wrap onto several
 * lines; the four constructors only pass their arguments to the matching superclass constructors.
 */
package com.fenvarix.hisn;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
  @SuppressWarnings( "unused" )
  public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
  {
    super( context, attrs, defStyleAttr, defStyleRes );
  }


  @SuppressWarnings( "unused" )
  public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr )
  {
    super( context, attrs, defStyleAttr );
  }


  @SuppressWarnings( "unused" )
  public CustomCheckboxPreference( Context context, AttributeSet attrs )
  {
    super( context, attrs );
  }


  @SuppressWarnings( "unused" )
  public CustomCheckboxPreference( Context context )
  {
    super( context );
  }


  @Override
  public final void onBindViewHolder( PreferenceViewHolder view )
  {
    // Runs first so the title view is already bound before its line mode is changed.
    super.onBindViewHolder( view );

    // allow the preference's label to use as many lines as needed
    TextView titleTextView = (TextView) view.findViewById( android.R.id.title );
    // The null check keeps binding working for layouts that have no view with the
    // android.R.id.title id.
    if ( titleTextView != null )
    {
      titleTextView.setSingleLine( false );
    }
  }
}
