// Stand-in for the AAC Decoder library's MultiPlayer, which no registry serves: plays an Icecast MP3 stream through
// JLayer on a thread of its own, reporting to the PlayerCallback
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MultiPlayer
{
    private static final Pattern METADATA = Pattern.compile("(\\w+)='(.*?)';");

    private final PlayerCallback mCallback;
    private final int mAudioBufferCapacityMs;
    private volatile Thread mThread;

    /**
     * decodeBufferCapacityMs is ignored here, while the library sizes its decode buffer with it.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs)
    {
        mCallback = callback;
        mAudioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void playAsync(final String url)
    {
        mThread = new Thread(() -> play(url));
        mThread.start();
    }

    public void stop()
    {
        mThread = null;
    }

    private void play(String url)
    {
        AudioTrack track = null;
        long frames = 0;
        long startMs = System.currentTimeMillis();

        try
        {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");

            // Only MP3 is accepted here; the library's MultiPlayer also plays AAC streams.
            if (!"audio/mpeg".equals(connection.getContentType()))
                throw new IOException("Not an MP3 stream: " + connection.getContentType());

            Bitstream bitstream = new Bitstream(new IcyInputStream(connection.getInputStream(), connection.getHeaderFieldInt("icy-metaint", 0)));
            Decoder decoder = new Decoder();
            Header header;

            while (mThread == Thread.currentThread() && (header = bitstream.readFrame()) != null)
            {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                int rate = output.getSampleFrequency();
                int channels = output.getChannelCount();

                if (track == null)
                {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                            channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, rate * channels * 2 * mAudioBufferCapacityMs / 1000,
                            AudioTrack.MODE_STREAM);
                    mCallback.playerAudioTrackCreated(track);
                    track.play();
                    mCallback.playerStarted();
                }

                byte[] pcm = new byte[output.getBufferLength() * 2];
                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(output.getBuffer(), 0, output.getBufferLength());
                track.write(pcm, 0, pcm.length);
                frames += output.getBufferLength() / channels;

                // What is decoded ahead of real time: a full buffer waits, as a device's AudioTrack would
                long bufferedMs = frames * 1000 / rate - (System.currentTimeMillis() - startMs);

                if (bufferedMs < 0)
                    startMs -= bufferedMs;
                else if (bufferedMs > mAudioBufferCapacityMs)
                    Thread.sleep(bufferedMs - mAudioBufferCapacityMs);

                mCallback.playerPCMFeedBuffer(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING,
                        (int) Math.max(0, Math.min(bufferedMs, mAudioBufferCapacityMs)), mAudioBufferCapacityMs);
            }
        }
        catch (Exception e)
        {
            mCallback.playerException(e);
            return;
        }
        finally
        {
            if (track != null)
                track.stop();
        }

        mCallback.playerStopped((int) frames);
    }

    // Hands the icy metadata's key='value'; pairs to playerMetadata, the audio on
    private class IcyInputStream extends FilterInputStream
    {
        private final int mMetaInt;
        private int mLeft;

        IcyInputStream(InputStream in, int metaInt)
        {
            super(in);
            mMetaInt = metaInt;
            mLeft = metaInt;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (mMetaInt > 0 && mLeft == 0)
            {
                int size = in.read();

                if (size < 0)
                    return -1;

                Matcher matcher = METADATA.matcher(new String(in.readNBytes(size * 16), StandardCharsets.ISO_8859_1));

                while (matcher.find())
                    mCallback.playerMetadata(matcher.group(1), matcher.group(2));

                mLeft = mMetaInt;
            }

            int n = in.read(b, off, mMetaInt > 0 ? Math.min(len, mLeft) : len);

            if (n > 0)
                mLeft -= n;

            return n;
        }
    }
}
