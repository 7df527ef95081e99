// Stand-in for the AAC Decoder library's PlayerCallback, which no registry serves: what MultiPlayer reports
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback
{
    void playerStarted();
    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);
    void playerStopped(int frames);
    void playerException(Throwable throwable);
    void playerMetadata(String key, String value);
    void playerAudioTrackCreated(AudioTrack audioTrack);
}
