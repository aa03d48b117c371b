/*
 * Plays a list of tracks one after another in an endless loop through a single MediaPlayer.
 * setTracks must be called before play, because the completion listener, play, resume and
 * playCurrentTrack all read the tracks array. When a track finishes, the listener moves to the
 * next index and wraps to 0 after the last. resume can apply a pending seek given as a position
 * across the whole list. It maps that position onto one track and an offset inside it.
 */
package com.raltania.videocallrecorder.common;

import android.media.MediaPlayer;
import android.util.Log;

import model.MusicTrack;

import java.io.IOException;

public class MusicPlayer {
    private MediaPlayer mediaPlayer;
    private MusicTrack[] tracks;
    private int currentIndex = 0;
    private boolean active = false;
    private int totalDuration = 0;
    private int pendingSeek = -1;

    public MusicPlayer() {
        super();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                currentIndex++;
                // Wraps back to the first track, so playback never ends by itself.
                if (currentIndex >= tracks.length) {
                    currentIndex = 0;
                }
                playCurrentTrack();
            }
        });
    }

    public void setPendingSeek(int pendingSeek) {
        this.pendingSeek = pendingSeek;
    }

    public void setTracks(MusicTrack[] value) {
        tracks = value;
        // A null or empty array leaves the earlier totalDuration unchanged.
        if (tracks != null && tracks.length > 0) {
            totalDuration = 0;
            for (MusicTrack t : tracks) {
                totalDuration += t.duration;
            }
        }
    }

    public boolean hasTracks() {
        return tracks != null && tracks.length > 0;
    }

    /**
     * Always starts again from the first track, also while a track is still playing.
     */
    public void play() {
        if (hasTracks()) {
            currentIndex = 0;
            // The player must be reset to the idle state before playCurrentTrack can set a new
            // data source.
            mediaPlayer.reset();
            playCurrentTrack();
            active = true;
        } else {
            Log.e("Error", "MusicPlayer.musicList has not inited!");
        }
    }

    public void stop() {
        mediaPlayer.reset();
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void pause() {
        // Guarded because pausing a player that is not playing is an invalid-state call for
        // MediaPlayer.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        // Only acts after play and before stop; otherwise a pending seek stays stored.
        if (active) {
            if (pendingSeek != -1) {
                // Positions past the end wrap around the whole list. With durations 3000 and 5000,
                // 9500 becomes 1500 (track 0, offset 1500), and 4000 lands in track 1 at offset
                // 1000.
                pendingSeek %= this.totalDuration;
                int p = 0;
                int i = 0;
                while (i < tracks.length) {
                    MusicTrack t = tracks[i];
                    if (pendingSeek >= p && pendingSeek < p + t.duration) {
                        // A new source is loaded only when the target is another track; within the
                        // current track only seekTo is needed.
                        if (i != currentIndex) {
                            mediaPlayer.reset();
                            this.currentIndex = i;
                            try {
                                mediaPlayer.setDataSource(t.path);
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                Log.e("Error", Log.getStackTraceString(e));
                                // Returns without starting playback and without clearing
                                // pendingSeek.
                                return;
                            }
                        }
                        int seek = pendingSeek - p;
                        mediaPlayer.seekTo(seek);
                        // After this the later iterations cannot match again, because -1 lies
                        // below every cumulative start.
                        pendingSeek = -1;
                    }
                    p += t.duration;
                    i++;
                }
                pendingSeek = -1;
            }
            mediaPlayer.start();
        }
    }

    public void playCurrentTrack() {
        try {
            // Expects the player to be in the idle state, which the callers ensure by resetting it
            // first. A load failure is logged and leaves the player silent.
            mediaPlayer.setDataSource(tracks[currentIndex].path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("Error", Log.getStackTraceString(e));
            return;
        }
        mediaPlayer.start();
    }

    public void release() {
        // The player cannot be used after this, so no other method may be called afterwards.
        mediaPlayer.release();
    }
}
