/*
 * Plays the written ROM through NJs as the page would, and checks the game's state through save
 * files. Each test grants storage, writes ROM as game.nes and opens "game"; frames run on NEmu's
 * own thread, so the tests poll with waitFor. probe saves slot "probe" and reads two ints from
 * game_probe.bin; pausing before a probe freezes the counter, since saving and emulating a frame
 * take the same lock.
 */
package nem.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welnetra.emulator.EmuView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import nem.base.EmuEngine;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays a ROM that the test writes. The engine's save file holds its frame counter, then the
 * gamepad state.
 */
public class PlayTest extends AppTest {
    private File folder;

    @Before
    public void openRom() throws IOException {
        folder = grantStorage();
        Files.write(new File(folder, "game.nes").toPath(), ROM);
        NJs.openGame("game");
    }

    /** Saves to slot "probe" and returns {frame counter, gamepad state}. */
    private int[] probe() {
        NJs.saveGame("probe", "probed");
        // Saves land in the storage folder named after the game, an underscore and the slot, with
        // .bin for the state.
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, "game_probe.bin")))) {
            return new int[] {in.readInt(), in.readInt()};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int frame() {
        return probe()[0];
    }

    @Test
    public void romRunsAndDrawsAndOtherFilesDoNot() throws Exception {
        assertEquals(1, activity.emuFrame.getChildCount());
        EmuView view = (EmuView) activity.emuFrame.getChildAt(0);
        Bitmap bitmap = view.getBitmap();
        // A pixel that is no longer black shows that the engine has written into the view's
        // bitmap.
        waitFor("a frame emulated", () -> bitmap.getPixel(0, 0) != Color.BLACK);
        // Drawing asks, through NEmu's handler, for the rect that fits the view.
        waitFor("a frame drawn", () -> ReflectionHelpers.getField(view, "mRectDst") != null);

        Files.write(new File(folder, "notes.nes").toPath(), "not a rom".getBytes());
        // notes.nes isn't a ROM: the running game is closed and nothing opens in its place, so the
        // frame is empty and saving answers "0".
        NJs.openGame("notes");
        drain();
        assertEquals(0, activity.emuFrame.getChildCount());
        NJs.saveGame("1", "saved");
        assertEquals("saved(\"0\")", lastJs());
    }

    @Test
    public void pauseStopsFramesAndResumeRestartsThem() throws Exception {
        waitFor("frames run", () -> frame() > 0);
        NJs.pauseGame(1);
        int paused = frame();
        // No frames run in these 100 ms, so the counter must not move.
        Thread.sleep(100);
        assertEquals(paused, frame());
        NJs.pauseGame(0);
        waitFor("frames again", () -> frame() > paused);
    }

    @Test
    public void saveThenLoadRestoresTheFrameCounter() throws Exception {
        waitFor("frames run", () -> frame() > 0);
        // The game is paused, so slot 1 and the probe after it hold the same counter.
        NJs.pauseGame(1);
        NJs.saveGame("1", "saved");
        assertEquals("saved(\"1\")", lastJs());
        int saved = frame();
        NJs.pauseGame(0);
        waitFor("frames go on", () -> frame() > saved);
        NJs.pauseGame(1);
        NJs.loadGame("1", "loaded");
        assertEquals("loaded(\"1\")", lastJs());
        // Loading slot 1 put the counter back to its saved value.
        assertEquals(saved, frame());

        NJs.getSaveFiles("", "slots");
        String list = lastJs();
        // The callback's argument is a quoted JSON string; the tokener reads it after "slots(" and
        // stops before the ")".
        JSONArray slots = new JSONArray((String) new JSONTokener(list.substring("slots(".length())).nextValue());
        // game_1.bin sorts before game_probe.bin, so slot "1" comes first.
        assertEquals("1", slots.getJSONObject(0).getString("slot"));
        assertTrue(new File(slots.getJSONObject(0).getString("image")).length() > 0);

        NJs.deleteSlot("1", "deleted");
        assertEquals("deleted(\"1\")", lastJs());
        assertFalse(new File(folder, "game_1.bin").exists());
        assertFalse(new File(folder, "game_1.png").exists());
        // The slot's file is gone, so loading it answers "0".
        NJs.loadGame("1", "loaded");
        assertEquals("loaded(\"0\")", lastJs());
    }

    @Test
    public void resetSoundAndGamepadReachTheEngine() throws Exception {
        waitFor("frames run", () -> frame() > 0);
        NJs.pauseGame(1);
        NJs.resetGame("", "reset");
        assertEquals("reset(\"1\")", lastJs());
        // Reset while paused sets the counter back to 0 before any frame runs.
        assertEquals(0, frame());

        NJs.enableSound(0);
        assertEquals(-1, EmuEngine.getSoundBufferLength());
        NJs.enableSound(1);
        // Sound off makes the engine report -1; with sound back on it reports 1470.
        assertEquals(1470, EmuEngine.getSoundBufferLength());

        NJs.pauseGame(0);
        NJs.gamePadPress(0x41);
        // The state reaches the engine only with a frame, so the probe repeats until a saved state
        // holds it.
        waitFor("gamepad state in the engine", () -> probe()[1] == 0x41);
    }

    @Test
    public void closeGameStopsIt() throws Exception {
        NJs.closeGame();
        // drain runs the view's removal, which closing posts to the main thread.
        drain();
        assertEquals(0, activity.emuFrame.getChildCount());
        NJs.saveGame("1", "saved");
        // With no game open, saving answers "0".
        assertEquals("saved(\"0\")", lastJs());
    }
}
