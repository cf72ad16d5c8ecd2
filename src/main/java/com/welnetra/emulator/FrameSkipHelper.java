package com.welnetra.emulator;

import nem.base.EmuEngine;

/**
 * Paces emulation and chooses which frames to draw. A frameSkip of -1 means automatic skipping.
 */
public class FrameSkipHelper {

    private static final int MAX_FRAME_SKIP = 3;

    private EmuAudio mAudio = null;
    private int mFrameSkip = 0;
    private int mCurrentFrameSkip = 0;
    private int mFrameCount = 0;
    private long mFrameStartTime = 0;
    private long mEmulationTime = 0;
    private int mMillsPerFrame = 0;
    private boolean mFastForward = false;
    private boolean mFastForwardSkip = false;

    public void init(int frameSkip, EmuAudio audio) {
        mFrameSkip = frameSkip;
        mAudio = audio;
        mFrameCount = 0;
        mCurrentFrameSkip = 0;
        mEmulationTime = 0;
        mMillsPerFrame = getMillsPerFrame();

        if (mFrameSkip != -1) {
            mCurrentFrameSkip = mFrameSkip;
        }
    }

    public void setFastForward(boolean f) {
        mFastForward = f;
    }

    public boolean getFastForward() {
        return mFastForward;
    }

    /**
     * In fast forward every other frame is marked skipped: it is neither drawn nor given audio,
     * and it is excluded from timing.
     */
    public void notifyStartFrame() {
        if (mFastForward) {
            if (mFastForwardSkip == false) {
                mFrameStartTime = getTime();
            }
            mFastForwardSkip = !mFastForwardSkip;
        } else {
            mFastForwardSkip = false;
            mFrameStartTime = getTime();
        }
    }

    public boolean shouldDrawFrame() {
        return mFrameCount == 0 && mFastForwardSkip == false;
    }

    public boolean shouldWriteAudio() {
        return mFastForwardSkip == false;
    }

    public void notifyEndFrame() {
        if (mFastForwardSkip == true) {
            return;
        }

        int frameTime = (int)(getTime() - mFrameStartTime);
        // Cycles 0..mCurrentFrameSkip, and only count 0 is drawn. With a skip of 2, one frame in
        // three is drawn.
        mFrameCount = (mFrameCount + 1) % (mCurrentFrameSkip + 1);

        if (mFrameSkip == -1) {
            if (mAudio.isEnabled()) {
                // Time blocked in the audio write is pacing, not load. With audio on, that
                // blocking write also replaces the sleep.
                mEmulationTime += (frameTime - mAudio.getWaitTime());
            } else {
                mEmulationTime += frameTime;
            }

            if (mFrameCount == 0) {
                // The skip level moves up by one when the cycle's average time exceeds the budget
                // (at most MAX_FRAME_SKIP) and down by one when it is under budget (at least 0).
                long averageTime = mEmulationTime / (mCurrentFrameSkip + 1);

                if (averageTime > mMillsPerFrame) {
                    mCurrentFrameSkip = min(mCurrentFrameSkip + 1, MAX_FRAME_SKIP);
                } else if (averageTime < mMillsPerFrame) {
                    mCurrentFrameSkip = max(mCurrentFrameSkip - 1, 0);
                }

                if (mAudio.isEnabled() == false) {
                    long waitTime = ((mCurrentFrameSkip + 1) * mMillsPerFrame);

                    if (waitTime > mEmulationTime) {
                        sleep(waitTime - mEmulationTime);
                    }
                }

                mEmulationTime = 0;
            }
        } else {
            if (mAudio.isEnabled() == false) {
                int delaying = mMillsPerFrame - frameTime;
                if (delaying > 0) {
                    sleep(delaying);
                }
            }
        }
    }

    public void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {}
    }

    public void uninit() {
    }

    public int getMillsPerFrame() {
        // Truncates, so 60 fps gives 16 ms.
        return (int) (1000.0f / EmuEngine.getFrameRate());        
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the smaller value, which is used here to cap the skip level.
     */
    public int min(int v1, int v2) {
        return (v1 > v2) ? v2 : v1;
    }

    /**
     * Returns the larger value, which is used here to stop the skip level going below zero.
     */
    public int max(int v1, int v2) {
        return (v1 < v2) ? v2 : v1;
    }
}
