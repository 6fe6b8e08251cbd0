/*
 * Holds a playlist's metadata and tracks, plus two workers that build one. PlaylistFile reads and
 * writes the JSON form in an app-private file and records its progress in a volatile state.
 * PlaylistExpander copies a track list and appends tracks from parallel string arrays. Another
 * thread can set either worker to CANCELLED; the loops test for it on each pass, and a cancelled
 * worker does not move to DONE.
 */
package com.fenvarix.hisn;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistFile keeps it in one of the app's private files
 * as JSON; PlaylistExpander adds tracks from string-array resources.
 */
public class Playlist
{
  /**
   * AudioService.updatePlaylist compares this id to decide whether a newer playlist replaces the
   * held one.
   */
  final String id;
  final String title;
  final String description;
  final String author;
  final String image;
  /**
   * The list given to the constructor is kept as is, so changes to it show here.
   */
  final List<Track> tracks;


  Playlist( final String id, final String title, final String description, final String author,
            final String image, final List<Track> tracks )
  {
    this.id = id;
    this.title = title;
    this.description = description;
    this.author = author;
    this.image = image;
    this.tracks = tracks;
  }


  /**
   * Takes the fields of playlistFile.playlist and does not use context; that playlist must be set,
   * either by a finished load or by the one-argument constructor, or this throws
   * NullPointerException.
   */
  Playlist( final PlaylistFile playlistFile, final Context context )
  {
    this( playlistFile.playlist.id, playlistFile.playlist.title, playlistFile.playlist.description,
          playlistFile.playlist.author, playlistFile.playlist.image, playlistFile.playlist.tracks );
  }


  static class Track
  {
    final String file;
    final String title;
    final String description;
    final String type;


    Track( final String file, final String title, final String description, final String type )
    {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }


  /**
   * A playlist's file: {"timestamp", "id", "title", "description", "author", "image", "tracks":
   * [{"file", "title", "description", "type"}, ...]}. state may be set to CANCELLED from another
   * thread; a load that sees it stops.
   */
  static class PlaylistFile
  {
    enum FileState { STARTED, IN_PROGRESS, DONE, CANCELLED, FAILED }

    /**
     * Volatile, so a CANCELLED set on another thread is seen by the loops in load.
     */
    volatile FileState state = FileState.STARTED;
    /**
     * Read from the file by load; set to the current time by save.
     */
    long timestamp;
    Playlist playlist;


    PlaylistFile()
    {
    }


    PlaylistFile( final Playlist playlist )
    {
      this.playlist = playlist;
    }


    boolean isCancelled()
    {
      return ( state == FileState.CANCELLED );
    }


    // throws FileNotFoundException when the app has no file of that name
    void load( final Context context, final String filename ) throws IOException
    {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try ( InputStream in = context.openFileInput( filename ) )
      {
        final byte[] buffer = new byte[8192];
        int count;
        // Cancellation is checked before each 8 KiB read.
        while ( !isCancelled() && ( ( count = in.read( buffer ) ) >= 0 ) )
        {
          bytes.write( buffer, 0, count );
        }
      }
      // A cancel during reading returns before parsing, with playlist and timestamp left
      // unchanged.
      if ( isCancelled() )
      {
        return;
      }
      state = FileState.IN_PROGRESS;

      try
      {
        final JSONObject json = new JSONObject( bytes.toString( "UTF-8" ) );
        // "tracks" and "timestamp" are required, and a missing one ends as FAILED; the other
        // fields default to "".
        final JSONArray jsonTracks = json.getJSONArray( "tracks" );
        final List<Track> tracks = new ArrayList<Track>();
        // A cancel here stops the loop early, yet the playlist below is still built from the
        // tracks read so far, and state stays CANCELLED.
        for ( int i = 0; ( i < jsonTracks.length() ) && !isCancelled(); i++ )
        {
          final JSONObject track = jsonTracks.getJSONObject( i );
          tracks.add( new Track( track.optString( "file" ), track.optString( "title" ),
                                 track.optString( "description" ), track.optString( "type" ) ) );
        }
        timestamp = json.getLong( "timestamp" );
        playlist = new Playlist( json.optString( "id" ), json.optString( "title" ), json.optString( "description" ),
                                 json.optString( "author" ), json.optString( "image" ), tracks );
      }
      catch ( JSONException jsonex )
      {
        state = FileState.FAILED;
        throw new IOException( "unreadable playlist file " + filename, jsonex );
      }
      // Only a load that was not cancelled ends in DONE.
      if ( !isCancelled() )
      {
        state = FileState.DONE;
      }
    }


    // writes the playlist with the current time as its timestamp
    void save( final Context context, final String filename ) throws IOException
    {
      // Set before writing, so it holds the time of this save even if the write fails.
      timestamp = System.currentTimeMillis();
      state = FileState.IN_PROGRESS;
      // openFileOutput with MODE_PRIVATE replaces the file's contents; playlist must be set.
      try ( OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE ) )
      {
        final JSONArray jsonTracks = new JSONArray();
        for ( final Track track : playlist.tracks )
        {
          jsonTracks.put( new JSONObject().put( "file", track.file ).put( "title", track.title )
                          .put( "description", track.description ).put( "type", track.type ) );
        }
        final JSONObject json = new JSONObject().put( "timestamp", timestamp ).put( "id", playlist.id )
          .put( "title", playlist.title ).put( "description", playlist.description )
          .put( "author", playlist.author ).put( "image", playlist.image ).put( "tracks", jsonTracks );
        out.write( json.toString().getBytes( "UTF-8" ) );
        state = FileState.DONE;
      }
      catch ( JSONException jsonex )
      {
        // FAILED marks JSON errors only.
        state = FileState.FAILED;
        throw new IOException( "playlist not writable as JSON", jsonex );
      }
    }
  }


  /**
   * Appends a track to a copy of the given list for each entry of a files array, with the title,
   * description and type at the same index of the other arrays, until it is cancelled.
   */
  static class PlaylistExpander
  {
    enum ExpanderState { STARTED, IN_PROGRESS, DONE, CANCELLED }

    volatile ExpanderState state = ExpanderState.STARTED;
    /**
     * Metadata fields are not set by expand; the caller assigns them before getPlaylist, and any
     * left unset stay null.
     */
    String title;
    String description;
    String author;
    String image;
    private final String id;
    private final List<Track> tracks;


    PlaylistExpander( final String id, final List<Track> tracks )
    {
      this.id = id;
      // Copied, so expanding never changes the caller's list.
      this.tracks = new ArrayList<Track>( tracks );
    }


    /**
     * Each call appends, so repeated calls add up, and it returns this for chaining. For example,
     * 3 files and 2 titles give a third track whose title is "".
     */
    PlaylistExpander expand( final String[] files, final String[] titles, final String[] descriptions,
                             final String[] types )
    {
      // A cancel that came first is not overwritten by IN_PROGRESS.
      if ( !isCancelled() )
      {
        state = ExpanderState.IN_PROGRESS;
      }
      // A cancel midway keeps the tracks added so far.
      for ( int i = 0; ( i < files.length ) && !isCancelled(); i++ )
      {
        tracks.add( new Track( files[i], entry( titles, i ), entry( descriptions, i ), entry( types, i ) ) );
      }
      if ( !isCancelled() )
      {
        state = ExpanderState.DONE;
      }
      return this;
    }


    // a shorter array gives an empty entry
    private static String entry( final String[] array, final int index )
    {
      return ( ( index < array.length ) ? array[index] : "" );
    }


    /**
     * The Playlist shares this expander's list, so a later expand also adds to a Playlist already
     * returned.
     */
    Playlist getPlaylist()
    {
      return new Playlist( id, title, description, author, image, tracks );
    }


    /**
     * expand checks for this state before each track and before each state change.
     */
    void cancel()
    {
      state = ExpanderState.CANCELLED;
    }


    boolean isCancelled()
    {
      return ( state == ExpanderState.CANCELLED );
    }
  }
}
