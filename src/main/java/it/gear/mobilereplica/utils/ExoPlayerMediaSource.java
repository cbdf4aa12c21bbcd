/*
 * Chooses an ExoPlayer MediaSource for a URI from its inferred stream type: DASH, SmoothStreaming,
 * HLS or progressive. The data-source factories read local and content URIs directly and hand HTTP
 * URIs to an HTTP factory whose user agent carries the package name. Each buildMediaSource call
 * replaces the shared static factory, so it holds the one from the latest call.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerMediaSource {

	private static Handler mainHandler = new Handler();
	private static DataSource.Factory mediaDataSourceFactory;
	
	public static MediaSource buildMediaSource(Context context, Uri uri, String overrideExtension) {
		
		 mediaDataSourceFactory = buildDataSourceFactory(context, true);
		 // A non-empty override is turned into an extension, so "m3u8" is inferred as ".m3u8" and
		 // gives HLS; a null or empty override falls back to the URI's own path.
		 int stream_type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
			      : Util.inferContentType("." + overrideExtension);
		 
		 switch (stream_type) {
		    case C.TYPE_DASH:
		      // Chunk downloads use the bandwidth-metered factory, while the manifest is loaded
		      // through a second factory built without a meter.
		      return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
		          buildDataSourceFactory(context, false)).createMediaSource(MediaItem.fromUri(uri));
		    case C.TYPE_SS:
		      return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
		          buildDataSourceFactory(context, false)).createMediaSource(MediaItem.fromUri(uri));
		    case C.TYPE_HLS:
		      return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
		    case C.TYPE_OTHER:
		      return new ProgressiveMediaSource.Factory(mediaDataSourceFactory,
		          new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
		    // Any other inferred type is logged and null is returned, so callers must check the
		    // result before preparing a player.
		    default: {
		      Log.d("--ExoPlayer--", "Unsupported type: " + stream_type);
		      return null;
		    }
		 }
	}
	
	  /** Returns a {@link DataSource.Factory}. */
	private static DataSource.Factory buildDataSourceFactory(Context context, boolean useBandwidthMeter) {
	    // true creates a fresh DefaultBandwidthMeter for each call; false passes null, so nothing
	    // reports transfer measurements.
	    return buildDataSourceFactory(context, useBandwidthMeter ? new DefaultBandwidthMeter() : null);
	}

	  /** Returns a {@link DataSource.Factory}. */
	private static DataSource.Factory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
		
		// The same meter, or null, goes to both the outer factory and the HTTP factory it
		// delegates to.
		return new DefaultDataSourceFactory(context, bandwidthMeter, buildHttpDataSourceFactory(context, bandwidthMeter));
	}

	  /** Returns a {@link HttpDataSource.Factory}. */
	private static HttpDataSource.Factory buildHttpDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
		
		return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.getPackageName()), bandwidthMeter);
	}

}
