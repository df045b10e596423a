package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos2d-x engine's activity; the engine (GL surface, renderer, native game) is
 * not in this repo. It sets up Cocos2dxHelper and runs runOnGLThread tasks on the main looper, in
 * order, where the engine would queue them to its GL thread.
 */
public class Cocos2dxActivity extends Activity {

    private final Handler glThread = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
