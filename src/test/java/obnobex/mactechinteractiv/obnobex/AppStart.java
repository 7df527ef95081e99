/*
 * Runs the app in Robolectric in place of a device. setUp creates the service, makes bindService
 * hand out that service's binder and opens MainActivity. run then plays the system's part, feeding
 * recorded startService intents to onStartCommand and draining the main looper until a condition
 * holds or time runs out. tap, screen, notification and mail act on the app and read it back as
 * text, for AppTest and for taps.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.patrypassion.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import obnobex.mactechinteractiv.obnobex.service.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start, Robolectric its host: setUp and run do the Android system's part, taps() carries out -Dtaps
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    ForegroundService mService;
    MainActivity mActivity;

    void setUp()
    {
        var app = RuntimeEnvironment.getApplication();
        mService = Robolectric.setupService(ForegroundService.class);
        // Must come before setupActivity, whose onStart binds: the bind then connects to this very
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), mService.onBind(null));
        mActivity = Robolectric.setupActivity(MainActivity.class);
        // Delivers the queued onServiceConnected, so the screen is registered as listener before
        // any tap.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // Robolectric records the binding as a start
    }

    // Runs the app until done, for the given seconds at most
    boolean run(double seconds, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        Intent intent;

        while (true)
        {
            // Robolectric only records startService calls; here each recorded intent is handed to
            // the service, in order.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                mService.onStartCommand(intent, 0, 0);

            shadowOf(Looper.getMainLooper()).idle();

            // done is asked again so a timeout reports its final value; with 0 seconds only one
            // pass is made.
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return done.getAsBoolean();

            Thread.sleep(100);
        }
    }

    // A button's text, "notification" for the notification's action, or seconds to let pass
    void tap(String tap) throws Exception
    {
        ArrayList<View> buttons = new ArrayList<>();
        mActivity.getWindow().getDecorView().findViewsWithText(buttons, tap, View.FIND_VIEWS_WITH_TEXT);
        buttons.removeIf(view -> !(view instanceof Button));

        // A tap matching no button, such as "2", clicks nothing and only waits.
        if (tap.equals("notification"))
            notification().actions[0].actionIntent.send();
        else if (!buttons.isEmpty())
            buttons.get(0).performClick();

        // A number waits that many seconds, for example "1.5" for 1500 ms. Any other tap gets a
        // single pass, enough to deliver the click's intent.
        run(tap.matches("[0-9.]+") ? Double.parseDouble(tap) : 0, () -> false);
    }

    Notification notification()
    {
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(101);
    }

    // Each text, each picture's size and top left colour, the buffer and notification 101
    String screen()
    {
        String screen = "";

        // Texts come out as "[STARTED] [Alpha Band] [First Song] [Stop] [Pause] ", the form the
        // tests search for.
        for (int id : new int[] {R.id.status, R.id.artist, R.id.title, R.id.play, R.id.pause})
            screen += "[" + ((TextView) mActivity.findViewById(id)).getText() + "] ";

        ProgressBar buffer = mActivity.findViewById(R.id.buffer);
        screen += "art " + describe(((ImageView) mActivity.findViewById(R.id.art)).getDrawable())
                + ", background " + describe(((ImageView) mActivity.findViewById(R.id.background)).getDrawable())
                + ", buffer " + buffer.getProgress() + "/" + buffer.getMax();
        Notification notification = notification();

        if (notification != null)
            screen += "\nnotification 101: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + describe(notification.getLargeIcon().loadDrawable(mService)) + " | " + notification.actions[0].title;

        return screen;
    }

    private static String describe(Drawable picture)
    {
        // A negative intrinsic width counts as none. Otherwise the drawable must be a
        // BitmapDrawable, whose top left pixel prints as hex ARGB, so transparent black shows as
        // 0.
        return picture == null || picture.getIntrinsicWidth() < 0 ? "none" : picture.getIntrinsicWidth() + "px "
                + Integer.toHexString(((BitmapDrawable) picture).getBitmap().getPixel(0, 0));
    }

    // The mail that Send logs started: its addresses, subject, attached file and the file's text
    String mail() throws IOException
    {
        // The started activity's intent carries the mail as its EXTRA_INTENT. Taking it here
        // consumes it, so each mail is read once.
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        return "mail to " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + ", "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + ", " + file + ":\n" + Files.readString(Paths.get(file.getPath()));
    }

    @Test
    public void taps() throws Exception
    {
        setUp();

        // Without the property the list is one empty tap, so the start screen is still printed
        // once.
        for (String tap : System.getProperty("taps", "").split(","))
        {
            tap(tap);
            run(1, () -> false);
            System.out.println("== " + tap + ":\n" + screen());

            // peek leaves the activity for mail() to take. Only the mail's first line and the
            // first three lines of the log file are printed.
            if (shadowOf(mActivity).peekNextStartedActivity() != null)
                System.out.println(mail().lines().limit(4).collect(Collectors.joining("\n")));
        }
    }
}
