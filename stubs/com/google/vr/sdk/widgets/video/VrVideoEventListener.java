// Stand-in for VrVideoEventListener of the Google VR SDK, which no registry serves.
// Written from the app's caller, GvrVideoPlayer, which overrides the methods it needs.
package com.google.vr.sdk.widgets.video;

/**
 * Events of a {@link VrVideoView}. Every method does nothing by default.
 */
public abstract class VrVideoEventListener {

	/** The view was tapped. */
	public void onClick() {
	}

	/** The video played to its end. */
	public void onCompletion() {
	}

	/** The video given to {@link VrVideoView#loadVideo} is ready and playing. */
	public void onLoadSuccess() {
	}

	/** The video given to {@link VrVideoView#loadVideo} could not be read. */
	public void onLoadError(String errorMessage) {
	}

	/** Called while the video plays, about ten times a second. */
	public void onNewFrame() {
	}
}
