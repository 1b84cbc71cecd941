package com.glitchsoft.native_activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;

import com.taldalor.GooglePlayMTManager;
import com.taldalor.MTManager;

/**
 * The app's start activity: it owns the purchase manager and hands it the store's answers.
 */
public class HeloActivity extends Activity {

    /**
     * Set by the game: when not null, VideoPlayerActivity plays this descriptor instead of its path.
     */
    public static AssetFileDescriptor afd = null;

    private MTManager mtManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mtManager = new GooglePlayMTManager(this);
        mtManager.initIabConnection();
    }

    public MTManager getMTManager() {
        return mtManager;
    }

    public void connectToURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mtManager.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mtManager.onDestroy();
        super.onDestroy();
    }
}
