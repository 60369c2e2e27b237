/*
 * Stand-in for DKPlayer's IjkPlayer (player-ijk, over bilibili's native ijkplayer; neither is served here): it
 * plays through DKPlayer's AndroidMediaPlayer, Android's own MediaPlayer.
 */
package xyz.doikki.videoplayer.ijk;

import android.content.Context;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;

public class IjkPlayer extends AndroidMediaPlayer {
    public IjkPlayer(Context context) {
        super(context);
    }
}
