/*
 * Background worker that loads, expands and saves playlists one request at a time on its
 * IntentService thread, reporting each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is… helpers. A playlist that loads or expands successfully is kept
 * in a static field and handed to AudioService, and the broadcast receiver fetches it with
 * getLoadedPlaylist. Expanding and saving work on whatever playlist is held there, so a load or an
 * earlier expansion must come first. Cancel intents are intercepted in onStartCommand, on the main
 * thread, so they can stop work that is already running.
 */
package com.fenvarix.hisn;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
  /**
   * Action names for the four kinds of request; the cancel action is acted on before it is queued.
   */
  private static final String ACTION_load = "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.action.LOAD";
  private static final String ACTION_expand = "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.action.EXPAND";
  private static final String ACTION_save = "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.action.SAVE";
  private static final String ACTION_cancel = "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.action.CANCEL";
  /**
   * Result actions sent through LocalBroadcastManager, so only receivers in this process see them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys shared by request intents and result broadcasts.
   */
  private static final String FILENAME_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.FILENAME";
  private static final String MAX_AGE_MILLISECS_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String STATUS_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_ID_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.PLAYLIST_ID";
  private static final String FILES_RES_ID_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Shared preferences file that holds the last status under STATUS_KEY.
   */
  private static final String PREFS_NAME = "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager";

  /**
   * Default maximum playlist age: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day. It is used only
   * when a load intent carries no age extra.
   */
  private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so the latest loaded or expanded playlist stays available to broadcast receivers and
   * to later requests while the process lives.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * These volatile fields are written on the worker thread and read or changed from onStartCommand
   * and onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Created in onCreate; every broadcast goes through it.
   */
  private LocalBroadcastManager broadcaster;

  public PlaylistManager()
  {
    super( "PlaylistManager" );
  }


  static Intent createLoadIntent( final Context context, final String playlistFilename )
  {
    final Intent intent = new Intent( ACTION_load, null, context, PlaylistManager.class );
    intent.putExtra( FILENAME_EXTRA, playlistFilename );
    // An age limit of 0 turns off the staleness check in loadPlaylist, so files of any age are
    // accepted.
    intent.putExtra( MAX_AGE_MILLISECS_EXTRA, 0L );

    return intent;
  }


  private Playlist loadPlaylist( final String playlistFilename, final long maxAgeMillis )
  {
    Playlist playlist = null;

    // Kept in the field rather than a local, so onStartCommand and onDestroy can mark it cancelled
    // while the load runs.
    playlistFile = new Playlist.PlaylistFile();
    if ( playlistFile != null )
    {
      try
      {
        final long now = System.currentTimeMillis();
        playlistFile.load( this, playlistFilename );

        if ( !playlistFile.isCancelled() &&
             ( playlistFile.state != Playlist.PlaylistFile.FileState.FAILED ) )
        {
          // check age against given limit
          final long fileAgeMillis = now - playlistFile.timestamp;
          // The file is rejected only when a positive limit is set and its timestamp is either in
          // the future or older than the limit. For example, limit 86,400,000 with a timestamp
          // 90,000,000 ms before now gives STALE, while limit 0 always passes.
          if ( !( ( maxAgeMillis > 0 ) &&
                  ( ( fileAgeMillis < 0 ) || ( fileAgeMillis > maxAgeMillis ) ) ) )
          {
            playlist = new Playlist( playlistFile, this );

            // A fresh playlist reaches AudioService here, before the caller sends the LOADED
            // broadcast.
            setStatus( PlaylistStatus.FRESH );

            // put loaded Playlist into AudioService
            AudioService.setPlaylist( playlist );
          }
          else
          {
            setStatus( PlaylistStatus.STALE );
          }
        }
        else if ( !playlistFile.isCancelled() )
        {
          // A cancelled load sets no status here; onHandleIntent then reports it as
          // CANCELLED_LOADING.
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      }
      catch ( FileNotFoundException fnfex )
      {
        // A missing file gives NOT_FOUND and a null result, which onHandleIntent reports as
        // PLAYLIST_NOT_LOADED. The more specific FileNotFoundException has to be caught before
        // IOException.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException ioex )
      {
        ioex.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }

    return playlist;
  }


  /**
   * Returns UNKNOWN when nothing has been stored yet. The stored value is the enum name written by
   * putStatus, and valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
   * have.
   */
  static PlaylistStatus readStatus( final ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if ( prefs != null )
    {
      if ( prefs.contains( STATUS_KEY ) )
      {
        status = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
      }
    }

    return ( status );
  }


  /**
   * Returns the common prefix of the action and broadcast strings above, including the trailing
   * dot.
   */
  public static String getPackagePrefix()
  {
    return ( "com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager." );
  }


  /**
   * Only writes the static field; status and AudioService are left untouched.
   */
  static void setPlaylist( final Playlist playlist )
  {
    loadedPlaylist = playlist;
  }


  private void savePlaylist( final Playlist playlist, final String playlistFilename )
  {
    // Saving is attempted only with a playlist and a non-empty file name. Otherwise it goes
    // straight to ERROR_SAVING and an error broadcast.
    boolean saved = ( ( playlist != null ) && ( playlistFilename != null ) && !"".equals( playlistFilename ) );

    if ( saved )
    {
      setStatus( PlaylistStatus.SAVING );

      playlistFile = new Playlist.PlaylistFile( playlist );
      if ( playlistFile != null )
      {
        try
        {
          playlistFile.save( this, playlistFilename );

          // SAVED and its broadcast follow only a save that did not throw; an IOException clears
          // saved so the error path below runs.
          setStatus( PlaylistStatus.SAVED );
          broadcastSaved( playlistFilename );
        }
        catch ( IOException ioex )
        {
          ioex.printStackTrace();
          saved = false;
        }
      }
    }

    if ( !saved )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( playlistFilename, null );
    }
  }


  /**
   * Every status change goes both to the field and to shared preferences, so readStatus in other
   * components sees the same value.
   */
  private void setStatus( final PlaylistStatus status )
  {
    this.status = status;

    // store status so it can be read via readStatus()
    putStatus( STATUS_KEY, status );
  }


  private void broadcastSaved( final String playlistFilename )
  {
    final Intent msgIntent = new Intent();
    msgIntent.setAction( BROADCAST_PLAYLIST_SAVED );
    msgIntent.addCategory( Intent.CATEGORY_DEFAULT );

    // only need to include the filename
    msgIntent.putExtra( FILENAME_EXTRA, playlistFilename );

    broadcaster.sendBroadcast( msgIntent );
  }


  private void putStatus( final String key, final PlaylistStatus value )
  {
    final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if ( prefs != null )
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( key, value.name() );
        // commit writes synchronously on this thread, so the status is stored before the next step
        // runs.
        editor.commit();
      }
    }
  }


  /**
   * Sends ERROR with the current status name. The file name and playlist id are added only when
   * non-null, so receivers must handle either one being absent.
   */
  private void broadcastError( final String partialPlaylistFilename, final String playlistId )
  {
    final Intent msgIntent = new Intent();
    msgIntent.setAction( BROADCAST_ERROR );
    msgIntent.addCategory( Intent.CATEGORY_DEFAULT );

    msgIntent.putExtra( STATUS_EXTRA, status.name() );
    if ( partialPlaylistFilename != null )
    {
      msgIntent.putExtra( FILENAME_EXTRA, partialPlaylistFilename );
    }
    if ( playlistId != null )
    {
      msgIntent.putExtra( PLAYLIST_ID_EXTRA, playlistId );
    }

    broadcaster.sendBroadcast( msgIntent );
  }


  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance( this );
  }


  @Override
  public void onDestroy()
  {
    // if we are asked to stop, but are in the process of loading or expanding,
    // set state to CANCELLED so any further file I/O work stops
    if ( ( status != PlaylistStatus.SAVING ) &&
         ( playlistFile != null ) &&
         ( ( playlistFile.state == Playlist.PlaylistFile.FileState.STARTED ) ||
           ( playlistFile.state == Playlist.PlaylistFile.FileState.IN_PROGRESS ) ) )
    {
      // A save in progress is not interrupted; only a file that is still STARTED or IN_PROGRESS is
      // switched to CANCELLED.
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    if ( ( expander != null ) &&
          ( ( expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED ) ||
            ( expander.state == Playlist.PlaylistExpander.ExpanderState.IN_PROGRESS ) ) )
    {
      // The expander is cancelled only while it is STARTED or IN_PROGRESS.
      expander.cancel();
    }

    super.onDestroy();
  }


  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( ( intent != null ) )
    {
      final String action = intent.getAction();

      if ( ACTION_load.equals( action ) )
      {
        // Status becomes LOADING before the file name is checked, so readers see it even for a
        // request that fails at once.
        setStatus( PlaylistStatus.LOADING );

        final String playlistFilename = intent.getStringExtra( FILENAME_EXTRA );
        // Intents without the age extra fall back to the one-day default; createLoadIntent always
        // passes 0.
        final long maxAgeMillis = intent.getLongExtra( MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS );

        if ( ( playlistFilename != null ) && !"".equals( playlistFilename ) )
        {
          final Playlist playlist = loadPlaylist( playlistFilename, maxAgeMillis );

          // A result is reported only if neither the cancel flag, the file nor the expander shows
          // a cancel. Otherwise the outcome is CANCELLED_LOADING, whatever loadPlaylist returned.
          if ( !cancelled && ( playlistFile == null || !playlistFile.isCancelled() ) &&
                ( expander == null || !expander.isCancelled() ) )
          {
            if ( playlist != null )
            {
              final Intent msgIntent = new Intent();
              if ( playlist != null )
              {
                msgIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                msgIntent.addCategory( Intent.CATEGORY_DEFAULT );

                // set playlist now, so it can be retrieved by the receiver
                setPlaylist( playlist );

                msgIntent.putExtra( FILENAME_EXTRA, playlistFilename );
                msgIntent.putExtra( PLAYLIST_ID_EXTRA, playlist.id );

                broadcaster.sendBroadcast( msgIntent );
              }
            }
            else
            {
              final Intent msgIntent = new Intent();
              msgIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
              msgIntent.addCategory( Intent.CATEGORY_DEFAULT );

              // Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
              // ERROR_LOADING, so the receiver can tell these cases apart.
              msgIntent.putExtra( STATUS_EXTRA, status.name() );
              msgIntent.putExtra( FILENAME_EXTRA, playlistFilename );

              broadcaster.sendBroadcast( msgIntent );
            }
          }
          else
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( playlistFilename, null );
          }
        }
        else
        {
          // A null or empty file name is reported as ERROR_LOADING without any load attempt.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( playlistFilename, null );
        }
      }
      else if ( ACTION_expand.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );

        // Expansion starts from the static playlist, so without a prior load or expansion it ends
        // in ERROR_EXPANDING with no id.
        final Playlist playlist = getLoadedPlaylist();
        if ( playlist != null )
        {
          final String playlistId = playlist.id;

          Playlist expandedPlaylist = null;

          // fetch extras
          final int listArrayResId = intent.getIntExtra( FILES_RES_ID_EXTRA, 0 );
          final int titlesArrayResId = intent.getIntExtra( TITLES_RES_ID_EXTRA, 0 );
          final int descriptionsArrayResId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0 );
          final int typesArrayResId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA, 0 );
          final String playlistFilename = intent.getStringExtra( FILENAME_EXTRA );
          // Saving afterwards needs the flag and a file name that is not the empty string. A null
          // name passes this check, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            ( !"".equals( playlistFilename ) &&
              intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false ) );

          if ( cancelled )
          {
            // reported once, as CANCELLED_EXPANDING, below
          }
          else
          {
            if ( playlist != null )
            {
              final Resources resources = getResources();
              if ( resources != null )
              {
                // Stored in the field so a cancel request can stop it during expansion. The title,
                // description, author and image are copied from the source playlist before
                // expanding.
                expander = new Playlist.PlaylistExpander( playlist.id, playlist.tracks );
                if ( expander != null )
                {
                  // get the resource arrays
                  final String[] listArray = resources.getStringArray( listArrayResId );
                  final String[] titlesArray = resources.getStringArray( titlesArrayResId );
                  final String[] descriptionsArray = resources.getStringArray( descriptionsArrayResId );
                  final String[] typesArray = resources.getStringArray( typesArrayResId );

                  expander.title = playlist.title;
                  expander.description = playlist.description;
                  expander.author = playlist.author;
                  expander.image = playlist.image;

                  expandedPlaylist = expander.expand( listArray, titlesArray, descriptionsArray, typesArray ).getPlaylist();
                }
              }
            }
          }

          // Expansion results are discarded if the worker or the expander was cancelled.
          if ( !cancelled && ( ( expander == null ) || !expander.isCancelled() ) )
          {
            if ( expandedPlaylist != null )
            {
              // On success the order is: status EXPANDED, AudioService updated, static playlist
              // replaced, EXPANDED broadcast with the new id, then the optional save. That save
              // moves the status on to SAVING and then SAVED or ERROR_SAVING.
              setStatus( PlaylistStatus.EXPANDED );

              // update AudioService
              AudioService.updatePlaylist( expandedPlaylist );

              // broadcast new Playlist's id
              if ( expandedPlaylist != null )
              {
                final Intent msgIntent = new Intent();

                msgIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                msgIntent.addCategory( Intent.CATEGORY_DEFAULT );

                // set playlist now, so it can be retrieved by the receiver
                setPlaylist( expandedPlaylist );

                msgIntent.putExtra( PLAYLIST_ID_EXTRA, expandedPlaylist.id );

                broadcaster.sendBroadcast( msgIntent );
              }

              if ( saveAfterExpanding )
              {
                savePlaylist( expandedPlaylist, playlistFilename );
              }
            }
            else
            {
              setStatus( PlaylistStatus.ERROR_EXPANDING );
              // Errors after a playlist was found carry its id, which was read before expansion
              // began.
              broadcastError( null, playlistId );
            }
          }
          else
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          // No playlist was held, so the error carries neither a file name nor an id.
          broadcastError( null, null );
        }
      }
      else if ( ACTION_save.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );

        final String playlistFilename = intent.getStringExtra( FILENAME_EXTRA );

        // Saves the static playlist under the given name; a missing playlist or file name ends in
        // ERROR_SAVING.
        savePlaylist( getLoadedPlaylist(), playlistFilename );
      }
      else if ( ACTION_cancel.equals( action ) )
      {
        // handled in onStartCommand()
      }
    }
  }


  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId )
  {
    if ( intent != null )
    {
      // handle ACTION_cancel intent immediately, so app is able to stop it while it runs
      final String action = intent.getAction();
      // Sets the flag and cancels the current file and expander directly, because the worker
      // thread may still be inside a load or expansion. The flag makes onHandleIntent report the
      // running request as cancelled.
      if ( ACTION_cancel.equals( action ) )
      {
        cancelled = true;

        if ( playlistFile != null )
        {
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ( expander != null )
        {
          expander.cancel();
        }

        // terminate loading/expanding
        stopSelf();
      }
    }

    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand( intent, flags, startId );
  }


  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }


  /**
   * These checks read the stored status rather than the field, so they work from any component
   * with a ContextWrapper and reflect the last status written.
   */
  static boolean isExpanding( final ContextWrapper context )
  {
    return ( readStatus( context ) == PlaylistStatus.EXPANDING );
  }


  static boolean isLoadingOrExpanding( final ContextWrapper context )
  {
    final PlaylistStatus status = readStatus( context );
    return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
  }


  static boolean isSavingOrExpanding( final ContextWrapper context )
  {
    final PlaylistStatus status = readStatus( context );
    return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
  }
}
