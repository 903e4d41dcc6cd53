package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.LoadingHelper;
import com.fenlerel.msdict.viewer.download.PreviewRequest;

import java.io.InputStream;

/**
 * Plays the sound of a dictionary address: "key?data&idx=N" (or "key?audio&idx=N") is a sound blob
 * of the dictionary, played by AudioPlayer; "key?audio&txt=word" is the headword's sound, which the engine fetches
 * from the dictionary's audio server (or its cache) and plays itself. Failures show ErrorDialogs'
 * messages; the listener (the sound icon's progress) hears when it is over.
 */
public class SoundRequest extends PreviewRequest {
    private final Activity activity;
    private final LoadingHelper.LoadListener listener;
    /**
     * True once AudioPlayer has taken the stream; from then on the player, which holds the
     * listener, reports the end.
     */
    private boolean streamed;

    public SoundRequest(Activity activity, String url, LoadingHelper.LoadListener listener) {
        super(url);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected Context getContext() {
        return activity;
    }

    /** format is the blob's sound format (2 Speex, 3 Opus). */
    @Override
    public void onStreamLoaded(String url, int format, InputStream stream) {
        streamed = AudioPlayer.play(activity, format, stream, listener);
        if (!streamed)
            ErrorDialogs.showErrorMessage(activity, activity.getString(R.string.msg_unsupported_file_format), null);
    }

    @Override
    public void onWordNotFound(String word) {
        ErrorDialogs.showErrorMessage(activity, activity.getString(R.string.msg_no_sound, word), null);
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
        ErrorDialogs.showError(activity, error);
    }

    @Override
    public void onComplete() {
        // A sound handed to the player ends through the player. Otherwise (unsupported format,
        // error, no stream) the listener hears the end here.
        if (!streamed && listener != null)
            listener.onFinish();
    }
}
