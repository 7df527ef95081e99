/*
 * Shows the player screen and drives ForegroundService, which does the playing. While visible, the
 * screen stays bound to the service as its listener, and taps go out as started-service intents
 * whose action depends on the button's current text. Each listener callback applies its view
 * changes through runOnUiThread. The Play and Pause labels hold the player state:
 * onPlayerStatusChanged writes them and the click handlers read them back.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.patrypassion.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;
import obnobex.mactechinteractiv.obnobex.service.LogcatAsyncTask;

public class MainActivity extends Activity implements ServiceConnection, ForegroundService.OnForegroundServiceListener
{
    private ForegroundService mService;

    private ImageView mBackground;
    private ImageView mArt;
    private TextView mStatus;
    private TextView mArtist;
    private TextView mTitle;
    private ProgressBar mBuffer;
    private TextView mPlay;
    private TextView mPause;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBackground = findViewById(R.id.background);
        mArt = findViewById(R.id.art);
        mStatus = findViewById(R.id.status);
        mArtist = findViewById(R.id.artist);
        mTitle = findViewById(R.id.title);
        mBuffer = findViewById(R.id.buffer);
        mPlay = findViewById(R.id.play);
        mPause = findViewById(R.id.pause);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running; each bind here is undone by
        // the unbindService in onStop.
        bindService(new Intent(this, ForegroundService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The connection may not have arrived yet, so mService can still be null. The listener is
        // cleared first so the service no longer calls into this stopped screen.
        if (mService != null)
            mService.setOnForegroundServiceListener(null);

        mService = null;
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        mService = ((ForegroundService.LocalBinder) binder).getService();
        mService.setOnForegroundServiceListener(this);
        // Has the service report its present state at once, so a screen opened mid-stream shows
        // status and metadata without waiting for the next change.
        mService.broadcastCurrentState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        mService = null;
    }

    public void onPlayClick(View view)
    {
        Intent intent = new Intent(this, ForegroundService.class);

        // Stop is the label onPlayerStatusChanged gives while playing; any other label starts the
        // stream at Info.StreamUrl.
        if (mPlay.getText().equals("Stop"))
            intent.setAction("FOREGROUND_SERVICE_STOP_SERVICE");
        else
            intent.setAction("FOREGROUND_SERVICE_START_SERVICE").putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", Info.StreamUrl);

        startService(intent);
    }

    public void onPauseClick(View view)
    {
        startService(new Intent(this, ForegroundService.class)
                .setAction(mPause.getText().equals("Resume") ? "FOREGROUND_SERVICE_RESUME_SERVICE" : "FOREGROUND_SERVICE_PAUSE_SERVICE"));
    }

    public void onSendLogsClick(View view)
    {
        new LogcatAsyncTask(this).execute();
    }

    @Override
    public void onPlayerStatusChanged(String status)
    {
        runOnUiThread(() ->
        {
            // For example, FOREGROUND_SERVICE_PLAYER_STARTED shows as STARTED. Only a status
            // ending in STOPPED or EXCEPTION brings back Play; any other leaves Stop on offer.
            mStatus.setText(status.replace("FOREGROUND_SERVICE_PLAYER_", ""));
            mPlay.setText(status.endsWith("STOPPED") || status.endsWith("EXCEPTION") ? "Play" : "Stop");
            mPause.setText(status.endsWith("PAUSED") ? "Resume" : "Pause");
        });
    }

    @Override
    public void onPlayerMetadataChanged(String artist, String title, Bitmap songArt, Bitmap blurSongArt, Bitmap albumArt, Bitmap blurAlbumArt)
    {
        runOnUiThread(() ->
        {
            mArtist.setText(artist);
            mTitle.setText(title);

            // Art falls back from song art to album art to the bundled logo. The background takes
            // the blurred song art, else the blurred album art, and is cleared when both are null.
            if (songArt != null)
                mArt.setImageBitmap(songArt);
            else if (albumArt != null)
                mArt.setImageBitmap(albumArt);
            else
                mArt.setImageResource(R.drawable.radio_logo);

            mBackground.setImageBitmap(blurSongArt != null ? blurSongArt : blurAlbumArt);
        });
    }

    @Override
    public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
    {
        runOnUiThread(() ->
        {
            // Max goes first because ProgressBar clamps the progress to the current max.
            mBuffer.setMax(audioBufferCapacityMs);
            mBuffer.setProgress(audioBufferSizeMs);
        });
    }
}
