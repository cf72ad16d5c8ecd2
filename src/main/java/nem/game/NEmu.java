package nem.game;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valranex.download.DownloadMgr;
import com.welnetra.emulator.EmuAudio;
import com.welnetra.emulator.EmuView;
import com.welnetra.emulator.FrameSkipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import nem.base.EmuEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one game at a time: EmuView draws, EmuAudio plays and FrameSkipHelper paces the frames
 * that the engine emulates on a thread of its own. The front end's callbacks get "1" on success
 * and "0" on failure; getSaveFiles's gets a JSON list of the slots.
 */
public class NEmu {
    private static final int FRAME_SKIP_AUTO = -1;

    private static NEmu _inst;

    private String mGame = null;
    private EmuView mView = null;
    private EmuAudio mAudio = null;
    private FrameSkipHelper mFrameSkip = null;
    private Thread mThread = null;
    private boolean mRunning = false;
    private boolean mPaused = false;
    private volatile int mKeys = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EmuView.MSG_UPDATE_RECT && mView != null) {
                mView.updateRect();
            }
        }
    };

    public static NEmu instance() {
        if (_inst == null) _inst = new NEmu();
        return _inst;
    }

    /**
     * Closes the running game, then starts the ROM at path if the engine accepts it.
     */
    public void openGame(String path) {
        closeGame();
        if (!EmuEngine.loadRom(path)) {
            NActivity.Log("Not a ROM: " + path);
            return;
        }
        final String game = new File(path).getName().replaceFirst("\\.nes$", "");
        NActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                start(game);
            }
        });
    }

    private synchronized void start(String game) {
        NActivity act = NActivity.instance;
        mView = new EmuView(act, act.emuFrame, mHandler);
        mView.init(act, EmuView.FRAME_SCALE_AUTO);
        mAudio = new EmuAudio(act, false);
        mAudio.init(act);
        mFrameSkip = new FrameSkipHelper();
        mFrameSkip.init(FRAME_SKIP_AUTO, mAudio);

        mGame = game;
        mKeys = 0;
        mPaused = false;
        mRunning = true;
        mThread = new Thread(new Runnable() {
            public void run() {
                while (nextFrame()) {
                    if (mFrameSkip.shouldWriteAudio()) mAudio.write();
                    mFrameSkip.notifyEndFrame();
                }
            }
        }, "NEmu");
        mThread.start();
    }

    /**
     * Waits while paused, then emulates one frame and draws it if it is due. Returns false once
     * the game is closed. Audio and pacing, which may block, are left to the caller, outside the
     * lock.
     */
    private synchronized boolean nextFrame() {
        while (mPaused && mRunning) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (!mRunning) return false;

        mFrameSkip.notifyStartFrame();
        EmuEngine.emulateFrame(mView.getBitmap(), mAudio.getBuffer(), mKeys);
        if (mFrameSkip.shouldDrawFrame()) mView.drawFrame();
        return true;
    }

    /**
     * 1 pauses the emulation and the audio, 0 resumes them.
     */
    public synchronized void doPauseEmulator(int nIsPause) {
        if (mGame == null) return;
        mPaused = (nIsPause == 1);
        if (mPaused) {
            mAudio.pause();
        } else {
            mAudio.resume();
            notifyAll();
        }
    }

    /**
     * Stops the emulation thread, then releases audio and frame skip, and the view leaves the
     * emulator's frame.
     */
    public void closeGame() {
        final EmuView view;
        Thread thread;
        synchronized (this) {
            if (mGame == null) return;
            mGame = null;
            mRunning = false;
            notifyAll();
            thread = mThread;
            view = mView;
            mView = null;
        }
        try {
            thread.join();
        } catch (InterruptedException e) { }
        mAudio.uninit();
        mFrameSkip.uninit();
        NActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                view.uninit();
                NActivity.instance.emuFrame.removeView(view);
            }
        });
    }

    public synchronized void resetGame(String actionOnly, String callbackJS) {
        boolean open = (mGame != null);
        if (open) {
            EmuEngine.reset();
            mAudio.reset();
            mView.reset();
        }
        callBack(callbackJS, open);
    }

    /**
     * Writes the engine state to the slot's file and the current frame to its PNG.
     */
    public synchronized void saveGame(String slot, String callbackJS) {
        boolean ok = false;
        if (mGame != null) {
            try {
                DownloadMgr dm = DownloadMgr.instance();
                ok = EmuEngine.saveState(dm.getGameSlotPath(mGame, slot));
                if (ok) {
                    try (FileOutputStream out = new FileOutputStream(dm.getGameImageSlotPath(mGame, slot))) {
                        mView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            } catch (Exception e) {
                ok = false;
            }
        }
        callBack(callbackJS, ok);
    }

    /**
     * Fails for a slot that was never saved.
     */
    public synchronized void loadGame(String slot, String callbackJS) {
        boolean ok = false;
        if (mGame != null) {
            try {
                ok = EmuEngine.loadState(DownloadMgr.instance().getGameSlotPath(mGame, slot));
            } catch (IllegalArgumentException e) { }
        }
        callBack(callbackJS, ok);
    }

    public synchronized void deleteSlot(String slot, String callbackJS) {
        boolean ok = false;
        if (mGame != null) {
            try {
                DownloadMgr dm = DownloadMgr.instance();
                ok = new File(dm.getGameSlotPath(mGame, slot)).delete();
                new File(dm.getGameImageSlotPath(mGame, slot)).delete();
            } catch (IllegalArgumentException e) { }
        }
        callBack(callbackJS, ok);
    }

    /**
     * Calls back with the open game's slots, e.g. [{"slot":"1","image":"/sdcard/StorageNES/mario_1.png"}].
     */
    public synchronized void getSaveFiles(String actionOnly, String callbackJS) {
        JSONArray slots = new JSONArray();
        try {
            DownloadMgr dm = DownloadMgr.instance();
            String[] names = new File(dm.getFolderStorage()).list();
            if (mGame != null && names != null) {
                String prefix = mGame + "_";
                Arrays.sort(names);
                for (String name : names) {
                    if (name.startsWith(prefix) && name.endsWith(".bin")) {
                        String slot = name.substring(prefix.length(), name.length() - ".bin".length());
                        JSONObject o = new JSONObject();
                        o.put("slot", slot);
                        o.put("image", dm.getGameImageSlotPath(mGame, slot));
                        slots.put(o);
                    }
                }
            }
        } catch (Exception e) { }
        NActivity.instance.callJS(callbackJS, slots.toString());
    }

    public void enableSound(int nIsEnableSound) {
        if (mAudio != null) mAudio.setEnable(nIsEnableSound);
    }

    /**
     * The gamepad state the engine gets from the next frame on.
     */
    public void emulatorAction(int btnId) {
        mKeys = btnId;
    }

    public void resizeScreen() {
        NActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                if (mView != null) mView.updateRect();
            }
        });
    }

    private void callBack(String callbackJS, boolean ok) {
        NActivity.instance.callJS(callbackJS, ok ? "1" : "0");
    }
}
