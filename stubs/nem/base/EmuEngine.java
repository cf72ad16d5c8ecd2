/*
 * STAND-IN for the native NES core, which is a whole engine and is not rebuilt here. It lets NEmu,
 * EmuView, EmuAudio and FrameSkipHelper run: it accepts only iNES files, and each frame it fills
 * the bitmap and the sound buffer from the ROM's bytes, the frame counter and the gamepad state.
 * It emulates no CPU, PPU or APU.
 */
package nem.base;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class EmuEngine {

    private static final int WIDTH = 256;
    private static final int HEIGHT = 240;
    private static final float FRAME_RATE = 60;

    private static final int[] sPixels = new int[WIDTH * HEIGHT];

    private static byte[] sRom;
    // The state that saveState keeps.
    private static int sFrame;
    private static int sKeys;

    private static boolean sSoundOn;
    private static int sSampleRate;
    private static int sBits;
    private static boolean sStereo;
    private static int sLastWritten;

    /**
     * Accepts only a file that starts with the iNES header "NES" 0x1A.
     */
    public static synchronized boolean loadRom(String path) {
        try {
            byte[] rom = Files.readAllBytes(new File(path).toPath());
            if (rom.length < 4 || rom[0] != 'N' || rom[1] != 'E' || rom[2] != 'S' || rom[3] != 0x1A) {
                return false;
            }
            sRom = rom;
            sFrame = 0;
            sKeys = 0;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int getBitmapWidth() {
        return WIDTH;
    }

    public static int getBitmapHeight() {
        return HEIGHT;
    }

    public static float getFrameRate() {
        return FRAME_RATE;
    }

    public static synchronized void setSoundSettings(boolean enable, int sampleRate, int bits, boolean stereo) {
        sSoundOn = enable;
        sSampleRate = sampleRate;
        sBits = bits;
        sStereo = stereo;
    }

    /**
     * Bytes of one frame of sound, or -1 while sound is off.
     */
    public static synchronized int getSoundBufferLength() {
        if (!sSoundOn) return -1;
        return (int) (sSampleRate * (sStereo ? 2 : 1) * (sBits >> 3) / FRAME_RATE);
    }

    public static synchronized int getSoundLastWrittenSize() {
        return sLastWritten;
    }

    /**
     * Runs one frame with the given gamepad state into bitmap and sound (either may be null).
     */
    public static synchronized void emulateFrame(Bitmap bitmap, byte[] sound, int keys) {
        sFrame++;
        sKeys = keys;
        if (bitmap != null) {
            for (int i = 0; i < sPixels.length; i++) {
                int b = sRom[(i + sFrame) % sRom.length] & 0xFF;
                sPixels[i] = 0xFF000000 | (b << 16) | ((sFrame & 0xFF) << 8) | (keys & 0xFF);
            }
            bitmap.setPixels(sPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        }
        sLastWritten = 0;
        if (sound != null && sSoundOn) {
            sLastWritten = Math.min(sound.length, getSoundBufferLength());
            for (int i = 0; i < sLastWritten; i++) {
                sound[i] = (byte) (sRom[(i + sFrame) % sRom.length] ^ keys);
            }
        }
    }

    public static synchronized void reset() {
        sFrame = 0;
    }

    /**
     * Writes the frame counter and the gamepad state.
     */
    public static synchronized boolean saveState(String path) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(sFrame);
            out.writeInt(sKeys);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized boolean loadState(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            sFrame = in.readInt();
            sKeys = in.readInt();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
