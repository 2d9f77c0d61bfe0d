/*
 * Shows a small floating window that plays cross-promotion videos from the list held by
 * FGMovieDataManager, moves through them in turn, and opens a store page when touched. Three entry
 * points build the window: an inflated layout centred in a given RelativeLayout, the same layout
 * centred on the activity's decor view, or views built in code at a given point and scale. Each
 * then calls startPlayVideo, which binds mCurrentModel to the video view and sets the error,
 * completion and touch listeners. Completion and error both go through playNext, which advances
 * mCurrentModel around the list or removes the window. mView, mVideoView and mAppNameView must be
 * set before startPlayVideo runs, and removeWindowVideos leaves mCurrentModel as it is, so a later
 * play call resumes from the same video.
 */
package com.cyvonor.mutantbox.vidoes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvonor.mutantbox.FGSDK;
import com.cyvonor.mutantbox.R;
import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.events.FGAppEvent;
import com.cyvonor.mutantbox.intf.OnFGSDKCallbackListenner;

import java.util.ArrayList;

import org.json.JSONObject;

public class FGLocalMovieLoader {
	
	private static String TAG = "FGLocalMovieLoader";
	
	/**
	 * Model now playing. It outlives removal of the window and is set to null only when it has
	 * dropped out of a list that still holds several entries.
	 */
	private FGMovieModel mCurrentModel = null;
	private Uri mUri = null;
	/**
	 * Root of the window. Whether it has a parent is how the play methods tell that the window is
	 * already on screen.
	 */
	public FrameLayout mView = null;
	private TextView mAppNameView = null;
	public VideoView mVideoView = null;
	/**
	 * Activity used to launch the shop-link intent from the touch handler.
	 */
	private Activity mActivity = null;
	
	/**
	 * Adds the inflated window centred in reLay at 230 by 318 dp; at density 2 that is 460 by 636
	 * px. Returns null when no videos are available, and returns the attached window unchanged,
	 * without restarting it, when one is already showing.
	 */
	public FrameLayout playWindowVideosPrivate(Activity activity, RelativeLayout reLay) {
		ArrayList<FGMovieModel> lsModels = FGMovieDataManager.getInstance().getAllAvailableWindowVideos();
		if (lsModels == null || lsModels.size() == 0) {
			return null;
		}
		// A window that is already attached is reused as is. A detached one is rebuilt from a
		// fresh inflation.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				return mView;
			}
		}

		// The first video is picked only when no earlier model is kept, so a rebuilt window
		// carries on from the last model.
		if (mCurrentModel == null) {
			mCurrentModel = lsModels.get(0);
		}

		LayoutInflater inflater = LayoutInflater.from(activity);
		mView = (FrameLayout)inflater.inflate(R.layout.video_layout, null);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		float window_width = 230 * dm.density;
		float window_height = 318 * dm.density;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
 		params.width = (int) window_width;
		params.height = (int) window_height;
		reLay.addView(mView, params);
		mVideoView = mView.findViewById(R.id.videoView);
		mAppNameView = mView.findViewById(R.id.app_name_label);

		// VideoView draws on its own surface. Placing that surface on top keeps the video from
		// being hidden behind the window's other views.
		mVideoView.setZOrderOnTop(true);
		mVideoView.setZOrderMediaOverlay(true);
		boolean start = startPlayVideo();
		// mActivity is set only after playback starts; the touch handler reads it only when a touch
		// arrives.
		mActivity = activity;
		if (start) {
			return mView;
		} else {
			return null;
		}
	}
	
	/**
	 * Same window as playWindowVideosPrivate, but added to the decor view and centred through
	 * margins. At density 3 on a 1080 by 1920 px screen, the size is 690 by 954 px and the margins
	 * are (1080-690)/2 = 195 and (1920-954)/2 = 483.
	 */
	public FrameLayout playWindowVideos(Activity activity) {
		ArrayList<FGMovieModel> lsModels = FGMovieDataManager.getInstance().getAllAvailableWindowVideos();
		if (lsModels == null || lsModels.size() == 0) {
			return null;
		}
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				return mView;
			}
		}

		if (mCurrentModel == null) {
			mCurrentModel = lsModels.get(0);
		}

		LayoutInflater inflater = LayoutInflater.from(activity);
		mView = (FrameLayout)inflater.inflate(R.layout.video_layout, null);
		FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		float window_width = 230 * dm.density;
		float window_height = 318 * dm.density;
		params.leftMargin = (int)((screenWidth - window_width) * 0.5);
		params.topMargin = (int)((screenHeight - window_height) * 0.5);

		params.width = (int) window_width;
		params.height = (int) window_height;
		decor.addView(mView, params);
		mVideoView = mView.findViewById(R.id.videoView);
		mAppNameView = mView.findViewById(R.id.app_name_label);

		mVideoView.setZOrderOnTop(true);
		mVideoView.setZOrderMediaOverlay(true);
		boolean start = startPlayVideo();
		mActivity = activity;
		if (start) {
			return mView;
		} else {
			return null;
		}
	}

	/**
	 * Places the coded window at a point given in dp and multiplies its size by scale. With pointX
	 * 20, density 2 and scale 0.5, the left margin is 40 px and the width is 230 px.
	 */
	public FrameLayout playWindowVideos(Activity activity, int pointX, int pointY, float scale) {
		ArrayList<FGMovieModel> lsModels = FGMovieDataManager.getInstance().getAllAvailableWindowVideos();
		if (lsModels == null || lsModels.size() == 0) {
			return null;
		}
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				return mView;
			}
		}

		if (mCurrentModel == null) {
			mCurrentModel = lsModels.get(0);
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// getMyFrameLayout sets mVideoView and mAppNameView itself, which is why no view lookup
		// follows here before startPlayVideo reads them.
		mView = getMyFrameLayout(activity, scale, dm);
		FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		float window_width = 230 * dm.density * scale;
		float window_height = 318 * dm.density * scale;
		params.leftMargin = (int)(pointX * dm.density);
		params.topMargin = (int)(pointY * dm.density);

		params.width = (int) window_width;
		params.height = (int) window_height;
		decor.addView(mView, params);

		mVideoView.setZOrderOnTop(true);
		mVideoView.setZOrderMediaOverlay(true);
		boolean start = startPlayVideo();
		mActivity = activity;
		if (start) {
			return mView;
		} else {
			return null;
		}
	}

	/**
	 * Builds the window from views in code: a background image, a centred column 200 dp wide
	 * holding a video 246 dp tall, a name label on the left and a PLAY label on the right below
	 * it, and an "Ad" badge in a 50 dp strip along the top. Every size is dp times density times
	 * scale.
	 */
	private FrameLayout getMyFrameLayout(Activity activity, float scale, DisplayMetrics dm) {
		float density = dm.density;

		FrameLayout frameLayout = new FrameLayout(activity);
		ImageView imgBg = new ImageView(activity);
		imgBg.setBackgroundResource(R.drawable.img_shangyiji0);
		frameLayout.addView(imgBg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout reLay = new RelativeLayout(activity);
		FrameLayout.LayoutParams reParams = new FrameLayout.LayoutParams((int)(200f * scale * density), FrameLayout.LayoutParams.MATCH_PARENT);
		reParams.gravity = Gravity.CENTER;
		frameLayout.addView(reLay, reParams);

		VideoView video = new VideoView(activity);
		RelativeLayout.LayoutParams parVideo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(246f * scale * density));
		parVideo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parVideo.setMargins(0, (int)(11f * density * scale), 0, 0);
		reLay.addView(video, parVideo);
		// The generated id lets the BELOW rules of the two labels point at the video.
		int videoId = View.generateViewId();
		video.setId(videoId);

		mVideoView = video;

		TextView tvAppName = new TextView(activity);
		tvAppName.setText("Enjoy Game");
		// setTextSize takes sp and applies display scaling itself, so only scale is multiplied in
		// here.
		tvAppName.setTextSize(18f * scale);
		tvAppName.setTextColor(Color.BLACK);
		tvAppName.setGravity(Gravity.CENTER);
		mAppNameView = tvAppName;

		RelativeLayout.LayoutParams parTvAppName = new RelativeLayout.LayoutParams((int)(130f * scale * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
		parTvAppName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		parTvAppName.addRule(RelativeLayout.BELOW, videoId);
		parTvAppName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		reLay.addView(tvAppName, parTvAppName);

		TextView tvPlay = new TextView(activity);
		tvPlay.setText("PLAY");
		tvPlay.setTextSize(20f * scale);
		tvPlay.setTextColor(Color.BLACK);
		tvPlay.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams parTvPlay = new RelativeLayout.LayoutParams((int)(70f * scale * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
		parTvPlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parTvPlay.addRule(RelativeLayout.BELOW, videoId);
		parTvPlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		reLay.addView(tvPlay, parTvPlay);

		RelativeLayout noteLay = new RelativeLayout(activity);
		int noteHeight = (int)(50f * scale * density);
		frameLayout.addView(noteLay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, noteHeight));

		TextView tvNote = new TextView(activity);
		tvNote.setText("Ad");
		tvNote.setTextSize(25f * scale);
		tvNote.setTextColor(Color.WHITE);
		tvNote.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		tvNote.setBackgroundResource(R.drawable.img_bg05);

		tvNote.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams parTvNote = new RelativeLayout.LayoutParams(noteHeight, (int)(30f * scale * density));
		parTvNote.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int margin = (int)(6f * density * scale);
		parTvNote.setMargins(0, margin, margin, 0);
		noteLay.addView(tvNote, parTvNote);

		mActivity = activity;
		return frameLayout;
	}
	
	/**
	 * Restarts playback that is not running, for example after the activity comes back. Does
	 * nothing before any window has been built.
	 */
	public void onResume() {
		if (mVideoView != null && !mVideoView.isPlaying()) {
			mVideoView.start();
		}
	}
	
	/**
	 * Loads mCurrentModel into the video view and starts it. mVideoView, mView, mAppNameView and
	 * mCurrentModel must all be non-null. playNext calls this again for each new video.
	 */
	private boolean startPlayVideo() {
		FGMovieDataManager.getInstance().getAllAvailableWindowVideos();

		// Old listeners are cleared before new ones are set. Each call replaces them with closures
		// that capture the new model's values.
		mVideoView.setOnErrorListener(null);
		mVideoView.setOnCompletionListener(null);
		mView.setOnTouchListener(null);
		final String video_name = mCurrentModel.video_name;
		final String pkg = mCurrentModel.pkg_name;
		final String app_name = mCurrentModel.app_name;
		final String app_id = mCurrentModel.app_id;
		final String shopLink = mCurrentModel.shopLink;
		// An empty app name falls back to the default label.
		if (!TextUtils.isEmpty(app_name)) {
			mAppNameView.setText(app_name);
		} else {
			mAppNameView.setText("Enjoy Game");
		}
		mUri = Uri.parse(mCurrentModel.path);
		mVideoView.setVideoURI(mUri);

		// The error is logged and the next model is queued. The failed player is not passed on, so
		// a single video is loaded again instead of restarted. Returning true marks the error as
		// handled, so VideoView shows no dialog that would run the completion listener as well.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				eventDictionaryOfCrossEventWithCategory(
						"cross_window_error", video_name, app_id, shopLink);
				playNext(null);
				return true;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// 自动播放下一个
				playNext(mediaPlayer);
			}
		});
		// On ACTION_DOWN with a shop link, the link is opened through ACTION_VIEW. Without one,
		// the enter-store event is logged and FGSDK opens the store page for the package. Every
		// touch event is consumed.
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (!TextUtils.isEmpty(mCurrentModel.shopLink)) {
						Intent intent= new Intent();
						intent.setData(Uri.parse(mCurrentModel.shopLink));
						intent.setAction(Intent.ACTION_VIEW);
						try {
							mActivity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						return true;
					}
					eventDictionaryOfCrossEventWithCategory(
							"cross_window_enter_store", video_name, app_id, shopLink);
					FGSDK.getInstances().loadStorePageWithAppID(pkg, new OnFGSDKCallbackListenner() {
						
						@Override
						public void onResult(JSONObject json) {
							
						}
					});
				}
				return true;
			}
		});
		// Logged each time a video is loaded, including reloads after an error or when moving to
		// the next entry.
		eventDictionaryOfCrossEventWithCategory(
				"cross_window_start", video_name, app_id, shopLink);
		mVideoView.requestFocus();
		mVideoView.start();
		return true;
	}
	
	/**
	 * Picks the next model from the current list. With three models and the current one at index
	 * 2, nextIndex 3 wraps around to index 0. If the current model is no longer in the list, a
	 * single remaining entry is played; otherwise the model is cleared and the window is removed.
	 */
	private void playNext(MediaPlayer mediaPlayer) {
		ArrayList<FGMovieModel> lsModels = FGMovieDataManager.getInstance().getAllAvailableWindowVideos();
		int index = lsModels.indexOf(mCurrentModel);
		if (index >= 0) {
			// A single video loops on the same player without reloading the URI, unless no player
			// is given (after an error).
			if (lsModels.size() == 1 && mediaPlayer != null) {
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
			} else {
				// 自动播放下一个
				int nextIndex = index + 1;
				if (nextIndex >= lsModels.size()) {
					mCurrentModel = lsModels.get(0);
				} else {
					mCurrentModel = lsModels.get(nextIndex);
				}
				startPlayVideo();
			}
		} else {
			// The current model is missing from the list, for example because the list contents
			// changed.
			if (lsModels.size() == 1) {
				mCurrentModel = lsModels.get(0);
				startPlayVideo();
			} else {
				mCurrentModel = null;
				removeWindowVideos();
			}
		}
	}
	
	/**
	 * Only detaches the window. The fields keep their views and model, so the next play call
	 * builds a new window and continues from mCurrentModel.
	 */
	public void removeWindowVideos() {
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}
	}

	// Without a shop link the event carries the video name and app id; otherwise it carries the shop link.
	private void eventDictionaryOfCrossEventWithCategory(String category, String video_name, String app_id, String shopLink) {
		if (TextUtils.isEmpty(shopLink)) {
			// In both variants the category fills both the category and the action keys, and the
			// isAd and isPf keys are filled in as true.
			FGAppEvent.logEvent(String.format("{'type':'cross','serverid':'%s','operatorid':'6','opgameid':'%s','needUid':'1','category':'%s','action':'%s','%s':true,'%s':true,'adcode':'%s','to_name':'%s'}",
					Constant.GAMESERVICEID, Constant.OPID, category, category, 
					"isAd", "isPf", video_name, app_id));
		} else {
			FGAppEvent.logEvent(String.format("{'type':'cross','serverid':'%s','operatorid':'6','opgameid':'%s','needUid':'1','category':'%s','action':'%s','%s':true,'%s':true,'to_name':'%s'}",
					Constant.GAMESERVICEID, Constant.OPID, category, category,
					"isAd", "isPf", shopLink));
		}
	}
}
