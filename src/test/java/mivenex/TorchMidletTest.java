/*
 * Runs the torch MIDlet end to end inside MicroEmulator's headless host and checks its brightness
 * keys, commands, vibration and saved level. Each test starts the MIDlet, sends key and command
 * events through the display access, and then waits on the emulator's event thread. Only after
 * that does it read results from the MIDlet's getters, from captured standard output, or from the
 * "Torch" record store. Output is redirected before each test so the printed light and vibration
 * lines land in one buffer, and it is restored afterwards.
 */
package mivenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

import unnamed.TorchCanvas;

/**
 * Runs the torch in MicroEmulator's headless host, as the emulator starts it, with an in-memory
 * record store that is new for each test. Keys and commands go in through the emulator's display;
 * what the DeviceControl stand-in prints is read back from standard output.
 */
public class TorchMidletTest {

    /**
     * Holds everything printed during one test, and assertions search its whole text. A line
     * printed earlier in the same test therefore still matches, and count relies on this to total
     * repeated lines.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream originalOut;
    private TorchMidlet midlet;

    @Before
    public void captureOutput() {
        originalOut = System.out;
        // Autoflush is on, so each println reaches the buffer as soon as it is written.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(originalOut);
    }

    @Test
    public void startShowsTheCanvasAndStoresTheDefaultLevel() throws Exception {
        start();
        assertTrue(midlet.getDisplay().getCurrent() instanceof TorchCanvas);
        // A fresh store holds the default level 100 as a one-byte first record.
        assertArrayEquals(new byte[] {100}, readRecord());
    }

    @Test
    public void upAndKeyTwoRaiseTheLevelByFiveUpTo100() throws Exception {
        start();
        midlet.setiBrightness(90);
        press(Canvas.KEY_NUM2);
        assertEquals(95, midlet.getiBrightness());
        midlet.setiBrightness(98);
        // From 98 a step of 5 would give 103, so reaching exactly 100 shows the level is capped.
        press(gameKey(Canvas.UP));
        assertEquals(100, midlet.getiBrightness());
        assertTrue(printed.toString().contains("light 0 at level 95"));
    }

    @Test
    public void downAndKeyEightLowerTheLevelByFiveDownTo1() throws Exception {
        start();
        press(gameKey(Canvas.DOWN));
        press(Canvas.KEY_NUM8);
        // Two downward steps from the default 100 give 90.
        assertEquals(90, midlet.getiBrightness());
        midlet.setiBrightness(3);
        press(gameKey(Canvas.DOWN));
        // From 3 a step of 5 would give -2, so 1 is the floor.
        assertEquals(1, midlet.getiBrightness());
        // The trailing newline stops this from also matching levels such as 10 or 15.
        assertTrue(printed.toString().contains("light 0 at level 1\n"));
    }

    @Test
    public void keysTwoAndEightStepOnceWhereTheyAreAlsoUpAndDown() throws Exception {
        start("org/microemu/device/default/keypad-device.xml");
        // On this keypad device, key 2 also carries the UP game action. Going 100 to 95 to 100
        // shows each press moves one step, not two.
        assertEquals(Canvas.UP, midlet.get_torchCanvas().getGameAction(Canvas.KEY_NUM2));
        press(Canvas.KEY_NUM8);
        assertEquals(95, midlet.getiBrightness());
        press(Canvas.KEY_NUM2);
        assertEquals(100, midlet.getiBrightness());
    }

    @Test
    public void heldKeyKeepsStepping() throws Exception {
        start();
        // Repeats are sent without any press, and two of them take the level from 100 to 90.
        access().keyRepeated(gameKey(Canvas.DOWN));
        access().keyRepeated(gameKey(Canvas.DOWN));
        sync();
        assertEquals(90, midlet.getiBrightness());
    }

    @Test
    public void keysFourFiveAndFireReapplyTheLevelAndNameTheKey() throws Exception {
        start();
        Canvas canvas = midlet.get_torchCanvas();
        midlet.setiBrightness(40);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
        assertEquals(canvas.getKeyName(Canvas.KEY_NUM5), canvas.getTitle());
        assertTrue(access().isFullScreenMode());
        press(gameKey(Canvas.FIRE));
        assertFalse(access().isFullScreenMode());
        assertEquals(canvas.getKeyName(gameKey(Canvas.FIRE)), canvas.getTitle());
        // Each of the three key presses applies level 40 and prints one line, so exactly three
        // such lines appear.
        assertEquals(3, count("light 0 at level 40"));
        assertEquals(40, midlet.getiBrightness());
    }

    @Test
    public void vibrateCommandLeftAndRightDriveTheVibrator() throws Exception {
        start();
        command(midlet.get_vibrateCommand(), midlet.get_torchCanvas());
        // The vibrate command asks for frequency 100 for 10000 ms, LEFT asks for frequency 10 for
        // 100 ms, and RIGHT stops the vibration.
        assertTrue(printed.toString().contains("vibrate at frequency 100 for 10000 ms"));
        press(gameKey(Canvas.LEFT));
        assertTrue(printed.toString().contains("vibrate at frequency 10 for 100 ms"));
        press(gameKey(Canvas.RIGHT));
        assertTrue(printed.toString().contains("vibration stopped"));
    }

    @Test
    public void aboutShowsTheFormAndBackOrExitLeaveIt() throws Exception {
        start();
        TorchCanvas canvas = midlet.get_torchCanvas();
        command(midlet.get_aboutCommand(), canvas);
        Displayable about = waitForCurrent(midlet.get_aboutForm());
        assertTrue(midlet.get_aboutForm().get(0) instanceof ImageItem);
        assertNotNull(((ImageItem) midlet.get_aboutForm().get(0)).getImage());
        StringItem title = (StringItem) midlet.get_aboutForm().get(2);
        assertEquals("Demo Torch v1.0", title.getLabel());
        assertEquals("Alex Example\n", title.getText());

        command(midlet.get_backCommand(), about);
        waitForCurrent(canvas);
        command(midlet.get_aboutCommand(), canvas);
        waitForCurrent(about);
        command(midlet.get_exitCommand(), about);
        // Exit from the about form ends the MIDlet, so the emulator no longer reports it as
        // current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void okSavesTheLevelAndTheNextStartRestoresIt() throws Exception {
        start();
        // Eight steps of 5 take the level from 100 to 60, and OK then saves it and ends the
        // MIDlet.
        for (int i = 0; i < 8; i++) {
            press(gameKey(Canvas.DOWN));
        }
        command(midlet.get_okCommand(), midlet.get_torchCanvas());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        TorchMidlet first = midlet;

        restart();
        assertNotSame(first, midlet);
        // The new instance reads 60 back from the store, which outlived the first instance.
        assertEquals(60, midlet.getiBrightness());
        press(gameKey(Canvas.UP));
        assertEquals(65, midlet.getiBrightness());
        assertTrue(printed.toString().contains("light 0 at level 65"));
    }

    @Test
    public void exitStillEndsTheMidletWhenTheStoreIsGone() throws Exception {
        start();
        RecordStore.deleteRecordStore("Torch");
        command(midlet.get_okCommand(), midlet.get_torchCanvas());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // A null list means no store exists, so the exit path did not recreate the deleted one.
        assertNull(RecordStore.listRecordStores());
    }

    private void start() throws Exception {
        start(DeviceImpl.DEFAULT_LOCATION);
    }

    /** Names the device each time, as the emulator otherwise keeps the one from the last test. */
    private void start(String device) throws Exception {
        Headless.main(new String[] {"--device", device, "--appclassloader", "system", "mivenex.TorchMidlet"});
        // The display is set after start returns, so the test waits until the canvas is current.
        showsTheStartedMidlet();
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record store. */
    private void restart() throws Exception {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        showsTheStartedMidlet();
    }

    private void showsTheStartedMidlet() throws InterruptedException {
        midlet = (TorchMidlet) MIDletBridge.getCurrentMIDlet();
        waitForCurrent(midlet.get_torchCanvas());
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private int gameKey(int gameAction) {
        // Asks the canvas for the key code of a game action, so tests work with whatever layout
        // the chosen device has.
        return midlet.get_torchCanvas().getKeyCode(gameAction);
    }

    private void press(int keyCode) throws InterruptedException {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        // Waits for the event thread so the key handler has finished before the test reads any
        // state.
        sync();
    }

    /** Commands arrive as the emulator's soft keys deliver them, on its event thread. */
    private void command(final Command command, final Displayable displayable) throws InterruptedException {
        final DisplayAccess access = access();
        run(new Runnable() {
            public void run() {
                access.commandAction(command, displayable);
            }
        });
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    private void sync() throws InterruptedException {
        run(new Runnable() {
            public void run() {
            }
        });
    }

    private void run(final Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the action after the events already queued on the display. The latch
        // therefore marks the point where earlier input has been handled.
        midlet.getDisplay().callSerially(new Runnable() {
            public void run() {
                action.run();
                done.countDown();
            }
        });
        // Fails the test if the event thread has not reached the action within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private Displayable waitForCurrent(Displayable expected) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about 5 seconds, because screen changes from commands
        // take effect asynchronously.
        for (int i = 0; i < 500 && midlet.getDisplay().getCurrent() != expected; i++) {
            Thread.sleep(10);
        }
        assertSame(expected, midlet.getDisplay().getCurrent());
        return expected;
    }

    private byte[] readRecord() throws Exception {
        // Passing false opens only an existing store and does not create one.
        RecordStore store = RecordStore.openRecordStore("Torch", false);
        try {
            return store.getRecord(1);
        } finally {
            // Closing in finally releases the store even when reading the record throws.
            store.closeRecordStore();
        }
    }

    private int count(String line) {
        // Split with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts. For example, "a X b X" split on "X" gives three pieces, and 3 − 1 = 2 matches.
        // The argument is read as a regular expression.
        return printed.toString().split(line, -1).length - 1;
    }
}
