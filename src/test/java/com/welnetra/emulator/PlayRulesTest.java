/*
 * Checks the rules of the emulator parts with no front end and no game running: how
 * FrameSkipHelper drops frames under load and in fast forward, where EmuView places the picture
 * for each scale and smoothing setting, and how EmuAudio sizes its track. Each helper drives a
 * part in the order NEmu uses (start frame, ask whether to draw, do the work, end frame), and
 * preferences are stored before a part is built and initialised.
 */
package com.welnetra.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;

import nem.base.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Runs frames that each take frameMs; returns how many were drawn. */
    private static int drawn(FrameSkipHelper skip, int frames, long frameMs) {
        int drawn = 0;
        for (int i = 0; i < frames; i++) {
            skip.notifyStartFrame();
            if (skip.shouldDrawFrame()) drawn++;
            // Stands for the frame's work, so the helper sees frameMs pass between start and end.
            skip.sleep(frameMs);
            skip.notifyEndFrame();
        }
        return drawn;
    }

    @Test
    public void autoSkipRisesUnderLoadToThreeAndFallsToNoneWhenFast() {
        FrameSkipHelper skip = new FrameSkipHelper();
        // -1 asks for automatic skipping, the value NEmu passes as FRAME_SKIP_AUTO.
        skip.init(-1, new EmuAudio(ctx, false));
        // Ten frames of 25 ms each let the skip climb before anything is counted, since each runs
        // longer than the 1000 / 60 ≈ 16.7 ms a frame has.
        drawn(skip, 10, 25);
        // Capped at 3: one frame in four is drawn, however long the load lasts.
        assertEquals(5, drawn(skip, 20, 25));
        // Ten instant frames give the skip time to fall before the next count.
        drawn(skip, 10, 0);
        // Back to 0 and held there.
        assertEquals(8, drawn(skip, 8, 0));
    }

    @Test
    public void fastForwardDropsEveryOtherFrame() {
        FrameSkipHelper skip = new FrameSkipHelper();
        // The skip is fixed at 0 rather than automatic, and the loop never sleeps, so every
        // dropped frame is fast forward's: of 6 frames, 3 are drawn and 3 write audio.
        skip.init(0, new EmuAudio(ctx, false));
        skip.setFastForward(true);
        int audio = 0;
        int drawn = 0;
        for (int i = 0; i < 6; i++) {
            skip.notifyStartFrame();
            if (skip.shouldDrawFrame()) drawn++;
            if (skip.shouldWriteAudio()) audio++;
            skip.notifyEndFrame();
        }
        assertEquals(3, drawn);
        assertEquals(3, audio);
    }

    private Rect rect(float frameScale, boolean smoothing, int width, int height) {
        // commit rather than apply stores the values before the view is built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putFloat(EmuView.PREF_FRAME_SCALE, frameScale).putBoolean(EmuView.PREF_SMOOTHING, smoothing).commit();
        EmuView view = new EmuView(ctx, new FrameLayout(ctx), new Handler(Looper.getMainLooper()));
        view.init(ctx, frameScale);
        // layout gives the view a size without a window; updateRect then fills the private
        // mRectDst, which is read back by reflection.
        view.layout(0, 0, width, height);
        view.updateRect();
        return ReflectionHelpers.getField(view, "mRectDst");
    }

    @Test
    public void rectFitsAutoAndFullScreen() {
        // With smoothing the rect is in a surface near the bitmap's size, which is stretched to the view.
        assertEquals(new Rect(0, 107, 256, 347), rect(EmuView.FRAME_SCALE_AUTO, true, 1080, 1920));
        // Without smoothing, auto fits the width: 1080 / 256 = 4.21875, so the 240 rows become
        // 1012, centred at (1920 - 1012) / 2 = 454.
        assertEquals(new Rect(0, 454, 1080, 1466), rect(EmuView.FRAME_SCALE_AUTO, false, 1080, 1920));
        // In landscape the height fits: 1080 / 240 = 4.5 turns 256 columns into 1152, with the
        // left edge at (1920 - 1152) / 2 = 384.
        assertEquals(new Rect(384, 0, 1536, 1080), rect(EmuView.FRAME_SCALE_AUTO, false, 1920, 1080));
        // The smoothing surface is 240 rows high, so a 1920 x 1080 view maps to 1920 * 240 / 1080
        // = 426 columns, all of them filled.
        assertEquals(new Rect(0, 0, 426, 240), rect(EmuView.FRAME_SCALE_FORCEFULLSCREEN, true, 1920, 1080));
        assertEquals(new Rect(0, 0, 1920, 1080), rect(EmuView.FRAME_SCALE_FORCEFULLSCREEN, false, 1920, 1080));
    }

    @Test
    public void fixedScaleCentresTheSameWithAndWithoutSmoothing() {
        // Scale 2: the smoothing surface is half the view, so its rect is half the other's.
        assertEquals(new Rect(142, 360, 398, 600), rect(2, true, 1080, 1920));
        // Without smoothing, 512 x 480 is centred: (1080 - 512) / 2 = 284 and (1920 - 480) / 2 =
        // 720.
        assertEquals(new Rect(284, 720, 796, 1200), rect(2, false, 1080, 1920));
        // At scale 1 the surface is the whole view: (1920 - 256) / 2 = 832 and (1080 - 240) / 2 =
        // 420.
        assertEquals(new Rect(832, 420, 1088, 660), rect(1, true, 1920, 1080));
    }

    @Test
    public void audioTrackHoldsTheBufferCountOfFrames() throws Exception {
        // The count of 8 is stored before init; the expected track size below is this count times
        // one frame's bytes.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(EmuAudio.PREF_AUDIO_BUFF_COUNT, 8).commit();
        EmuAudio audio = new EmuAudio(ctx, true);
        audio.init(ctx);
        // 44100 Hz, 16 bits, stereo, 60 frames a second: 2940 bytes a frame.
        assertEquals(8 * 2940, audio.getTrackBufferSize());
        // 44100 / 60 = 735 samples a frame, times 2 channels, times 2 bytes, gives 2940.
        assertEquals(2940, audio.getBufferLen());
        // Robolectric's track plays each write at once, so no frame of it stays buffered.
        File rom = File.createTempFile("rom", ".nes");
        // The file holds only the iNES signature bytes.
        Files.write(rom.toPath(), new byte[] {'N', 'E', 'S', 0x1A});
        EmuEngine.loadRom(rom.getPath());
        // No bitmap is passed: this frame is wanted only for what it writes into the audio buffer.
        EmuEngine.emulateFrame(null, audio.getBuffer(), 0);
        audio.write();
        assertEquals(0, audio.getBufferingSamples());
        audio.uninit();

        // 30000 is above 8 * 2940 = 23520, so the track takes the platform's minimum instead.
        ShadowAudioTrack.setMinBufferSize(30000);
        audio.init(ctx);
        assertEquals(30000, audio.getTrackBufferSize());
        audio.uninit();
    }

    @Test
    public void disabledAudioMakesNoTrackAndTurnsEngineSoundOff() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(EmuAudio.PREF_AUDIO_ENABLE, false).commit();
        EmuAudio audio = new EmuAudio(ctx, false);
        audio.init(ctx);
        // With sound off the engine reports -1 as its buffer length, and EmuAudio makes neither a
        // buffer nor a track.
        assertEquals(-1, EmuEngine.getSoundBufferLength());
        assertNull(audio.getBuffer());
        assertEquals(0, audio.getTrackBufferSize());
        // Writing with no track has to return without throwing.
        audio.write();
    }
}
