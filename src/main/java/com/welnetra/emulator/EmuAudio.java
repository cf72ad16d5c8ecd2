package com.welnetra.emulator;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import nem.base.EmuEngine;

/**
 * Plays the engine's 16-bit PCM at 44100 Hz through a streaming AudioTrack. init, uninit, write,
 * reset, pause and resume share the instance lock, so a write never runs while the track is being
 * replaced.
 */
public class EmuAudio {

    public static final String PREF_AUDIO_ENABLE = "pref_audio_enable";
    public static final String PREF_AUDIO_VOLUME = "pref_audio_volume";
    public static final String PREF_AUDIO_BUFF_COUNT = "pref_audio_count";

    private static final boolean AUDIO_DEF_ENABLE = true;
    private static final int AUDIO_DEF_BUFF_COUNT = 8;
    private static final int AUDIO_DEF_VOLUME = 100;
    private static final int AUDIO_SAMPLE_RATE = 44100;

    private boolean mEnable = AUDIO_DEF_ENABLE;

    private byte[] mAudioBuf = null;
    private AudioTrack mAudioTrack = null;
    private int mAudioVolume = AUDIO_DEF_VOLUME;
    private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT;

    private int mTotalWritten = 0;
    private int mWaitTime = 0;

    private int mBufferSize = 0;
    private boolean mStereo = false;

    public EmuAudio(Context ctx, boolean stereo) {
        setDefaultPreferences(ctx);
        mStereo = stereo;
    }

    /**
     * When audio is disabled, engine sound is switched off and no track or buffer is created. If
     * the engine reports -1 for its buffer length, this returns before a track exists, and write
     * then does nothing.
     */
    public synchronized void init(Context ctx) {
        mWaitTime = 0;
        mTotalWritten = 0;

        loadPreferences(ctx);

        if (mEnable == false) {
            EmuEngine.setSoundSettings(false, 0, 0, false);
            return;
        }

        EmuEngine.setSoundSettings(true, AUDIO_SAMPLE_RATE, 16, mStereo);

        int bufferSize = EmuEngine.getSoundBufferLength();
        if (bufferSize == -1) {
            return;
        }
        mAudioBuf = new byte[bufferSize];

        int minBufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
            mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT);

        // Track size is the buffer-count preference times one frame of PCM. For example, stereo at
        // 60 fps gives 44100*2*2/60 = 2940 bytes per frame, and 8 buffers give 23520 bytes. The
        // result is then raised to the platform minimum if it falls below it.
        mBufferSize = (mAudioBufferCount * getSoundBufferSizePerFrame(AUDIO_SAMPLE_RATE,  
            mStereo ? 2 : 1, 16));

        if (mBufferSize < minBufferSize) {
            mBufferSize = minBufferSize;
        }
            
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
			AUDIO_SAMPLE_RATE,
			mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
			mBufferSize, AudioTrack.MODE_STREAM);

        if (mAudioTrack == null)
			return;

        // Maps the 0..100 volume preference linearly onto the track's min..max gain, so 100 gives
        // full gain and 0 gives the minimum.
        float volume = (((AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * mAudioVolume) /
            100.0f) + AudioTrack.getMinVolume();

        mAudioTrack.setStereoVolume(volume, volume);
        mAudioTrack.play();
    }

    /**
     * Only the value 1 enables audio. This changes the engine's sound settings only and neither
     * creates nor releases the track.
     */
    public void setEnable(int f) {
        mEnable = (f == 1);

        if (mEnable == false) {
            EmuEngine.setSoundSettings(false, 0, 0, false);
            return;
        }

        EmuEngine.setSoundSettings(true, AUDIO_SAMPLE_RATE, 16, mStereo);
    }

    private int getSoundBufferSizePerFrame(int sampleRate, int channels, int bitsPerSample) {
        return (int) ((sampleRate * channels * (bitsPerSample >> 3)) / EmuEngine.getFrameRate());
    }
    
    /**
     * After this, write and getBufferingSamples return early until init builds a new track.
     */
    public synchronized void uninit() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        mAudioBuf = null;

        mWaitTime = 0;
        mTotalWritten = 0;
        mBufferSize = 0;
    }

    public synchronized void reset() {
        if (mAudioTrack != null)
            mAudioTrack.flush();
    }

    public synchronized void pause() {
        if (mAudioTrack != null)
            mAudioTrack.pause();
    }

    public synchronized void resume() {
        if (mAudioTrack != null)
            mAudioTrack.play();
    }

    public boolean isEnabled() {
        return mEnable;
    }

    public byte[] getBuffer() {
        return mAudioBuf;
    }

    public int getBufferLen() {
        if (mAudioBuf == null)
            return 0;

        return mAudioBuf.length;
    }

    public void loadPreferences(Context ctx) {
        mEnable = EmuPreferences.getBoolean(ctx, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
        mAudioVolume = EmuPreferences.getInt(ctx, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
        mAudioBufferCount = EmuPreferences.getInt(ctx, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
    }

    public void setDefaultPreferences(Context ctx) {
        EmuPreferences.setDefBoolean(ctx, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
        EmuPreferences.setDefInt(ctx, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
        EmuPreferences.setDefInt(ctx, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
    }

    /**
     * Writes the bytes the engine produced for the last frame. A streaming write can block until
     * there is room, and that blocked time is added to mWaitTime so FrameSkipHelper can leave it
     * out of emulation time.
     */
    public synchronized void write() {
        if (mAudioTrack == null) {
            return;
        }

        if (mAudioBuf == null) {
            return;
        }

        long now = System.currentTimeMillis();
        int written = mAudioTrack.write(mAudioBuf, 0, EmuEngine.getSoundLastWrittenSize());
        mWaitTime += (System.currentTimeMillis() - now);

        mTotalWritten += written;
    }

    public int getBufferingSamples() {
        if (mAudioTrack == null) {
            return 0;
        }

        // mTotalWritten counts bytes and the head counts frames: a 16-bit frame is 2 bytes a channel.
        return mTotalWritten / (mStereo ? 4 : 2) - mAudioTrack.getPlaybackHeadPosition();
    }

    public int getTrackBufferSize() {
        return mBufferSize;
    }

    /**
     * Returns the wait accumulated since the previous call and resets it, so each call covers
     * exactly one interval.
     */
    public long getWaitTime() {
        long waitTime = mWaitTime;
        mWaitTime = 0;
        return waitTime;
    }
}
