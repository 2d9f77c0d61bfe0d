/*
 * Keeps one shared video player that plays full-screen videos in turn from the list
 * FGMovieDataManager reports, and reports each outcome to a listener as a JSON object with isSuc
 * and msg keys. playVideoWithCallback picks the current model, chooses one of its images, stores
 * the listener and starts FGVideoActivity. finishPlay should then be called with a result code. It
 * sends the finished or failed callback once, clears the listener and moves mCurrentModel to the
 * next list entry, wrapping to the start. The current model and the listener are the state these
 * two calls share.
 */
package com.cyvonor.mutantbox.vidoes;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.cyvonor.mutantbox.FGSDK;
import com.cyvonor.mutantbox.activity.FGVideoActivity;
import com.cyvonor.mutantbox.log.MsgLoger;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class MSDKVideoLoader
{
    private  static String TAG = "MSDKVideoLoader";
    private  static MSDKVideoLoader sVideoLoader;
    /**
     * Video to play next. It is null until the first play and is kept between plays, so each
     * finishPlay can step on to the following entry.
     */
    private FGMovieModel mCurrentModel;
    /**
     * Listener for the play in progress. It is cleared after one callback, so a finishPlay with no
     * play pending sends nothing.
     */
    private VideoListener mVideoListener = null;
    private int mType = 0;
    public  interface VideoListener {
         void onReturnWithVideoFailed(JSONObject data);
         void onReturnWithVideoFinished(JSONObject data);
    }

    /**
     * Lazy singleton. The method is synchronized so that concurrent first calls create only one
     * instance.
     */
    public static synchronized MSDKVideoLoader getInstance() {
        if (sVideoLoader == null)
        {
            sVideoLoader = new MSDKVideoLoader();
        }
        return sVideoLoader;
    }

    public void playVideoWithCallback(int type, VideoListener listener )
    {
        JSONObject data = new JSONObject();
        ArrayList<FGMovieModel> array = FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos();
        try {
            // A null or empty list fails at once through the listener passed in. That listener is
            // not stored, so finishPlay will not report this attempt.
            if (array == null || array.size() == 0) {
                data.put("isSuc", false);
                data.put("msg", "no video");
                listener.onReturnWithVideoFailed(data);
                return;
            }
            mVideoListener = listener;

            Activity activity = (Activity) FGSDK.getInstances().getContext();
            // The first entry is chosen only when nothing is set yet. Otherwise the model that the
            // previous finishPlay left is the one played.
            if(mCurrentModel == null){
                mCurrentModel = array.get(0);
            }

            ArrayList<FGMovieModel.FGMovieDataImageModel> imgs = mCurrentModel.imgs;
            FGMovieModel.FGMovieDataImageModel imageModel = null;
            if(imgs!= null && imgs.size() >0){
                // A single image is taken directly. With more, nextInt(n) gives an index from 0 to
                // n-1; for example, 3 images give 0, 1 or 2.
                if(imgs.size() == 1){
                    imageModel = imgs.get(0);
                }else{
                    imageModel = imgs.get(new Random().nextInt(imgs.size()));
                }
            }
            mType = type;

            // With no image, a null image path and image type -1 are passed to the activity.
            FGVideoActivity.start( activity, mCurrentModel.path,
                    mCurrentModel.pkg_name,
                    imageModel != null ? imageModel.imgPath : null,
                    type,
                    mCurrentModel.app_id,
                    mCurrentModel.video_name, imageModel != null ? imageModel.type : -1, mCurrentModel.shopLink);
        } catch (Exception e){
            MsgLoger.d(TAG, e.getMessage());
            try {
                data.put("isSuc", false);
                data.put("msg", "video failed with error:" + e.getMessage());
                listener.onReturnWithVideoFailed(data);
            } catch (Exception e1) {
                MsgLoger.d(TAG, e1.getMessage());
            }
            // Clearing the listener after the failure callback stops finishPlay from reporting
            // this attempt a second time.
            mVideoListener = null;
        }
    }

    /**
     * Code 0 reports success. Code 1 reports cancellation, and any other code reports a playback
     * error; both of these go through onReturnWithVideoFailed.
     */
    public void finishPlay(int code){
        Log.d(TAG, "finishPlay");
        if(mVideoListener != null){
            JSONObject data = new JSONObject();
            if(code == 0){
                try {
                    data.put("isSuc", true);
                    data.put("msg", "video completed");
                    // A null or empty video name is sent as an empty string.
                    data.put("video", TextUtils.isEmpty(mCurrentModel.video_name) ? "" : mCurrentModel.video_name);
                } catch (Exception e){
                    MsgLoger.d(TAG, e.getMessage());
                }
                mVideoListener.onReturnWithVideoFinished(data);
                mVideoListener = null;
            } else {
                String msg = code == 1? "video cancelled " : "video errored when playing";
                try {
                    data.put("isSuc", false);
                    data.put("msg", msg);
                    data.put("video", TextUtils.isEmpty(mCurrentModel.video_name) ? "" : mCurrentModel.video_name);
                } catch (Exception e){
                    MsgLoger.d(TAG, e.getMessage());
                }
                mVideoListener.onReturnWithVideoFailed(data);
                mVideoListener = null;
            }
        }

        // 在完成播放后，index + 1

        ArrayList<FGMovieModel> array = FGMovieDataManager.getInstance().getAllAvailableFullScreenVideos();
        // The rotation advances even when no listener was waiting. With 3 videos and the current
        // one at index 2, nextIndex 3 wraps to 0.
        int index = array.indexOf(mCurrentModel);
        if (index >= 0)
        {
            int nextIndex = index + 1;
            nextIndex = nextIndex >= array.size()? 0 : nextIndex;
            mCurrentModel = array.get(nextIndex);
        }
        else
        {
            // If the current model is no longer in the list, play restarts from the first entry,
            // or the model is null when the list is empty.
            mCurrentModel = array.size() > 0? array.get(0) : null;
        }
    }
}
