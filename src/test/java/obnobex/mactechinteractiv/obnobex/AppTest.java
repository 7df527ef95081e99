/*
 * Checks the app's jobs end to end on AppStart's harness. Each test gets a new service and screen
 * and taps as a user would. assertShows waits up to 30 seconds for the screen text to hold every
 * expected piece, printing that text when it fails. The audio listener keeps the AudioTrack the
 * player writes to so tests can check its play state, and tearDown destroys the service after each
 * test.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Environment;

import java.net.ServerSocket;
import java.util.Arrays;

import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

// The app's jobs, tapped as a person would on the station of station/run
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private final AppStart mApp = new AppStart();
    /**
     * Volatile because the listener sets it on the thread that writes the audio while the test
     * thread reads it.
     */
    private volatile AudioTrack mTrack;

    @Before
    public void setUp()
    {
        mApp.setUp();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> mTrack = track);
    }

    @After
    public void tearDown()
    {
        mApp.mService.onDestroy();
    }

    private void assertShows(String... parts) throws InterruptedException
    {
        assertTrue(mApp.screen(), mApp.run(30, () -> Arrays.stream(parts).allMatch(mApp.screen()::contains)));
    }

    private void start(String stream)
    {
        // Goes straight to onStartCommand with any stream, bypassing the screen's Play button and
        // Info.StreamUrl.
        mApp.mService.onStartCommand(new Intent("FOREGROUND_SERVICE_START_SERVICE").putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", stream), 0, 0);
    }

    @Test
    public void playsTheStation() throws Exception
    {
        mApp.tap("Play");
        assertShows("[STARTED] [", "[Stop] [Pause]", "\nnotification 101: Patry Passion | ", " | Pause");
        assertTrue(mApp.screen(), mApp.run(5, () -> mTrack != null && !mApp.screen().contains("buffer 0/")));
        assertEquals(mApp.notification(), shadowOf(mApp.mService).getLastForegroundNotification());
    }

    @Test
    public void showsWhatIsPlayingWithItsArt() throws Exception
    {
        // catalog.txt of the iTunes stand-in has song art for the first track, album art for the second, none for the third
        mApp.tap("Play");
        // The 600px art is the scraper's 600x600 rewrite, and its top left pixel is the catalog
        // colour. The third track has none, so the screen falls back to its logo and the
        // background is cleared.
        assertShows("[Alpha Band] [First Song] [Stop] [Pause] art 600px ffcc3333, background 600px ffcc3333",
                "Now playing: Alpha Band - First Song (Live) | 100px ffcc3333");
        assertShows("[Beta Crew] [Second Song] [Stop] [Pause] art 600px ff3333cc, background 600px ff3333cc",
                "Now playing: Beta Crew - Second Song | 100px ff3333cc");
        assertShows("[Gamma Trio] [Third Song] [Stop] [Pause] art 128px 0, background none",
                "Now playing: Gamma Trio - Third Song | 100px 0");
    }

    @Test
    public void pausesAndResumesFromTheScreenAndTheNotification() throws Exception
    {
        mApp.tap("Play");
        assertShows("[STARTED]");

        for (String tap : new String[] {"Pause", "Resume", "notification", "notification"})
        {
            // Set when the track is playing, so that tap must pause it, else resume it. The two
            // notification taps use its action, whose title the assertion expects to flip between
            // Play and Pause.
            boolean paused = mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            mApp.tap(tap);
            assertEquals(paused ? AudioTrack.PLAYSTATE_PAUSED : AudioTrack.PLAYSTATE_PLAYING, mTrack.getPlayState());
            assertShows(paused ? "[PAUSED] " : "[RESUMED] ", paused ? "[Resume] art" : "[Pause] art", paused ? " | Play" : " | Pause");
        }
    }

    @Test
    public void stops() throws Exception
    {
        mApp.tap("Play");
        assertShows("[STARTED]");
        mApp.tap("Stop");
        assertShows("[STOPPED]", "[Play]");
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, mTrack.getPlayState());
        assertTrue(shadowOf(mApp.mService).isStoppedBySelf());
        assertNull(mApp.notification());
    }

    @Test
    public void stopsWhenThereIsNoTrackToPauseAndReportsTheStreamsFailure() throws Exception
    {
        // The socket listens but never answers, so no track exists when Pause is tapped. Closing
        // it ends the stream attempt, which must show as EXCEPTION.
        try (ServerSocket silent = new ServerSocket(0))
        {
            start("http://127.0.0.1:" + silent.getLocalPort());
            mApp.tap("Pause");
        }

        assertTrue(shadowOf(mApp.mService).isStoppedBySelf());
        assertNull(mApp.notification());
        assertShows("[EXCEPTION]");
    }

    @Test
    public void aNewScreenCatchesUpWithTheService() throws Exception
    {
        mApp.tap("Play");
        assertShows("Song] [Stop]");
        // Keeps the part before " art ": status, artist, title and both labels.
        String playing = mApp.screen().split(" art ")[0];

        // A new screen binds anew; the single pass of tap("0") must be enough for the service's
        // current state to fill it.
        mApp.mActivity = Robolectric.setupActivity(MainActivity.class);
        mApp.tap("0");
        assertEquals(playing, mApp.screen().split(" art ")[0]);
    }

    @Test
    public void sendsTheLogs() throws Exception
    {
        mApp.tap("Play");

        for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED})
        {
            // Send logs must produce the same mail whether external storage is mounted or not.
            ShadowEnvironment.setExternalStorageState(state);
            mApp.tap("Send logs");
            mApp.tap("1");

            String mail = mApp.mail();
            assertTrue(mail, mail.startsWith("mail to [developer.one@mail.example, developer.two@mail.example], Feedback info, file:"));
            assertTrue(mail.contains("Received Start Foreground Intent"));
        }
    }

    @Test
    public void blurSmoothsAnEdgeOnACopy()
    {
        Bitmap picture = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        picture.setPixel(1, 1, Color.WHITE);

        // The corner takes 255 / 2 (row) / 2 (column)
        Bitmap blurred = MIFastBlur.doBlur(picture, 1, false);
        assertEquals(Color.rgb(63, 63, 63), blurred.getPixel(0, 0));
        // The centre: 255 / 3 = 85 along its row, then (0 + 85 + 0) / 3 = 28 down its column.
        // Alpha stays ff because every pixel's is.
        assertEquals(Color.rgb(28, 28, 28), blurred.getPixel(1, 1));
        assertEquals(3, blurred.getWidth());
        // With canReuseInBitmap false the input keeps its white centre.
        assertEquals(Color.WHITE, picture.getPixel(1, 1));
    }
}
