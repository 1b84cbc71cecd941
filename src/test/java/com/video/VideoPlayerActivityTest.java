/*
 * Tests VideoPlayerActivity under Robolectric, with ShadowMediaPlayer serving registered clips and
 * the test calling surfaceCreated itself. isDone, shouldPause and HeloActivity.afd are static and
 * outlive a test, so @Before resets them. The create listener captures each MediaPlayer the
 * activity makes, so tests can read its tracks and send it callbacks. The tests cover playing to
 * the end, playing from a descriptor, choosing and copying subtitles, pause and resume, skipping
 * by touch, controller calls before and after preparation, surface sizing, and losing the surface.
 */
package com.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import com.disney.starwarsrebels_goo.R;
import com.glitchsoft.native_activity.HeloActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * The file name matches the subtitle raw resources named gameintro followed by a language
     * suffix.
     */
    private static final String INTRO = "/sdcard/GameIntro.mp4";
    private MediaPlayer player;
    private VideoPlayerActivity activity;

    @Before
    public void reset() {
        VideoPlayerActivity.isDone = false;
        VideoPlayerActivity.shouldPause = false;
        HeloActivity.afd = null;
        // Each new MediaPlayer replaces the captured one, so after a second start() the field
        // holds the newest player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    // Android starts the player with its extras; the surface then comes up, as the SurfaceView would tell it.
    private ActivityController<VideoPlayerActivity> start(String path, String lang) {
        // 5000 ms long with no preparation delay: the clip is prepared on the next idle of the
        // main looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent().putExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST, path);
        if (lang != null)
            intent.putExtra(VideoPlayerActivity.VIDEO_SUB_LANG, lang);
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        activity = controller.get();
        activity.surfaceCreated(surface().getHolder());
        return controller;
    }

    private ViewGroup root() {
        // The first child of the content view is the activity's own layout, with the SurfaceView
        // at index 0 and the subtitle TextView at index 1.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SurfaceView surface() {
        return (SurfaceView) root().getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean hasSubtitleTrack() {
        // A subtitle file that was added shows up as a timed-text track on the player.
        return Arrays.stream(player.getTrackInfo()).anyMatch(
                t -> t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    @Test
    public void playsFullScreenToTheEndAndFinishes() {
        start("/sdcard/Credits.mp4", "fr");
        assertTrue(root().getChildAt(1) instanceof TextView);
        idle();
        assertTrue(activity.isPlaying());
        // Six seconds pass the 5000 ms clip's end, so its completion finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(activity.isFinishing());
        assertTrue(VideoPlayerActivity.isDone);
        assertFalse(activity.isPlaying());
    }

    @Test
    public void playsTheDescriptorFromHeloActivity() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), new byte[200]);
        // Offset 10 and length 100 inside a 200-byte file; the DataSource below uses the same
        // descriptor, offset and length, so it matches what the activity passes to the player.
        HeloActivity.afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY), 10, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HeloActivity.afd.getFileDescriptor(), 10, 100),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // the path itself is not served: only the descriptor can play
        Intent intent = new Intent().putExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST, "/sdcard/Unserved.mp4");
        activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        activity.surfaceCreated(surface().getHolder());
        idle();
        assertTrue(activity.isPlaying());
    }

    @Test
    public void subtitleFileIsPickedByVideoNameAndLanguage() throws Exception {
        start(INTRO, "fr");
        // GameIntro.mp4 with language fr maps to the file gameintro_fr: the lowercased name
        // without its extension, then an underscore and the language.
        File copied = activity.getFileStreamPath("gameintro_fr");
        try (InputStream raw = activity.getResources().openRawResource(R.raw.gameintro_fr)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copied.toPath()));
        }
        assertTrue(hasSubtitleTrack());

        // the cue's text is shown; a cue without text leaves it
        TextView subtitles = (TextView) root().getChildAt(1);
        activity.onTimedText(player, new TimedText("Hello there", null));
        // A cue with null text leaves the last text on screen.
        activity.onTimedText(player, new TimedText(null, null));
        assertEquals("Hello there", subtitles.getText().toString());

        start(INTRO, "pt");
        // Language pt maps to the suffix bp.
        assertTrue(activity.getFileStreamPath("gameintro_bp").exists());
        assertTrue(hasSubtitleTrack());

        // Outro1 with en, and Outro2 with no language, both end without a timed-text track.
        start("/sdcard/Outro1.mp4", "en");
        assertFalse(hasSubtitleTrack());
        start("/sdcard/Outro2.mp4", null);
        assertFalse(hasSubtitleTrack());
    }

    @Test
    public void subtitleFileIsCopiedOnlyOnce() throws Exception {
        start(INTRO, "de");
        File copied = activity.getFileStreamPath("gameintro_de");
        // The copy is overwritten so the next check can tell whether it is copied again.
        try (FileOutputStream out = new FileOutputStream(copied)) {
            out.write("kept".getBytes());
        }
        start(INTRO, "de");
        // The second start finds the file already there and does not copy it, so the written
        // content stays.
        assertEquals("kept", new String(Files.readAllBytes(copied.toPath())));
    }

    @Test
    public void pauseBeforePlayingIsKeptUntilResume() {
        ActivityController<VideoPlayerActivity> controller = start(INTRO, null);
        // Paused before preparation: once prepared after idle, the clip does not start, and
        // shouldPause stays false.
        controller.pause();
        idle();
        assertFalse(activity.isPlaying());
        assertFalse(VideoPlayerActivity.shouldPause);

        controller.resume();
        // Resuming starts the clip that the earlier pause held back.
        assertTrue(activity.isPlaying());

        controller.pause();
        assertFalse(activity.isPlaying());
        // The field is read by reflection to see that pausing during playback shows the media
        // controller.
        MediaController mediaController = ReflectionHelpers.getField(activity, "mediaController");
        assertTrue(mediaController.isShowing());

        VideoPlayerActivity.shouldPause = true;
        // Even with shouldPause set from outside, resume plays and clears the flag.
        controller.resume();
        assertTrue(activity.isPlaying());
        assertFalse(VideoPlayerActivity.shouldPause);
    }

    @Test
    public void touchSkipsOnlyWhilePlaying() {
        start(INTRO, null);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Before preparation, a touch is not taken and does not skip.
        assertFalse(activity.onTouchEvent(touch));
        assertFalse(activity.isFinishing());

        idle();
        activity.onTouchEvent(touch);
        assertTrue(activity.isFinishing());
        assertTrue(VideoPlayerActivity.isDone);
    }

    @Test
    public void controllerCallsFollowPreparation() {
        start(INTRO, null);
        // Before preparation, the duration is -1, the position is 0 and every can-method is false.
        assertEquals(-1, activity.getDuration());
        assertEquals(0, activity.getCurrentPosition());
        assertFalse(activity.canPause());
        assertFalse(activity.canSeekBackward());
        assertFalse(activity.canSeekForward());
        activity.seekTo(2000);

        idle();
        assertEquals(5000, activity.getDuration());
        assertTrue(activity.canPause());
        assertTrue(activity.canSeekBackward());
        assertTrue(activity.canSeekForward());
        activity.pause();
        int paused = activity.getCurrentPosition();
        activity.seekTo(5000);
        activity.seekTo(0);
        idle();
        assertEquals(paused, activity.getCurrentPosition());
        // After preparation, a seek to 2000 reaches 2000 once the looper idles.
        activity.seekTo(2000);
        idle();
        assertEquals(2000, activity.getCurrentPosition());

        activity.onBufferingUpdate(player, 40);
        // The percentage from onBufferingUpdate is what getBufferPercentage returns.
        assertEquals(40, activity.getBufferPercentage());
    }

    @Test
    public void surfaceTakesTheDisplaysRealSize() {
        start(INTRO, null);
        idle();
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        // Each of these callbacks sets the surface to the display's real size.
        Runnable[] changes = {
                () -> activity.onVideoSizeChanged(player, 640, 360),
                () -> activity.onConfigurationChanged(new Configuration()),
                () -> activity.onBufferingUpdate(player, 10)};
        for (Runnable change : changes) {
            // The surface is shrunk to 1 by 1 first, so each callback has to set the size again to
            // pass.
            surface().setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            change.run();
            assertEquals(real.x, surface().getLayoutParams().width);
            assertEquals(real.y, surface().getLayoutParams().height);
        }
    }

    @Test
    public void losingTheSurfaceEndsTheActivity() {
        start(INTRO, null);
        idle();
        activity.surfaceDestroyed(surface().getHolder());
        assertTrue(activity.isFinishing());
        assertTrue(VideoPlayerActivity.isDone);
        // A second surfaceDestroyed after finishing does not throw, and the clip stays stopped.
        activity.surfaceDestroyed(surface().getHolder());
        assertFalse(activity.isPlaying());
    }
}
