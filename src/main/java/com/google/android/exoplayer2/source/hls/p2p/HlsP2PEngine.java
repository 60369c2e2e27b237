/*
 * Declares the callbacks an HLS P2P engine gets from playback (media source creation, playlist
 * refresh and selection, chunk events, playback position, release) and one method whose result is
 * used, the DataSource a segment is loaded from. NONE is a shared instance that ignores every
 * callback and loads each segment from upstream.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

public interface HlsP2PEngine {

   HlsP2PEngine NONE = new NoOpHlsP2PEngine();

   void onMediaSourceCreated(MediaItem mediaItem);

   void onPrimaryPlaylistRefreshed(HlsMediaPlaylist primaryPlaylist, long primaryPlaylistLoadDurationMs);

   void onPlaylistUrlSelected(Uri playlistUrl);

   void onChunkSelected(HlsSegment hlsSegment);

   void onChunkLoadStarted(HlsSegment chunkSegment);

   void onChunkLoadCanceled(HlsSegment chunkSegment);

   void onChunkLoadCompleted(HlsSegment chunkSegment, long loadDurationMs);

   /**
    * Returning upstreamDataSource unchanged leaves the segment load as it would be without P2P.
    */
   DataSource createDataSourceForSegment(HlsSegment chunkSegment, DataSource upstreamDataSource, DataSpec dataSpec);

   void onPlaybackUpdated(long timeMs, float speed);

   void release();

   void setStatCallback(StatCallback statCallback);

   /**
    * Receives stat reports as plain strings.
    */
   interface StatCallback {
      void onStat(String stat);
   }

   final class NoOpHlsP2PEngine implements HlsP2PEngine {

      @Override
      public void onMediaSourceCreated(MediaItem mediaItem) {

      }

      @Override
      public void onPrimaryPlaylistRefreshed(HlsMediaPlaylist primaryPlaylist, long primaryPlaylistLoadDurationMs) {

      }

      @Override
      public void onPlaylistUrlSelected(Uri playlistUrl) {

      }

      @Override
      public void onChunkSelected(HlsSegment hlsSegment) {

      }

      @Override
      public void onChunkLoadStarted(HlsSegment chunkSegment) {

      }

      @Override
      public void onChunkLoadCanceled(HlsSegment chunkSegment) {

      }

      @Override
      public void onChunkLoadCompleted(HlsSegment chunkSegment, long loadDurationMs) {

      }

      @Override
      public DataSource createDataSourceForSegment(HlsSegment chunkSegment, DataSource upstreamDataSource, DataSpec dataSpec) {
         return upstreamDataSource;
      }

      @Override
      public void onPlaybackUpdated(long timeMs, float speed) {

      }

      @Override
      public void release() {

      }

      @Override
      public void setStatCallback(StatCallback statCallback) {

      }
   }
}
