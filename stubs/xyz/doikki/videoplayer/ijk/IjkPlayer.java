/*
 * Stand-in for DKPlayer's IjkPlayer (player-ijk, over bilibili's native ijkplayer; neither is served here): it
 * plays through the project's ExoMediaPlayer, on ExoPlayer, without the P2P engine.
 */
package xyz.doikki.videoplayer.ijk;

import android.content.Context;

import xyz.doikki.videoplayer.exo.ExoMediaPlayer;

public class IjkPlayer extends ExoMediaPlayer {
    public IjkPlayer(Context context) {
        super(context);
    }
}
