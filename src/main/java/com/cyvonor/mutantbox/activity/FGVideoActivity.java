/*
 * Plays a cross-promotion video full screen with a countdown and a close button, logs analytics
 * events, and reports a result code to a video loader. The static start method packs the video
 * path, package name, app ID, display type, end image and store link into intent extras, and
 * onCreate reads them back. onCreate wires the VideoView listeners. Preparing starts playback and
 * a one-second Timer that drives updateTimeLabel, and natural completion or the 30-second mark
 * marks the video as ended. A touch on the root layout opens the store. Leaving by button, back
 * key or error posts a code to MSDKVideoLoader 200 ms later: 0 when ended, 1 when left early, 2 on
 * error. onPause saves the position and stops the timer, and onResume seeks back so the seek
 * listener restarts playback and the timer.
 */
package com.cyvonor.mutantbox.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.cyvonor.mutantbox.FGSDK;
import com.cyvonor.mutantbox.R;
import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.events.FGAppEvent;
import com.cyvonor.mutantbox.intf.OnFGSDKCallbackListenner;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.mutantbox.vidoes.MSDKVideoLoader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FGVideoActivity extends Activity {

    private static String TAG = "FGVideoActivity";
    private VideoView mVideoView = null;
    private ImageView mTimeImgView = null;
    private TextView mTime_label = null;
    private ImageButton mButton = null;
    private String mVideoPath = "";
    private String mPKGName = "";
    private String mImgPath = null;
    private String mAppID = "";
    private String mVideoName = "";

    /**
     * These key strings are shared by start, which writes the extras, and onCreate, which reads
     * them, so changing one side alone drops that extra.
     */
    private static String VIDEO_PATH = "vidoe_path";
    private static String PKG_NAME = "package_name";
    private static String IMG_PATH = "image_path";
    private static String APP_ID = "app_id";
    private static String VIDEO_NAME = "vidoe_name";
    private static String VIDEO_TYPE = "type";
    private static String SHOP_LINK = "shop_link";
    private static String VIDEO_IMG_TYPE = "img_type";

    private GifImageView mGif_imgView;
    private ImageView mEndImgView;

    private Timer mTimer = null;
    /**
     * Position in milliseconds saved by onPause. Being nonzero also keeps onPrepared from logging
     * a second start event when the player prepares again.
     */
    private int mCurrentPosition = 0;
    private DisplayMetrics dm = null;
    private float mScreenScale;
    /**
     * Becomes true at natural completion or at the 30-second mark in updateTimeLabel. It picks
     * result code 0 over 1, and the return event over the cancel event.
     */
    private boolean mvideoHasEnd = false;

    private int mType = 0;//控制该页面展示形式
    private String mShopLink = null;

    /**
     * Values above 0 pick the end-image view directly: 100 means GIF, anything else a static
     * image. The default -1 makes showImageViewIfNeeded infer the kind from the file extension.
     */
    private int mImgType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_activity);
        mVideoView = findViewById(R.id.videoView);
        mTime_label = findViewById(R.id.time_label);
        mButton = findViewById(R.id.finish_video_btn);
        mTimeImgView = findViewById(R.id.imageV);
        mGif_imgView = findViewById(R.id.gif_view);
        mEndImgView = findViewById(R.id.img_view);

        Intent intent = getIntent();
        if (intent != null) {
            mVideoPath = intent.getStringExtra(VIDEO_PATH);
            mPKGName = intent.getStringExtra(PKG_NAME);
            mImgPath = intent.getStringExtra(IMG_PATH);
            mAppID = intent.getStringExtra(APP_ID);
            mVideoName = intent.getStringExtra(VIDEO_NAME);
            // Type defaults to 1 when the extra is absent, which makes event categories use
            // "reward" in place of "movie".
            mType = intent.getIntExtra(VIDEO_TYPE, 1);
            mShopLink = intent.getStringExtra(SHOP_LINK);
            mImgType = intent.getIntExtra(VIDEO_IMG_TYPE, -1);
        }

        // Without an SDK context this returns before the URI and any listener are set, so nothing
        // plays and taps do nothing.
        if (FGSDK.getInstances().getContext() == null) {
            return;
        }

        dm = FGSDK.getInstances().getContext().getResources().getDisplayMetrics();
        // Screen aspect ratio compared against the video's in onVideoSizeChanged; for example,
        // 1080x1920 gives 0.5625.
        mScreenScale = (float) dm.widthPixels / dm.heightPixels;

        Uri uri = Uri.parse(mVideoPath);
        mVideoView.setVideoURI(uri);
        // 先移出屏幕，视频尺寸确定后再移回
        mVideoView.setTranslationX(4000.0f);
        mVideoView.setTranslationY(4000.0f);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {

                mVideoView.start();
                // onPrepared runs again whenever the player re-prepares. A saved nonzero position
                // marks a resume, which must not count as a new start.
                if (mCurrentPosition == 0) {
                    eventDictionaryOfCrossEventWithCategory("cross_movie_start");
                }
                createTimer();

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        mVideoView.start();
                        // After onPause cancelled the timer and onResume seeked, this restores the
                        // countdown. The null check keeps a running timer from being doubled.
                        if (mTimer == null) {
                            createTimer();
                        }
                    }
                });
                mVideoView.setVisibility(View.VISIBLE);

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        // The view returns on screen only once the real video size is known, so it
                        // is never seen at a wrong size.
                        mVideoView.setTranslationX(0.0f);
                        mVideoView.setTranslationY(0.0f);

                        float videoWidth = mediaPlayer.getVideoWidth();
                        float videoHeight = mediaPlayer.getVideoHeight();
                        float videoScreenScale = videoWidth / videoHeight;
                        int screenWidth = dm.widthPixels;
                        int screenHeight = dm.heightPixels;

                        // The video is scaled to cover the screen and centered, so one axis
                        // overflows. On a 1080x1920 screen, a 1920x1080 video has ratio 1.78,
                        // which is above 0.5625, giving 3413x1920. A 720x1280 video has ratio
                        // 0.5625, which is not greater, giving 1080x1920.
                        if (videoScreenScale > mScreenScale) {
                            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (videoScreenScale * screenHeight), screenHeight);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            mVideoView.setLayoutParams(layoutParams);
                        } else {
                            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth / videoScreenScale));
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            mVideoView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                eventDictionaryOfCrossEventWithCategory("cross_movie_error");
                finishPlay(2);
                // Returning true marks the error handled, so VideoView shows no error dialog and
                // runs no completion listener after finishPlay has already sent code 2.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The 30-second check may already have set the flag. The else branch then only
                // pauses and shows the end image, so the finish event is logged once.
                if (!mvideoHasEnd) {
                    mvideoHasEnd = true;
                    eventDictionaryOfCrossEventWithCategory("cross_movie_finish");
                    mTime_label.setVisibility(View.GONE);
                    mTimeImgView.setVisibility(View.GONE);
                    mButton.setVisibility(View.VISIBLE);
                    mVideoView.pause();
                    showImageViewIfNeeded();
                } else {
                    mVideoView.pause();
                    showImageViewIfNeeded();
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button reports 0 once the video counts as watched and 1 if it was
                // skipped earlier.
                finishPlay(mvideoHasEnd ? 0 : 1);
                eventDictionaryOfCrossEventWithCategory("cross_movie_return");
            }
        });

        FrameLayout rootView = findViewById(R.id.frame_layout);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN acts, and returning true consumes the whole gesture, so one tap
                // logs one enter_store event.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // 触发点击广告
                    eventDictionaryOfCrossEventWithCategory("cross_movie_enter_store");
                    // A shop link is opened with ACTION_VIEW, and if no app handles it the
                    // exception is printed and the screen stays. Without a link, the SDK store
                    // page is requested with mPKGName and its callback result is ignored.
                    if(!TextUtils.isEmpty(mShopLink))
                    {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(mShopLink));
                        intent.setAction(Intent.ACTION_VIEW);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                    FGSDK.getInstances().loadStorePageWithAppID(mPKGName, new OnFGSDKCallbackListenner() {
                        @Override
                        public void onResult(JSONObject data) {

                        }
                    });
                }
                return true;
            }
        });
    }
    /**
     * Cancel only closes the dialog. Skip leaves with the same code and event as the close button.
     */
    private void commonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("If you skip, you can't get the reward");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Skip", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishPlay(!mvideoHasEnd ? 1 : 0);
                eventDictionaryOfCrossEventWithCategory("cross_movie_return");
            }
        });
        builder.create().show();
    }

    private void showImageViewIfNeeded() {
        // The end image appears only when a path was passed. A GifDrawable that cannot read the
        // file throws IOException, which is printed, and no image is shown.
        if (!TextUtils.isEmpty(mImgPath)) {

            if (FGSDK.getInstances().getContext() == null) {
                return;
            }
            GifDrawable gifFromFile;
            String imageSuffix = "";
            int lastDotIndex = 0;
            try {

                if (mImgType > 0) {
                    if (mImgType == 100) {//gif
                        gifFromFile = new GifDrawable(mImgPath);
                        mGif_imgView.setImageDrawable(gifFromFile);
                        mGif_imgView.setVisibility(View.VISIBLE);

                    } else {
                        mEndImgView.setVisibility(View.VISIBLE);
                        mEndImgView.setImageURI(Uri.parse(mImgPath));
                    }

                } else {
                    // The suffix is taken from the last dot and lowercased. For example,
                    // "promo/end.JPG" becomes ".jpg" and goes to the static view. Suffixes other
                    // than gif, png, jpg or jpeg show nothing.
                    lastDotIndex = mImgPath.lastIndexOf(".");
                    if (lastDotIndex < 0) {

                        return;
                    }
                    imageSuffix = mImgPath.substring(lastDotIndex).toLowerCase();
                    if (TextUtils.isEmpty(imageSuffix)) {
                        return;
                    }
                    if (imageSuffix.contains("gif")) {
                        gifFromFile = new GifDrawable(mImgPath);
                        mGif_imgView.setImageDrawable(gifFromFile);
                        mGif_imgView.setVisibility(View.VISIBLE);
                    } else if (imageSuffix.contains("png") || imageSuffix.contains("jpg") || imageSuffix.contains("jpeg")) {
                        mEndImgView.setVisibility(View.VISIBLE);
                        mEndImgView.setImageURI(Uri.parse(mImgPath));
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The link and image path are put only when non-empty, so onCreate then reads null for them.
     * Its isEmpty checks treat null and "" the same.
     */
    public static void start(Activity srcActivity, String filePath, String pkgName, String mImgPath, int type, String appID, String videoName, int mImgType, String link) {
        Intent intent = new Intent(srcActivity, FGVideoActivity.class);
        intent.putExtra(VIDEO_PATH, filePath);
        intent.putExtra(PKG_NAME, pkgName);
        intent.putExtra(APP_ID, appID);
        intent.putExtra(VIDEO_NAME, videoName);
        intent.putExtra(VIDEO_TYPE, type);
        if (!TextUtils.isEmpty(link)) {
            intent.putExtra(SHOP_LINK, link);
        }
        if (!TextUtils.isEmpty(mImgPath)) {
            intent.putExtra(IMG_PATH, mImgPath);
        }
        intent.putExtra(VIDEO_IMG_TYPE, mImgType);
        srcActivity.startActivity(intent);
    }

    /**
     * Stopping the timer first keeps its task from touching views of the finishing activity. The
     * loader receives the code 200 ms after finish() on the handler returned by
     * FGMovieDataManager.getHandler().
     */
    private void finishPlay(final int code) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mVideoView.pause();
        finish();
        // 延迟通知加载器结束播放
        FGMovieDataManager.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MSDKVideoLoader.getInstance().finishPlay(code);
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The position is read after pausing, so onResume seeks back to where playback stopped.
        mCurrentPosition = mVideoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A zero position means nothing was played yet. Only a later seek fires onSeekComplete,
        // which restarts playback and the timer.
        if (mCurrentPosition > 0) {
            mVideoView.seekTo(mCurrentPosition);
        }
    }

    private void createTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view updates are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeLabel();
                    }
                });
            }
        };
        mTimer = new Timer();
        mTimer.schedule(task, 0, 1000);
    }

    private void updateTimeLabel() {
        int currentPosition = mVideoView.getCurrentPosition();
        int allDuration = mVideoView.getDuration();

        // The countdown updates only while the close button is invisible. Once the button is
        // shown, only the 30-second check below runs.
        if (mButton.getVisibility() == View.INVISIBLE) {

            if (mType == 2) {
                // Type 2 shows a five-second skip countdown. At 2300 ms, remain is 2.7, shown as
                // 3. At 5000 ms or later the button appears, but the flag stays false, so leaving
                // still reports code 1.
                double remain = 5 - (currentPosition / 1000.00);
                if (remain > 0) {
                    mTime_label.setText("" + (int) Math.ceil(remain));
                } else {
                    mTime_label.setVisibility(View.GONE);
                    mTimeImgView.setVisibility(View.GONE);
                    mButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Counts down to 30 s, or to the full duration if shorter, using integer division.
                // With a 45000 ms video at 12500 ms this shows 17. At zero or below it holds at 1
                // instead of showing 0.
                int tempTime = (Math.min(30000, allDuration) - currentPosition) / 1000;
                if (tempTime <= 0) {
                    tempTime = 1;
                }
                mTime_label.setText("" + tempTime);

            }
        }
        // Reaching 30 s counts the video as watched whatever its length, matching the 30000 cap in
        // the countdown.
        if (currentPosition >= 30000 && !mvideoHasEnd) {
            mvideoHasEnd = true;
            eventDictionaryOfCrossEventWithCategory("cross_movie_finish");
            mTime_label.setVisibility(View.GONE);
            mTimeImgView.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. This path does not cancel the timer itself;
        // onPause, which runs as the activity finishes, does that.
        super.onBackPressed();
        int code = 0;
        if (!mvideoHasEnd) {
            code = 1;
            //即使没有skip，也看作该状态
            eventDictionaryOfCrossEventWithCategory("cross_movie_cancel");
        } else {
            eventDictionaryOfCrossEventWithCategory("cross_movie_return");
        }
        final int code2 = code;
        mVideoView.pause();
        FGMovieDataManager.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MSDKVideoLoader.getInstance().finishPlay(code2);
            }
        }, 200);
    }


    /**
     * The category maps "movie" by type: type 1 turns "cross_movie_start" into
     * "cross_reward_start", type 2 into "cross_inter_start", and other types keep it unchanged.
     * The category is sent as both category and action.
     */
    private void eventDictionaryOfCrossEventWithCategory(String actionName) {
        String category = actionName;
        if(mType == 1)
        {
            category = actionName.replace("movie","reward");
        }else
        if(mType == 2)
        {
            category = actionName.replace("movie","inter");
        }

        // Without a shop link, the payload carries the video name as adcode and the app ID as
        // to_name. With a link, to_name carries the link and adcode is omitted.
        if (TextUtils.isEmpty(mShopLink)) {
            FGAppEvent.logEvent(String.format("{'type':'cross','serverid':'%s','operatorid':'6','opgameid':'%d','needUid':'1','category':'%s','action':'%s','%s':true,'%s':true,'adcode':'%s','to_name':'%s'}",
                    Constant.GAMESERVICEID,Constant.OPID, category, category, "isAd", "isPf",mVideoName,mAppID));
        }else
        {
            FGAppEvent.logEvent(String.format("{'type':'cross','serverid':'%s','operatorid':'6','opgameid':'%d','needUid':'1','category':'%s','action':'%s','%s':true,'%s':true,'to_name':'%s'}",
                   Constant.GAMESERVICEID,Constant.OPID, category, category, "isAd", "isPf",mShopLink));
        }
    }


}
