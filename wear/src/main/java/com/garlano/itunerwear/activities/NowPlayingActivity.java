/*
 * Shows what is playing, read from a Wearable data item at a fixed path, with play, stop and
 * favorite buttons that send messages through Data. The client is built once in onStart and
 * connected; onConnected resolves the item's URI and reads it once, and also registers this
 * activity as a data listener so later changes at the same path arrive in onDataChanged. Both
 * routes end in loadPlayerData, which sets the texts, picks the visible controls from the play
 * state and loads the image asset asynchronously. onDestroy removes the listener and disconnects.
 */
package com.garlano.itunerwear.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.itunerwear.R;
import com.garlano.itunerwear.data.Data;
import com.garlano.itunerwear.utils.Constants;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NowPlayingActivity extends Activity implements View.OnClickListener, DataApi.DataListener,
		GoogleApiClient.ConnectionCallbacks {
	
	/**
	 * Wait for the image asset's file descriptor, 20 seconds.
	 */
	private static final int IMAGE_LOAD_TIMEOUT_MS = 20000;
	/**
	 * Wait for the one-time read of the metadata item after connecting, 5 seconds.
	 */
	private static final int DATA_RETRIEVE_TIMEOUT_MS = 5000;
	
	/**
	 * Built on the first onStart and reused, then reconnected, on each later start.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	private ImageView mIvMetadata;
	private TextView mTvMetadataTitle;
	private TextView mTvMetadataSubtitle;
	private ProgressBar mPbLoadingBar;
	private ImageButton mIbPlay;
	private ImageButton mIbStop;
	private ImageButton mIbFavorite;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_now_playing);
		
		mIvMetadata = (ImageView) findViewById(R.id.iv_metadata);
		mTvMetadataTitle = (TextView) findViewById(R.id.tv_metadata_title);
		mTvMetadataSubtitle = (TextView) findViewById(R.id.tv_metadata_subtitle);
		mPbLoadingBar = (ProgressBar) findViewById(R.id.pb_loading_bar);
		
		mIbPlay = (ImageButton) findViewById(R.id.ib_player_play);
		mIbPlay.setOnClickListener(this);
		mIbStop = (ImageButton) findViewById(R.id.ib_player_stop);
		mIbStop.setOnClickListener(this);
		mIbFavorite = (ImageButton) findViewById(R.id.ib_player_fav);
		mIbFavorite.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener registered in onConnected is removed only while the client is still
		// connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Wearable.DataApi.removeListener(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addApi(Wearable.API)
					.build();
		}
		mGoogleApiClient.connect();
	}
	
	/**
	 * Synchronized on the activity so the one-time read and listener deliveries cannot run this
	 * body at the same time.
	 */
	private synchronized void loadPlayerData(GoogleApiClient googleApiClient, DataMap dataMap) {
		
		Asset asset = dataMap.getAsset("com.garlano.mytunerwear.extra.metadata.image");
		final String metadataTitle = dataMap.getString("com.garlano.mytunerwear.extra.metadata.title");
		final String metadataSubtitle = dataMap.getString("com.garlano.mytunerwear.extra.metadata.subtitle");
		final int playState = dataMap.getInt("com.garlano.mytunerwear.extra.metadata.playing");
		final boolean isFavorite = dataMap.getBoolean("com.garlano.mytunerwear.extra.metadata.isfavorite");

		// Filled heart icon when the current item is a favorite, outline otherwise.
		mIbFavorite.setImageResource(isFavorite ? R.drawable.action_favorites_filled : R.drawable.action_favorites);
		
		// Posted to the UI thread because the caller's thread is not known here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTvMetadataTitle.setText(metadataTitle);
				mTvMetadataSubtitle.setText(metadataSubtitle);
				// Play state as sent by the phone: 2 playing, 1 loading, 0 and 3 stopped
				if ((metadataTitle == null || metadataTitle.isEmpty())
						&& (metadataSubtitle == null || metadataSubtitle.isEmpty())){
					// No title and no subtitle means nothing is loaded, so every control is
					// hidden.
					mIbPlay.setVisibility(View.GONE);
					mIbStop.setVisibility(View.GONE);
					mIbFavorite.setVisibility(View.GONE);
					mPbLoadingBar.setVisibility(View.GONE);
				} else if (playState == Constants.PLAYER_STATE_PLAYING) {
					// Playing: stop and favorite shown, play hidden.
					mIbPlay.setVisibility(View.GONE);
					mIbStop.setVisibility(View.VISIBLE);
					mIbFavorite.setVisibility(View.VISIBLE);
					mPbLoadingBar.setVisibility(View.GONE);
				} else if (playState == Constants.PLAYER_STATE_LOADING) {
					// Loading: only the progress bar shows, so no command can be sent mid-load.
					mIbPlay.setVisibility(View.GONE);
					mIbStop.setVisibility(View.GONE);
					mIbFavorite.setVisibility(View.GONE);
					mPbLoadingBar.setVisibility(View.VISIBLE);
				} else if ((playState == Constants.PLAYER_STATE_STOPED)
						|| (playState == Constants.PLAYER_STATE_PAUSED)) {
					// Stopped or paused shows play and favorite; a state matching no branch leaves
					// visibility from the previous update.
					mIbPlay.setVisibility(View.VISIBLE);
					mIbStop.setVisibility(View.GONE);
					mIbFavorite.setVisibility(View.VISIBLE);
					mPbLoadingBar.setVisibility(View.GONE);
				}
			}
		});
		
		// Resolves the asset to a stream, waiting up to IMAGE_LOAD_TIMEOUT_MS; a failure or
		// timeout leaves the previous image in place.
		Wearable.DataApi.getFdForAsset(googleApiClient, asset).setResultCallback(
				new ResultCallbacks<DataApi.GetFdForAssetResult>() {
					@Override
					public void onSuccess(@NonNull DataApi.GetFdForAssetResult getFdForAssetResult) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decode at full 32-bit colour rather than a reduced format.
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						final Bitmap metadataImage = BitmapFactory.decodeStream(getFdForAssetResult.getInputStream(), null, options);
						// Released once decoding has consumed the stream.
						getFdForAssetResult.release();
						mIvMetadata.setImageBitmap(metadataImage);
					}
					@Override
					public void onFailure(@NonNull Status status) {
						/* Do nothing for now */
					}
				}, IMAGE_LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void onClick(View v) {
		// Each button sends one command; the screen changes only when updated metadata comes back
		// through onDataChanged.
		switch (v.getId()) {
		case R.id.ib_player_play:
			Data.sendMessageStartPlaying(mGoogleApiClient);
			break;
		case R.id.ib_player_stop:
			Data.sendMessageStopPlaying(mGoogleApiClient);
			break;
		case R.id.ib_player_fav:
			Data.sendMessageToggleFavorite(mGoogleApiClient);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// Frozen copies stay valid after the event buffer is released at the end of this callback.
		List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
		for (DataEvent event : events) {
			DataItem item = event.getDataItem();

			String path = null;
			Uri uri = item.getUri();
			if (uri != null) {
				path = uri.getPath();
			}
			
			// Only the current-metadata path refreshes the screen; items at other paths are
			// ignored.
			if (path != null && "/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/".equals(path)) {
				DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
				DataMap dataMap = dataMapItem.getDataMap();
				loadPlayerData(mGoogleApiClient, dataMap);
			}
		}
	}

	@Override
	public void onConnected(@Nullable Bundle b) {
		// Resolves the fixed path to a full URI, then reads the item once with a 5 second limit; a
		// null item leaves the screen unfilled until the listener delivers a change.
		Data.getUriForDataItem(mGoogleApiClient, "/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/", new Data.UriResultListener() {
			
			@Override
			public void onGetUriSuccess(Uri metadataUri) {
				Wearable.DataApi.getDataItem(mGoogleApiClient, metadataUri)
						.setResultCallback(new ResultCallbacks<DataApi.DataItemResult>() {
							@Override
							public void onSuccess(@NonNull DataApi.DataItemResult dataItemResult) {
								DataItem metadataItem = dataItemResult.getDataItem();
								if (metadataItem != null) {
									DataMapItem metadataDataMapItem = DataMapItem.fromDataItem(metadataItem);
									DataMap metadataDataMap = metadataDataMapItem.getDataMap();
									loadPlayerData(mGoogleApiClient, metadataDataMap);
								}
							}
							
							@Override
							public void onFailure(@NonNull Status status) {
								
							}
						}, DATA_RETRIEVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			}
			
			@Override
			public void onGetUriFailure() {
				
			}
		});
		
		// Registered after the one-time read is requested so that later changes to the metadata
		// also refresh the screen.
		Wearable.DataApi.addListener(mGoogleApiClient, this);
	}

	@Override
	public void onConnectionSuspended(int i) {
		
	}
}
