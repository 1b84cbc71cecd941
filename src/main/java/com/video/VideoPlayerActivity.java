/*
 * Plays one video full screen in landscape, from the intent's FILE_PATH extra or from
 * HeloActivity.afd, and shows SubRip subtitles in a TextView drawn over the video. onCreate builds
 * the layout and waits for the surface. On its first call, surfaceCreated creates the MediaPlayer
 * and MediaController, starts asynchronous preparation and adds a subtitle track chosen from the
 * video path and the LANG extra. onPrepared sets isPlayerPrepared, and the MediaPlayerControl
 * methods return real values only after that. The static shouldPause carries a pause request made
 * before preparation into onPrepared. closeActivity releases the player, sets the static isDone
 * and finishes; it runs on completion, on surface loss, or on a touch during playback.
 */
package com.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.disney.starwarsrebels_goo.R;
import com.glitchsoft.native_activity.HeloActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoPlayerActivity extends Activity
        implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnTimedTextListener {

    /**
     * Intent extra key for the video path. The same path is also searched for "GameIntro",
     * "Outro1" and "Outro2" to pick a subtitle resource.
     */
    public static String VIDEO_SOURCE_HOST = "FILE_PATH";
    /**
     * Intent extra key for a language code, compared against fr, it, de, es, pt, tr, ru and ko.
     */
    public static String VIDEO_SUB_LANG = "LANG";
    final String LOG_TAG = "HELO_PRINT_DEBUG";
    /**
     * Static, so it outlives this instance; closeActivity sets it to true and nothing here resets
     * it.
     */
    public static boolean isDone = false;
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Set only in onPrepared; until then the control methods return defaults: duration -1,
     * position 0, not playing.
     */
    private boolean isPlayerPrepared;
    private Display currentDisplay;
    /**
     * Last percentage reported by onBufferingUpdate, handed to the controller through
     * getBufferPercentage.
     */
    private int bufferingPercent;
    /**
     * Replaced by each onCreate.
     */
    private TextView subtitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SCREEN_ORIENTATION_USER_LANDSCAPE exists only from API 18, so older devices get the
        // plain LANDSCAPE constant.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }

        bufferingPercent = 0;
        FrameLayout view_layout = new FrameLayout(this);
        ViewGroup.LayoutParams playerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view_layout.setLayoutParams(playerParams);
        vidSurface = new SurfaceView(this);
        // The surface is added before the TextView, so the subtitles are drawn on top of the
        // video.
        view_layout.addView(vidSurface);
        subtitleView = new TextView(this);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        view_layout.addView(subtitleView);
        setContentView(view_layout);
        vidHolder = vidSurface.getHolder();
        // Player creation waits for surfaceCreated, because the player's display is bound to this
        // holder there.
        vidHolder.addCallback(this);

        currentDisplay = getWindowManager().getDefaultDisplay();
        isPlayerPrepared = false;
    }

    /**
     * Static pause request: pauseVideo sets it when it cannot pause right away, onPrepared uses it
     * to skip the initial start, and start() clears it.
     */
    public static boolean shouldPause = false;

    public void pauseVideo() {
        if (this.mediaPlayer != null && isPlayerPrepared && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            // show(0) keeps the controller visible until it is hidden explicitly.
            mediaController.show(0);
        } else {
            shouldPause = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before preparation this only clears shouldPause, so a resume undoes a pause requested by
        // an earlier onPause.
        start();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of playback closes the activity rather than leaving a paused player on screen.
        closeActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UpdateVideoSize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The null check keeps one player across repeated surfaceCreated calls; the player is
            // null again only after closeActivity.
            if (this.mediaPlayer == null) {
                this.mediaController = new MediaController(this);
                this.mediaController.setMediaPlayer(VideoPlayerActivity.this);
                this.mediaController.setAnchorView(vidSurface);
                // The controller is disabled here and again in onPrepared, so it is shown without
                // accepting input.
                this.mediaController.setEnabled(false);
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // A non-null HeloActivity.afd takes precedence over the intent path; its start
                // offset and length limit the bytes the player reads.
                if (HeloActivity.afd == null) {
                    this.mediaPlayer.setDataSource(getIntent().getStringExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST));
                } else {
                    this.mediaPlayer.setDataSource(HeloActivity.afd.getFileDescriptor(),
                            HeloActivity.afd.getStartOffset(),
                            HeloActivity.afd.getLength());
                }
                this.mediaPlayer.setOnPreparedListener(VideoPlayerActivity.this);
                this.mediaPlayer.setOnCompletionListener(VideoPlayerActivity.this);
                this.mediaPlayer.setOnBufferingUpdateListener(VideoPlayerActivity.this);
                this.mediaPlayer.setOnVideoSizeChangedListener(VideoPlayerActivity.this);
                // prepareAsync returns at once and onPrepared runs later, so the steps below run
                // on a player that may not be prepared yet.
                this.mediaPlayer.prepareAsync();
            }
            mediaController.show(0);
            this.mediaPlayer.setDisplay(vidHolder);
            // -1 stands for no match and is still passed to getSubtitleFile.
            int subFile = -1;
            String lang = getIntent().getStringExtra(VideoPlayerActivity.VIDEO_SUB_LANG);
            // Each matching check overwrites subFile. For example, a path containing "GameIntro"
            // with lang "de" selects gameintro_de, and "pt" maps to the _bp resources.
            if (getIntent().getStringExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST).contains("GameIntro")) {
                if (lang.equals("fr"))
                    subFile = R.raw.gameintro_fr;
                if (lang.equals("it"))
                    subFile = R.raw.gameintro_it;
                if (lang.equals("de"))
                    subFile = R.raw.gameintro_de;
                if (lang.equals("es"))
                    subFile = R.raw.gameintro_es;
                if (lang.equals("pt"))
                    subFile = R.raw.gameintro_bp;
                if (lang.equals("tr"))
                    subFile = R.raw.gameintro_tr;
                if (lang.equals("ru"))
                    subFile = R.raw.gameintro_ru;
                if (lang.equals("ko"))
                    subFile = R.raw.gameintro_ko;
            }
            if (getIntent().getStringExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST).contains("Outro1")) {
                if (lang.equals("fr"))
                    subFile = R.raw.outro1_fr;
                if (lang.equals("it"))
                    subFile = R.raw.outro1_it;
                if (lang.equals("de"))
                    subFile = R.raw.outro1_de;
                if (lang.equals("es"))
                    subFile = R.raw.outro1_es;
                if (lang.equals("pt"))
                    subFile = R.raw.outro1_bp;
                if (lang.equals("tr"))
                    subFile = R.raw.outro1_tr;
                if (lang.equals("ru"))
                    subFile = R.raw.outro1_ru;
                if (lang.equals("ko"))
                    subFile = R.raw.outro1_ko;
            }
            if (getIntent().getStringExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST).contains("Outro2")) {
                if (lang.equals("fr"))
                    subFile = R.raw.outro2_fr;
                if (lang.equals("it"))
                    subFile = R.raw.outro2_it;
                if (lang.equals("de"))
                    subFile = R.raw.outro2_de;
                if (lang.equals("es"))
                    subFile = R.raw.outro2_es;
                if (lang.equals("pt"))
                    subFile = R.raw.outro2_bp;
                if (lang.equals("tr"))
                    subFile = R.raw.outro2_tr;
                if (lang.equals("ru"))
                    subFile = R.raw.outro2_ru;
                if (lang.equals("ko"))
                    subFile = R.raw.outro2_ko;
            }

            // The track list is read after the subtitle source is added, and only the first
            // timed-text track found is selected.
            this.mediaPlayer.addTimedTextSource(getSubtitleFile(subFile), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            int textTrackIndex = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mediaPlayer.getTrackInfo());
            if (textTrackIndex >= 0) {
                this.mediaPlayer.selectTrack(textTrackIndex);
            }
            // Each cue then reaches onTimedText, which copies its text into subtitleView.
            this.mediaPlayer.setOnTimedTextListener(this);

        } catch (Exception ex) {
        }
    }

    /**
     * Linear scan that returns the index of the first track of the given type, or -1 when none
     * matches or the array is empty.
     */
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return -1;
    }

    // Copies the raw subtitle resource into internal storage once and returns its path
    private String getSubtitleFile(int resId) {
        String fileName = "";
        try {
            fileName = getResources().getResourceEntryName(resId);
        } catch (Exception e) {
        }
        File subtitleFile = getFileStreamPath(fileName);
        // A file already in internal storage is reused and never refreshed, so a changed raw
        // resource with the same entry name is not copied again.
        if (subtitleFile == null || !subtitleFile.exists()) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = getResources().openRawResource(resId);
                // false opens the file for overwrite, not append.
                fileOutputStream = new FileOutputStream(subtitleFile, false);
                copyFile(inputStream, fileOutputStream);
                // The finally block still closes both streams before this path is returned.
                return subtitleFile.getAbsolutePath();
            } catch (Exception e) {
                // Any failure while opening or copying yields an empty path in place of a file
                // path.
                return "";
            } finally {
                closeStreams(inputStream, fileOutputStream);
            }
        }
        return subtitleFile.getAbsolutePath();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte resource is written as 1024,
     * 1024 and 452 bytes. The caller closes both streams.
     */
    private void copyFile(InputStream inputStream, OutputStream out) throws IOException {
        byte buffer[] = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Null entries are skipped and close failures ignored, so one failing stream does not stop the
     * rest from being closed.
     */
    private void closeStreams(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable stream : closeables) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface ends the session: the player is released and the activity finishes
        // instead of waiting for a new surface.
        closeActivity();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The surface is sized before playback begins.
        UpdateVideoSize();
        this.mediaController.hide();
        // A pending pause is consumed here: the player stays unstarted once and the flag is
        // cleared.
        if (!shouldPause)
            this.mediaPlayer.start();
        else
            shouldPause = false;
        this.isPlayerPrepared = true;
        this.mediaController.setEnabled(false);
    }

    @Override
    public void start() {
        // Before preparation the player is not touched, because calling start on an unprepared
        // MediaPlayer is an illegal state.
        if (this.isPlayerPrepared) {
            this.mediaPlayer.start();
            this.mediaController.hide();
        }
        if (shouldPause)
            shouldPause = false;
    }

    @Override
    public void pause() {
        if (this.isPlayerPrepared) {
            try {
                this.mediaPlayer.pause();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public int getDuration() {
        return this.isPlayerPrepared ? this.mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return this.isPlayerPrepared ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        // Only positions strictly between 0 and the duration are applied. With a 60000 ms video,
        // seekTo(0) and seekTo(60000) are ignored and seekTo(59999) seeks.
        if (this.isPlayerPrepared && pos > 0 && pos < this.mediaPlayer.getDuration()) {
            this.mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        // False when the player has been released or is not yet prepared; only then is the
        // player's own state asked.
        return mediaPlayer != null ? this.isPlayerPrepared ? this.mediaPlayer.isPlaying() : false : false;
    }

    @Override
    public int getBufferPercentage() {
        return this.bufferingPercent;
    }

    @Override
    public boolean canPause() {
        return this.isPlayerPrepared;
    }

    @Override
    public boolean canSeekBackward() {
        return this.isPlayerPrepared;
    }

    @Override
    public boolean canSeekForward() {
        return this.isPlayerPrepared;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch during playback blocks the calling thread for one second and then closes the
        // activity; touches at other times do nothing. The event is never reported as consumed.
        if (isPlaying()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            closeActivity();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.bufferingPercent = percent;
        // Every buffering update also re-applies the surface size.
        UpdateVideoSize();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        UpdateVideoSize();
    }

    /**
     * Starts from getMetrics, then on API 14–16 replaces the values with the reflective
     * getRawWidth/getRawHeight and on API 17+ with getRealSize. A failed reflective call keeps the
     * earlier values. The surface is set to the full screen size, so the video's aspect ratio is
     * not applied.
     */
    void UpdateVideoSize() {
        if (mediaPlayer != null) {
            WindowManager w = getWindowManager();
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;

            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
            {
                try
                {
                    widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                    heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
                }
                catch (Exception ignored)
                {
                }
            }

            if (Build.VERSION.SDK_INT >= 17)
            {
                try
                {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                    widthPixels = realSize.x;
                    heightPixels = realSize.y;
                }
                catch (Exception ignored)
                {
                }
            }

            vidSurface.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));

        }
    }

    /**
     * Repeated calls release the player only once, but isDone and finish() run on every call.
     */
    void closeActivity() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        isDone = true;
        finish();
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A null cue or null text leaves the previous subtitle on screen.
        if (text != null) {
            if(text.getText() != null){
                subtitleView.setText(text.getText());
            }
        }
    }
}
