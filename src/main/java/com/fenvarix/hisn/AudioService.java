package com.fenvarix.hisn;

/**
 * Stand-in for the app's player service, which is not part of this code: only the two static calls
 * that the playlist worker makes. It holds the playlist that is to play.
 */
public class AudioService
{
  /**
   * PlaylistManager writes this from its worker thread.
   */
  static Playlist playlist;


  /**
   * This replaces any held playlist, also with null.
   */
  static void setPlaylist( final Playlist playlist )
  {
    AudioService.playlist = playlist;
  }


  // replaces the held playlist with a newer state of the same one (same id)
  static void updatePlaylist( final Playlist playlist )
  {
    // If no playlist is held, or the ids differ, the update is dropped.
    if ( ( AudioService.playlist != null ) && ( playlist != null ) &&
         AudioService.playlist.id.equals( playlist.id ) )
    {
      AudioService.playlist = playlist;
    }
  }
}
