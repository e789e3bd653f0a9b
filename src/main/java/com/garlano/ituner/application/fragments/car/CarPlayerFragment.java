/*
 * Drives a car player screen. It shows the current playable's title and subtitle or progress,
 * toggles play and stop, steps to the next or previous item through CarPlaylistManager, and offers
 * hold-to-repeat rewind and fast forward. All state is read from the static MediaService instance,
 * and the views refresh on broadcast events received between onStart and onStop. Seeking runs as a
 * handler loop: touch down queues a message, and each handled message seeks one step and queues
 * the next 100 ms later while seek returns true. Touch up or cancel clears the queue.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.Locale;

public class CarPlayerFragment extends Fragment {

	/**
	 * Each seek step moves 2000 ms and repeats every 100 ms while held. Holding for one second is
	 * about 10 steps, or roughly 20 seconds of media.
	 */
	private static final int SEEK_DELTA = 2 * 1000;
	private static final int SEEK_DELAY = 100;

	/**
	 * These serve both as Message.what codes for the handler and as the direction passed to seek.
	 */
	private static final int SEEK_BACK = 1;
	private static final int SEEK_FRONT = 2;

	private TextView mTvTitle;
	private TextView mTvSubtitle;
	private ImageButton mIbPlay;
	private ImageButton mIbStop;
	private ImageButton mIbNext;
	private ImageButton mIbPrevious;
	private ImageButton mIbRewind;
	private ImageButton mIbFastForward;

	private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			switch (action) {
				case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
				case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
				case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED":
				case "com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED":
					updateButtons();
					updatePlayerTitles();
					// The buffer percentage is read for every event in this group and is -1 when
					// the extra is absent. updatePlayerProgress treats -1 like 100 and shows no
					// percentage.
					int percentage = intent.getIntExtra("com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", -1);
					updatePlayerProgress(percentage);
					break;

				// Previous and next broadcasts take the same path as the on-screen buttons.
				case "com.garlano.mytuner.events.CAR_PLAY_PREV":
					goToPrevious();
					break;

				case "com.garlano.mytuner.events.CAR_PLAY_NEXT":
					goToNext();
					break;

			}
		}
	};
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps do nothing while no MediaService instance exists.
			if (MediaService.sService != null) {
				int id = v.getId();
				if (id == R.id.ib_car_play) {
					// Play and stop send the same toggle command. updateButtons keeps only one of
					// the two visible, based on the player state.
					MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "JLR");
				} else if (id == R.id.ib_car_stop) {
					MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "JLR");
				} else if (id == R.id.ib_car_previous) {
					goToPrevious();
				} else if (id == R.id.ib_car_next) {
					goToNext();
				}
			}
		}
	};

	/**
	 * Runs the repeating seek loop and holds this fragment directly. Pending messages are removed
	 * on touch up or cancel.
	 */
	private final CarPlayerHandler mHandler =  new CarPlayerHandler(this);

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			int id = v.getId();

			switch (action) {
				case MotionEvent.ACTION_DOWN:

					if (id == R.id.ib_car_rewind) {
						// Clears any pending step in either direction first, so pressing one seek
						// button ends the other's loop.
						mHandler.removeCallbacksAndMessages(null);
						queueNextSeek(SEEK_DELAY, SEEK_BACK);
					} else if (id == R.id.ib_car_fast_forward) {
						mHandler.removeCallbacksAndMessages(null);
						queueNextSeek(SEEK_DELAY, SEEK_FRONT);
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (id == R.id.ib_car_rewind ||
							id == R.id.ib_car_fast_forward) {

						mHandler.removeCallbacksAndMessages(null);
					}
					break;
			}
			// Every event is consumed so the button keeps getting the UP or CANCEL of the same
			// gesture, which is what ends the loop.
			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_car_player, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		if (rootView != null) {
			mTvTitle = (TextView) rootView.findViewById(R.id.tv_metadata_title);
			mTvSubtitle = (TextView) rootView.findViewById(R.id.tv_metadata_subtitle);

			mIbPlay = (ImageButton) rootView.findViewById(R.id.ib_car_play);
			if (mIbPlay != null) {
				mIbPlay.setOnClickListener(mOnClickListener);
			}

			mIbStop = (ImageButton) rootView.findViewById(R.id.ib_car_stop);
			if (mIbStop != null) {
				mIbStop.setOnClickListener(mOnClickListener);
			}

			mIbRewind = (ImageButton) rootView.findViewById(R.id.ib_car_rewind);
			if (mIbRewind != null) {
				mIbRewind.setOnTouchListener(mOnTouchListener);
			}

			mIbFastForward = (ImageButton) rootView.findViewById(R.id.ib_car_fast_forward);
			if (mIbFastForward != null) {
				mIbFastForward.setOnTouchListener(mOnTouchListener);
			}

			mIbPrevious = (ImageButton) rootView.findViewById(R.id.ib_car_previous);
			if (mIbPrevious != null) {
				mIbPrevious.setOnClickListener(mOnClickListener);
			}

			mIbNext = (ImageButton) rootView.findViewById(R.id.ib_car_next);
			if (mIbNext != null) {
				mIbNext.setOnClickListener(mOnClickListener);
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Syncs the views with the service as soon as the fragment starts, before any broadcast
		// arrives.
		updateButtons();
		updatePlayerTitles();

		EventsHelper.registerReceiver(getContext(), mEventReceiver,
				"com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
				"com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
				"com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
				"com.garlano.mytuner.events.USER_SELECTED_UPDATE",
				"com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED",
				"com.garlano.mytuner.events.CAR_PLAY_PREV",
				"com.garlano.mytuner.events.CAR_PLAY_NEXT");
	}

	@Override
	public void onStop() {
		super.onStop();

		EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
	}

	private void updatePlayerTitles() {
		final MediaService mediaService = MediaService.sService;

		// The empty defaults clear the title and subtitle when the service has no current
		// playable.
		CharSequence title = "";
		String originalMetadata;
		CharSequence subtitle = "";

		if (mediaService != null) {

			Playable playable = mediaService.getCurrentPlayable();

			if (playable != null) {
				title = playable.getTitle(getContext());
			}
			// The title is rewritten only when it differs, so frequent events don't restart the
			// scrolling marquee.
			if (mTvTitle != null &&
					!mTvTitle.getText().equals(title)) {

				mTvTitle.setText(title);
				mTvTitle.setSelected(true); // Start marquee
			}

			originalMetadata = mediaService.getCurrentMetadataString();
			if (playable != null) {
				subtitle = playable.getSubTitle(getContext());
			}
			if (mTvSubtitle != null) {
				// The service's metadata string, when present, takes precedence over the
				// playable's own subtitle.
				if (originalMetadata != null) {
					mTvSubtitle.setText(originalMetadata);
				} else {
					mTvSubtitle.setText(subtitle);
				}
			}
		}
	}

	private void updatePlayerProgress(int loadingPercentage) {
		// getString and getActivity need an attached fragment, and broadcasts can reach this
		// method after detachment.
		if(!isAdded()){
			return;
		}
		final MediaService player = MediaService.sService;

		if (player != null) {
			final Playable playable = player.getCurrentPlayable();

			String message = null;

			if (playable != null) {
				int flags = playable.getPlayerTypeFlags();
				if (mTvSubtitle != null) {
					// For a seekable playable that is playing, milliseconds are turned into
					// seconds for the time strings. For example, 65000 and 180000 become 65 and
					// 180. A buffer value of 40 appends "(40%)", while -1 or 100 adds nothing.
					if ((flags & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE && player.isPlaying()) {

						String elapsedTime = Utils.makeTimeString(getActivity(), player.getCurrentPosition() / 1000);
						String duration = Utils.makeTimeString(getActivity(), player.getDuration() / 1000);
						if (loadingPercentage == -1 || loadingPercentage == 100) {
							message = String.format("%s / %s", elapsedTime, duration);
						} else {
							message = String.format("%s / %s (%s%%)", elapsedTime, duration, String.valueOf(loadingPercentage));
						}

						mTvSubtitle.setText(message);
					} else if ((player.isPlaying() || player.isLoading()) && loadingPercentage != 100 && loadingPercentage != -1) {
						message = String.format(Locale.US, "%s (%s%%)", getString(R.string.TRANS_GENERAL_LOADING), loadingPercentage);
						mTvSubtitle.setText(message);
					} else if (player.isLoading()) {
						message = getString(R.string.TRANS_GENERAL_LOADING);
						mTvSubtitle.setText(message);
					} else {
						// With no progress to show, the subtitle falls back to the regular
						// metadata or subtitle text.
						updatePlayerTitles();
					}
				}
			}
		}
	}

	private void updateButtons() {
		final MediaService mediaService = MediaService.sService;
		if (mediaService != null) {
			int state = mediaService.getPlayerState();
			if (mIbStop != null &&
					mIbPlay != null) {
				if (state == MediaService.PLAYER_STATE_LOADING ||
						state == MediaService.PLAYER_STATE_PLAYING) {
					mIbStop.setVisibility(View.VISIBLE);
					mIbPlay.setVisibility(View.INVISIBLE);

				} else {
					mIbStop.setVisibility(View.INVISIBLE);
					mIbPlay.setVisibility(View.VISIBLE);
				}
			}

			final Playable playable = mediaService.getCurrentPlayable();
			if (mIbRewind != null &&
					mIbFastForward != null &&
					playable != null) {

				int flags = playable.getPlayerTypeFlags();
				// The seek buttons appear only while playing a playable flagged seekable.
				// INVISIBLE keeps their layout space so other buttons don't shift.
				if (state == MediaService.PLAYER_STATE_PLAYING &&
						(flags & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE) {

					mIbRewind.setVisibility(View.VISIBLE);
					mIbFastForward.setVisibility(View.VISIBLE);
				} else {
					mIbRewind.setVisibility(View.INVISIBLE);
					mIbFastForward.setVisibility(View.INVISIBLE);
				}
			}

			if (mIbNext != null) {

				boolean enabled;
				// Next and previous are enabled only when the playlist manager reports a neighbour
				// for the current playable.
				enabled = playable != null && CarPlaylistManager.getInstance().hasNext(playable);
				mIbNext.setEnabled(enabled);
				mIbNext.setAlpha(enabled ? 1.0f : 0.2f);
			}
			if (mIbPrevious != null) {

				boolean enabled;
				enabled = playable != null && CarPlaylistManager.getInstance().hasPrevious(playable);
				mIbPrevious.setEnabled(enabled);
				mIbPrevious.setAlpha(enabled ? 1.0f : 0.2f);
			}
		}
	}

	public void goToNext() {
		final MediaService mediaService = MediaService.sService;
		if (mediaService != null) {

			final Playable playable = mediaService.getCurrentPlayable();
			// The current playable is passed even when it is null, and nothing is opened when no
			// next item is returned.
			Playable next = CarPlaylistManager.getInstance().getNext(playable);
			if (next != null) {
				mediaService.open(next, "JLR");
			}
		}
	}

	public void goToPrevious() {
		final MediaService mediaService = MediaService.sService;
		if (mediaService != null) {
			final Playable playable = mediaService.getCurrentPlayable();
			Playable prev = CarPlaylistManager.getInstance().getPrevious(playable);
			if (prev != null) {
				mediaService.open(prev, "JLR");
			}
		}
	}

	/**
	 * Returns true only when the step lands within 0 to the duration, which keeps the loop going.
	 * Hitting either end clamps there and returns false. For example, position 1000 rewound gives
	 * -1000, which seeks to 0 and stops. A step landing exactly on the duration returns true, and
	 * the following step overshoots and stops.
	 */
	private boolean seek(int direction) {

		final MediaService mediaService = MediaService.sService;
		if (mediaService == null ||
				mediaService.getPlayerState() != MediaService.PLAYER_STATE_PLAYING) {

			return false;
		} else {
			int durationMsec = mediaService.getDuration();
			int move = SEEK_DELTA * (direction == SEEK_FRONT ? 1 : -1);

			int position = mediaService.getCurrentPosition() + move;
			if (position < 0) {
				mediaService.seekTo(0);
				return false;
			} else if (position <= durationMsec) {
				mediaService.seekTo(position);
				return true;
			} else {
				mediaService.seekTo(durationMsec);
				return false;
			}

		}
	}

	/**
	 * Does nothing unless the player is playing, so a press while loading or stopped never starts
	 * the loop.
	 */
	private void queueNextSeek(long delay, int direction) {

		final MediaService mediaService = MediaService.sService;
		if (mediaService != null &&
				mediaService.getPlayerState() == MediaService.PLAYER_STATE_PLAYING) {

			final Message msg = mHandler.obtainMessage(direction);
			// Removes any already queued step of the same direction, so at most one step per
			// direction waits in the queue.
			mHandler.removeMessages(direction);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	private static class CarPlayerHandler extends Handler {

		private final CarPlayerFragment mCarPlayerFragment;

		public CarPlayerHandler(CarPlayerFragment carPlayerFragment) {
			mCarPlayerFragment = carPlayerFragment;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SEEK_BACK:
				case SEEK_FRONT:
					// The next step is queued only after a successful one. The loop ends at a
					// boundary, when playback leaves the playing state, or when touch up removes
					// the messages.
					if (mCarPlayerFragment.seek(msg.what)) {
						mCarPlayerFragment.queueNextSeek(SEEK_DELAY, msg.what);
					}
					break;
			}
		}
	}
}
