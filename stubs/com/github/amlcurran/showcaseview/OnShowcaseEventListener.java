// Stand-in for OnShowcaseEventListener of amlcurran's ShowcaseView library, replaced with the
// members the app calls (see ShowcaseView): the methods MobileReplicaActivity implements.
package com.github.amlcurran.showcaseview;

/**
 * Hears a ShowcaseView appear and go.
 */
public interface OnShowcaseEventListener {

	/** The showcase starts hiding. */
	void onShowcaseViewHide(ShowcaseView showcaseView);

	/** The showcase is gone. */
	void onShowcaseViewDidHide(ShowcaseView showcaseView);

	/** The showcase is shown. */
	void onShowcaseViewShow(ShowcaseView showcaseView);
}
