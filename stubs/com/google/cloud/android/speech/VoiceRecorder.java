// Stand-in for VoiceRecorder of Google's Cloud Speech sample (com.google.cloud.android.speech),
// which no registry serves. Written from the app's caller, mobile.fragments.SearchFragment.
// It opens no microphone (the speech service it feeds drops the audio anyway): once started it
// reports, on the main thread, a voice that starts and ends with nothing recorded.
package com.google.cloud.android.speech;

import android.os.Handler;
import android.os.Looper;

/**
 * Listens for a voice and reports it through its {@link Callback}.
 */
public class VoiceRecorder {

	private static final int SAMPLE_RATE = 16000;

	/** Voice events; every method does nothing by default. */
	public static abstract class Callback {

		/** A voice started; the recognition should start. */
		public void onVoiceStart() {
		}

		/** A chunk of the voice was recorded. */
		public void onVoice(byte[] data, int size) {
		}

		/** The voice ended; the recognition should finish. */
		public void onVoiceEnd() {
		}
	}

	private final Callback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public VoiceRecorder(Callback callback) {
		mCallback = callback;
	}

	/** Starts listening: reports onVoiceStart and, as nothing can be recorded, onVoiceEnd. */
	public void start() {
		// Posted to the main thread here; the sample's recorder calls back from its own recording
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallback.onVoiceStart();
				mCallback.onVoiceEnd();
			}
		});
	}

	/** Stops listening; events not yet reported are dropped. */
	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
	}

	/** The sample rate of the recorded audio, in Hz. */
	public int getSampleRate() {
		return SAMPLE_RATE;
	}
}
