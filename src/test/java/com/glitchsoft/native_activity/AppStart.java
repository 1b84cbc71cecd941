/*
 * Drives the app at startup the way the native game would, with Robolectric standing in for
 * Android, and prints the results instead of asserting them. It first registers SKUs from the skus
 * property on HeloActivity's purchase manager, asks for product info and starts a purchase that it
 * answers as cancelled through HeloActivity. It then starts VideoPlayerActivity on a path that
 * ShadowMediaPlayer serves and brings its surface up by hand. Finally it lets the clock run past
 * the clip's end and reports the subtitle files, whether the clip played, and isDone.
 */
package com.glitchsoft.native_activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.taldalor.MTManager;
import com.video.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The README's start command: Robolectric plays Android's part and this class the native game's.
 * Its name keeps it out of the plain test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        HeloActivity activity = Robolectric.setupActivity(HeloActivity.class);

        // the game's calls on the purchase manager
        String[] skus = System.getProperty("skus", "coins.small,coins.large").split(",");
        MTManager mgr = activity.getMTManager();
        // The array is sized to the SKU list before registering, and each SKU then takes slot i,
        // so the two default SKUs fill slots 0 and 1.
        mgr.products = new MTManager.Product[skus.length];
        for (int i = 0; i < skus.length; i++)
            mgr.addProductSKUAtIndex(skus[i], i);
        mgr.requestProductInfo(skus);
        // Only the first SKU is bought; nothing is owned yet, so IabHelper opens a purchase screen
        // for result instead of answering at once.
        mgr.purchaseProduct(skus[0], 1);
        // no store app here: its purchase screen answers "cancelled"
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult reaches HeloActivity.onActivityResult, which hands the answer to the
        // manager; a cancel leaves the product unpurchased.
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_CANCELED, null);
        for (MTManager.Product p : mgr.products)
            System.out.println("product " + p.sku + " description=\"" + p.description + "\" price=" + p.price
                    + " purchased=" + p.purchased);
        System.out.println("purchaseStatus=" + mgr.purchaseStatus + " productInfoRetrievalState="
                + mgr.productInfoRetrievalState + " provisionProductStatus=" + mgr.provisionProductStatus
                + " productRestoreStatus=" + mgr.productRestoreStatus);

        // Android starts the cut-scene player; ShadowMediaPlayer serves the path
        String video = System.getProperty("video", "/sdcard/GameIntro.mp4");
        String lang = System.getProperty("lang");
        // MediaInfo(3000, 0) gives the path a 3000 ms clip with no preparation delay, so the clip
        // is prepared as soon as the main looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent(activity, VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.VIDEO_SOURCE_HOST, video);
        if (lang != null)
            intent.putExtra(VideoPlayerActivity.VIDEO_SUB_LANG, lang);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric does not bring up the SurfaceView's surface, so the callback is called here
        // on the first child of the player's layout.
        player.surfaceCreated(((SurfaceView) root.getChildAt(0)).getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        boolean played = player.isPlaying();
        // Four seconds of clock pass the 3000 ms clip's end, so its completion has run before
        // isDone is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A matched subtitle file is copied into the files directory, so an empty list means no
        // subtitle matched this video and lang.
        String[] subtitles = player.getFilesDir().list();
        System.out.println("video " + video + " subtitle="
                + (subtitles.length == 0 ? "none" : Arrays.toString(subtitles))
                + " played=" + played + " isDone=" + VideoPlayerActivity.isDone);
    }
}
