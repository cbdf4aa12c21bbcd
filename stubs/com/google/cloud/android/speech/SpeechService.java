// Stand-in for SpeechService of Google's Cloud Speech sample (com.google.cloud.android.speech),
// which no registry serves. Written from the app's caller, mobile.fragments.SearchFragment.
// The recognition backend is a remote host that is not reached from here: the service drops the
// audio and recognises nothing, unless a test hands it a transcript (setTestTranscript).
package com.google.cloud.android.speech;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A bound service that turns recorded speech into text for its listeners.
 */
public class SpeechService extends Service {

	/** Hears the recognised text; only {@code isFinal} results end a recognition. */
	public interface Listener {

		void onSpeechRecognized(String text, boolean isFinal);
	}

	private static String sTestTranscript;

	private final IBinder mBinder = new SpeechBinder();
	private final List<Listener> mListeners = new ArrayList<>();

	/** The service behind the binder that {@link #onBind} handed out. */
	public static SpeechService from(IBinder binder) {
		return ((SpeechBinder) binder).getService();
	}

	/** Test only: the next recognition that finishes delivers this text as its final result. */
	public static void setTestTranscript(String text) {
		sTestTranscript = text;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	/** Starts a recognition of audio at that sample rate. There is no backend to open. */
	public void startRecognizing(int sampleRate) {
	}

	/** Feeds the recognition a chunk of audio; without a backend it is dropped. */
	public void recognize(byte[] data, int size) {
	}

	/** Ends the recognition: listeners hear the test transcript, if one was handed in. */
	public void finishRecognizing() {
		String text = sTestTranscript;
		sTestTranscript = null;
		if (text == null) {
			return;
		}
		for (Listener listener : new ArrayList<>(mListeners)) {
			listener.onSpeechRecognized(text, true);
		}
	}

	private class SpeechBinder extends Binder {

		SpeechService getService() {
			return SpeechService.this;
		}
	}
}
