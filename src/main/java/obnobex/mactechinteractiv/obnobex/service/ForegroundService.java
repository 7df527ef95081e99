/*
 * Runs internet-radio playback as a foreground service. Start, stop, pause, resume and
 * play/pause-toggle intents arrive in onStartCommand, which drives the aacdecoder MultiPlayer and
 * the AudioTrack that the player reports back. Player callbacks update shared flags, buffer
 * figures and the artist and track parsed from the stream title, and forward them to one listener.
 * Clients bind through LocalBinder, attach that listener and can call broadcastCurrentState to
 * replay cached state. The ongoing notification always uses id 101 on channel "radio_channel". A
 * START intent has to come first, because it creates the notification builder and begins playback,
 * and the other actions depend on both.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.patrypassion.R;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;

public class ForegroundService extends Service implements PlayerCallback
{
    private static final String TAG = ForegroundService.class.getSimpleName();

    /**
     * Its getService hands binding clients this service object itself, so they can call
     * setOnForegroundServiceListener and broadcastCurrentState directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Art found for the latest stream title, plus blurred copies made with radius 40; each may be
     * null, and broadcastCurrentState replays whatever is held here.
     */
    private Bitmap mLargeSongArt;
    private Bitmap mLargeAlbumArt;
    private Bitmap mBlurLargeSongArt;
    private Bitmap mBlurLargeAlbumArt;

    private OnForegroundServiceListener mListener;

    /**
     * mIsRunning is set by playMusic and playerStarted and cleared by stopMusic, playerStopped and
     * playerException. The pause, resume and toggle actions do nothing while it is false.
     */
    private boolean mIsRunning;
    /**
     * True only between a pause and the next resume or toggle; it also stops buffer updates from
     * reaching the listener.
     */
    private boolean mIsPausing;
    private boolean mIsPlaying;

    /**
     * Latest buffer fill and capacity in milliseconds from playerPCMFeedBuffer, kept so they can
     * be replayed later.
     */
    private int mAudioBufferSizeMs;
    private int mAudioBufferCapacityMs;

    private String mArtist;
    private String mTrack;
    /**
     * Raw key and value of the latest StreamTitle; metadata is replayed only once both are
     * non-empty.
     */
    private String mKey;
    private String mValue;

    private String mUrl;

    private MultiPlayer mMultiPlayer;
    private AudioTrack mAudioTrack;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The service itself receives every PlayerCallback event from this player.
        mMultiPlayer = new MultiPlayer(this, 2000, 700);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Both PendingIntents use request code 0 and flags 0, so later calls match the existing
        // pending intents. The player one sends FOREGROUND_SERVICE_PLAYER_ACTION back into this
        // same method.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent playerIntent = new Intent(this, ForegroundService.class);
        playerIntent.setAction("FOREGROUND_SERVICE_PLAYER_ACTION");
        PendingIntent playerPendingIntent = PendingIntent.getService(this, 0, playerIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        // A START_STICKY restart can deliver a null intent, and an intent may have no action; both
        // skip straight to the return.
        if (intent != null) {
            if (intent.getAction() != null) {
                switch (intent.getAction())
                {
                    case "FOREGROUND_SERVICE_START_SERVICE":

                        Log.i(TAG, "Received Start Foreground Intent ");

                        mUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM");

                        // Playback starts asynchronously: mIsRunning is already true here, but
                        // mAudioTrack stays null until playerAudioTrackCreated runs.
                        playMusic(mUrl);

                        // Builder code

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Notification channels are needed from API 26 on; IMPORTANCE_LOW
                            // shows the notification without sound.
                            int importance = NotificationManager.IMPORTANCE_LOW;
                            NotificationChannel notificationChannel = new NotificationChannel("radio_channel", Info.StationName, importance);
                            mNotificationManager.createNotificationChannel(notificationChannel);
                        }

                        mNotificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
                                .setContentTitle(Info.StationName)
                                .setTicker(Info.StationName)
                                .setContentText(Info.StationName)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(android.R.drawable.ic_media_pause, "Pause", playerPendingIntent);
                        // Id 101 has to match the notify and cancel calls elsewhere, so that later
                        // updates replace this foreground notification.
                        startForeground(101, mNotificationBuilder.build());
                        break;

                    case "FOREGROUND_SERVICE_STOP_SERVICE":
                        Log.i(TAG, "Received Stop Foreground Intent");

                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                        {
                            mAudioTrack.flush();
                            mAudioTrack.play();
                        }

                        // Same teardown as forceStopAll. When the system destroys the service,
                        // onDestroy also reports PLAYER_STOPPED to the listener.
                        stopMusic();
                        stopForeground(true);
                        stopSelf();
                        mNotificationManager.cancel(101);
                        break;

                    case "FOREGROUND_SERVICE_RESUME_SERVICE":
                        Log.i(TAG, "Received Resume Foreground Intent");

                        // Acts only while playback is running. If no initialized AudioTrack has
                        // been handed over yet, the request tears the whole service down instead
                        // of resuming.
                        if (mIsRunning)
                        {
                            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                mIsPausing = false;
                                mAudioTrack.play();

                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");

                                // Rebuilds the notification so its action button reads Pause
                                // again.
                                changeNotificationState(pendingIntent, playerPendingIntent);
                            }
                            else
                            {
                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");

                                forceStopAll();
                            }
                        }
                        break;

                    case "FOREGROUND_SERVICE_PAUSE_SERVICE":
                        Log.i(TAG, "Received Pause Foreground Intent");

                        // Mirrors resume: with a usable AudioTrack it pauses and switches the
                        // button to Play; without one it stops everything.
                        if (mIsRunning)
                        {
                            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                mIsPausing = true;
                                mAudioTrack.pause();

                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");

                                changeNotificationState(pendingIntent, playerPendingIntent);
                            }
                            else
                            {
                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");

                                forceStopAll();
                            }
                        }
                        break;

                    case "FOREGROUND_SERVICE_PLAYER_ACTION":
                        Log.i(TAG, "Clicked Play/Pause");

                        if (mIsRunning)
                        {
                            if(mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                // The flag is flipped first and then decides the branch. For
                                // example, true after a pause becomes false, so play() runs and
                                // the listener hears RESUMED.
                                mIsPausing = !mIsPausing;

                                if (mIsPausing)
                                {
                                    mAudioTrack.pause();

                                    if (mListener != null)
                                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                                }
                                else
                                {
                                    mAudioTrack.play();

                                    if (mListener != null)
                                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                                }

                                changeNotificationState(pendingIntent, playerPendingIntent);
                            }
                            else
                            {
                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");

                                forceStopAll();
                            }
                        }
                        break;
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Builds a new builder instead of editing mNotificationBuilder, so the notification goes back
     * to the station logo and name. The single action shows Play while paused and Pause otherwise,
     * and always fires playerPendingIntent.
     */
    private void changeNotificationState(PendingIntent pendingIntent, PendingIntent playerPendingIntent)
    {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        // Builder code
        mNotificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
            .setContentTitle(Info.StationName)
            .setTicker(Info.StationName)
            .setContentText(Info.StationName)
            .setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .addAction(
                    mIsPausing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                    mIsPausing ? "Play" : "Pause",
                    playerPendingIntent);

        mNotificationManager.notify(101, mNotificationBuilder.build());
    }

    /**
     * Stops the player, leaves the foreground state, ends the service and removes notification
     * 101. Used when a control intent finds no initialized AudioTrack.
     */
    private void forceStopAll()
    {
        Log.i(TAG, "FORCE_STOP_ALL");
        stopMusic();
        stopForeground(true);
        stopSelf();
        mNotificationManager.cancel(101);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "In onDestroy");

        // Repeats the teardown for the case where the service ends without a stop intent, then
        // tells the listener that playback stopped.
        stopForeground(true);
        stopMusic();

        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void playerStarted()
    {
        Log.d(TAG, "playerStarted");

        // Clears any pause left from earlier, so the first buffer updates of a new stream reach
        // the listener.
        mIsRunning = true;
        mIsPausing = false;

        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STARTED");
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
    {
        Log.d(TAG, "playerPCMFeedBuffer");

        mIsPlaying = isPlaying;
        mAudioBufferSizeMs = audioBufferSizeMs;
        mAudioBufferCapacityMs = audioBufferCapacityMs;

        // Figures are still cached while paused but not forwarded, so the listener sees no buffer
        // changes during a pause.
        if (mListener != null && !mIsPausing)
            mListener.onPlayerPCMFeedBufferChanged(mIsPlaying, mAudioBufferSizeMs, mAudioBufferCapacityMs);
    }

    @Override
    public void playerStopped(int frames)
    {
        Log.d(TAG, "playerStopped");

        // Only the flag and the listener change here; the service and its notification stay up.
        mIsRunning = false;

        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
    }

    @Override
    public void playerException(Throwable throwable)
    {
        Log.d(TAG, "playerException");

        mIsRunning = false;

        if (mListener != null)
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_EXCEPTION");
    }

    @Override
    public void playerMetadata(String key, String value)
    {
        Log.d(TAG, "playerMetadata: key = " + key + ", value = " + value);

        // Only StreamTitle entries are handled; any other key is logged and ignored.
        if ("StreamTitle".equals(key))
        {
            mKey = key;
            mValue = value;
            mArtist = getArtistFromAAC(value);
            mTrack = getTrackFromAAC(value);

            Log.d(TAG, "playerMetadata: artist = " + mArtist + ", track = " + mTrack);

            // The search keyword is the artist and track joined by a space, e.g. "Queen Bohemian
            // Rhapsody".
            String keyword = mArtist + " " + mTrack;

            MIItunesScraper itunesScraperSong = new MIItunesScraper(keyword, "song");
            mLargeSongArt = itunesScraperSong.getiTunesLargeAlbumArt();

            Log.d(TAG, "playerMetadata: largeAlbumArt song = " + mLargeSongArt);

            // The song search is tried first. If it finds art, the album art is cleared and the
            // song art becomes the icon. If not, the album search runs; if that also finds
            // nothing, the station logo is used below.
            if (mLargeSongArt != null)
            {
                mLargeAlbumArt = null;
                mBlurLargeSongArt = MIFastBlur.doBlur(mLargeSongArt, 40, false);

                Bitmap largeSongArt = Bitmap.createScaledBitmap(mLargeSongArt, 100, 100, false);
                mNotificationBuilder.setLargeIcon(largeSongArt);
            }
            else
            {
                MIItunesScraper itunesScraperAlbum = new MIItunesScraper(keyword, "album");
                mLargeAlbumArt = itunesScraperAlbum.getiTunesLargeAlbumArt();
                Log.d(TAG, "playerMetadata: largeAlbumArt album = " + mLargeAlbumArt);

                mBlurLargeSongArt = null;
            }

            mNotificationBuilder.setContentText(mArtist + " - " + mTrack);

            // When the song search already succeeded, mLargeAlbumArt is null here and the icon set
            // above is kept.
            if (mLargeAlbumArt != null)
            {
                mBlurLargeAlbumArt = MIFastBlur.doBlur(mLargeAlbumArt, 40, false);

                Bitmap largeAlbumArt = Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false);
                mNotificationBuilder.setLargeIcon(largeAlbumArt);
            }
            else
            {
                if (mLargeSongArt == null)
                {
                    mBlurLargeAlbumArt = null;

                    Bitmap defaultAlbumArt = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo),
                            100,
                            100,
                            false);

                    mNotificationBuilder.setLargeIcon(defaultAlbumArt);
                }
            }

            // The final content text is the raw stream title, e.g. "Now playing: Queen - Bohemian
            // Rhapsody".
            mNotificationBuilder
                .setContentText("Now playing: " + value)
                .setWhen(0);

            mNotificationManager.notify(101, mNotificationBuilder.build());

            // The listener gets the parsed names and all four bitmaps, and any bitmap may be null.
            if (mListener != null)
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack)
    {
        Log.d(TAG, "playerAudioTrackCreated");

        // The only place mAudioTrack is set; pause, resume and toggle need it to be initialized.
        mAudioTrack = audioTrack;
    }

    /**
     * Replays cached state, for example to a listener that has just attached. Status comes first;
     * buffer figures follow only when running, playing and both values are non-zero; metadata
     * follows once a stream title has been seen.
     */
    public void broadcastCurrentState()
    {
        if (mListener != null)
        {
            mListener.onPlayerStatusChanged(mIsRunning ? "FOREGROUND_SERVICE_PLAYER_STARTED" : "FOREGROUND_SERVICE_PLAYER_STOPPED");

            if (mIsRunning && mIsPlaying && mAudioBufferSizeMs != 0 && mAudioBufferCapacityMs != 0)
                mListener.onPlayerPCMFeedBufferChanged(true, mAudioBufferSizeMs, mAudioBufferCapacityMs);

            if (!TextUtils.isEmpty(mKey) && !TextUtils.isEmpty(mValue))
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
        }
    }

    private void playMusic(String url)
    {
        // Marked running before the asynchronous start so control intents are accepted at once. An
        // exception from playAsync is only printed and leaves mIsRunning true.
        mIsRunning = true;

        try
        {
            mMultiPlayer.playAsync(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopMusic()
    {
        mIsRunning = false;
        mMultiPlayer.stop();
    }

    /**
     * Splits at the first "-", or at the first ":" when there is no dash or it comes first. "Queen
     * - Bohemian Rhapsody (Live)" gives "Queen"; with neither separator the whole trimmed value is
     * returned.
     */
    private String getArtistFromAAC(String value)
    {
        int index = value.indexOf("-");

        if (index <= 0)
            index = value.indexOf(":");

        if (index > 0)
            value = value.substring(0, index);

        return value.trim();
    }

    /**
     * start is just past the separator. For "Queen - Bohemian Rhapsody (Live)", start = 7 and "("
     * is at 26, so substring(7, 26) trims to "Bohemian Rhapsody". With no separator, start is 0
     * and the whole value is kept.
     */
    private String getTrackFromAAC(String value)
    {
        int start = value.indexOf("-") + 1;

        if (start <= 0)
            start = value.indexOf(":") + 1;

        String track = value;

        if (start > 0)
            track = value.substring(start);

        // Cut off a trailing "(...)" or "[...]" suffix, searched in the whole metadata value
        int index = value.indexOf("(");

        if (index > 0 && start <= index)
            track = value.substring(start, index);

        // The "[" cut runs after the "(" cut and replaces it, so "A - B (x) [y]" yields "B (x)". A
        // bracket at or before start is ignored.
        index = value.indexOf("[");

        if (index > 0 && start <= index)
            track = value.substring(start, index);

        return track.trim();
    }

    private Bitmap blurBitmap(Bitmap bitmap)
    {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return newBitmap;
    }

    /**
     * Only one listener is held; each call replaces the previous one, and null stops all
     * callbacks.
     */
    public void setOnForegroundServiceListener(OnForegroundServiceListener listener)
    {
        mListener = listener;
    }

    public class LocalBinder extends Binder
    {
        public ForegroundService getService()
        {
            return ForegroundService.this;
        }
    }

    /**
     * Status strings are the FOREGROUND_SERVICE_PLAYER_* values sent by this service.
     */
    public interface OnForegroundServiceListener
    {
        void onPlayerStatusChanged(String status);
        void onPlayerMetadataChanged(String artist, String title, Bitmap songArt, Bitmap blurSongArt, Bitmap albumArt, Bitmap blurAlbumArt);
        void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);
    }
}
