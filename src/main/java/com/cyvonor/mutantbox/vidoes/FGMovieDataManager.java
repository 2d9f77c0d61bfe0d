/*
 * Keeps the lists of playable small-window and full-screen ad videos. The lists start with bundled
 * raw-resource entries from setWindowVideos and setFullScreenVideos, and downloaded videos replace
 * those entries later. init stores the Activity and starts the ad request. The reply is parsed on
 * a worker thread, and each video or image URL is downloaded to a temp file and then copied to an
 * MD5-named file. Success callbacks update the lists on the main thread, where full-screen videos
 * and images are linked by app_id and URL in whichever order they finish. Failed requests and
 * downloads retry every 10 seconds without limit.
 */
package com.cyvonor.mutantbox.vidoes;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cyvonor.mutantbox.FGSDK;
import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.intf.OnFGSDKCallbackListenner;
import com.cyvonor.mutantbox.log.MsgLoger;
import com.cyvonor.mutantbox.utils.EncryptUtils;
import com.cyvonor.mutantbox.vidoes.FGMovieModel.FGMovieDataImageModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGMovieDataManager {

	/**
	 * Set only by init; setWindowVideos and setFullScreenVideos return early while it is null, so
	 * init must run first.
	 */
	private static Activity sActivity;
	private static String TAG = "FGMovieDataManager";
	private static FGMovieDataManager sDataManager;
	/**
	 * Created lazily on the main looper; used for every 10-second retry and for moving list
	 * updates onto the main thread.
	 */
	private static Handler sHandler;
	/**
	 * These three folders are filled in only by getInstance; the public constructor leaves them
	 * null.
	 */
	private String mWindowVideoDirName = null;// 小窗口视频文件夹地址
	private String mFullScreenVideoDirName = null;// 全屏视频文件夹地址
	private String mFullScreenImgDirName = null;// 全屏图片文件夹地址
	/**
	 * Holds every downloaded full-screen image, so a video that finishes after its images can
	 * still claim them.
	 */
	private ArrayList<FGMovieDataImageModel> mAllImageModels;//所有的图片数据模型集合
	// 网络获取的数据队列
	private ArrayList<JSONObject> mAllWindowVideoWebVideosData;//小窗广告网络数据
	private ArrayList<JSONObject> mAllFullScreenVideoWebVideosData;// 全屏广告网络数据
	/**
	 * Starts with bundled entries; the first downloaded window video removes every entry whose
	 * isWebVideo is false.
	 */
	private ArrayList<FGMovieModel> mAllAvailableWindowVideos;//所有可用的小窗广告
	private ArrayList<FGMovieModel> mAllAvailableFullScreenVideos;//所有可用的全屏广告

	// 获取Handler
	public static Handler getHandler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	// 获取所有的小窗口广告视频
	public ArrayList<FGMovieModel> getAllAvailableWindowVideos() {
		return mAllAvailableWindowVideos;
	}

	// 获取所有的全屏广告视频
	public ArrayList<FGMovieModel> getAllAvailableFullScreenVideos() {
		return mAllAvailableFullScreenVideos;
	}

	// 初始化
	public FGMovieDataManager() {
		mWindowVideoDirName = null;
		mFullScreenVideoDirName = null;
		mFullScreenImgDirName = null;
		mAllImageModels = new ArrayList<FGMovieModel.FGMovieDataImageModel>();
		mAllWindowVideoWebVideosData = new ArrayList<JSONObject>();
		mAllFullScreenVideoWebVideosData = new ArrayList<JSONObject>();
		mAllAvailableWindowVideos = new ArrayList<FGMovieModel>();
		mAllAvailableFullScreenVideos = new ArrayList<FGMovieModel>();
	}

	// 初始化数据管理类
	public synchronized static FGMovieDataManager getInstance() {
		// Only the first call builds the instance and creates the three folders under the app
		// files dir; mkdir makes one level, which relies on getFilesDir having created the parent.
		if (sDataManager == null) {
			sDataManager = new FGMovieDataManager();
			sDataManager.mWindowVideoDirName = FGSDK.getInstances().getContext().getFilesDir() + "/window_video";
			File windowVideoDir = new File(sDataManager.mWindowVideoDirName);
			if (!windowVideoDir.exists()) {
				windowVideoDir.mkdir();
			}
			sDataManager.mFullScreenVideoDirName = FGSDK.getInstances().getContext().getFilesDir() + "/fullscreen_video";
			File fullScreenVideoDir = new File(sDataManager.mFullScreenVideoDirName);
			if (!fullScreenVideoDir.exists()) {
				fullScreenVideoDir.mkdir();
			}
			sDataManager.mFullScreenImgDirName = FGSDK.getInstances().getContext().getFilesDir() + "/fullscreen_image";
			File fullScreenImgDir = new File(sDataManager.mFullScreenImgDirName);
			if (!fullScreenImgDir.exists()) {
				fullScreenImgDir.mkdir();
			}
		}
		return sDataManager;
	}

	public void init(Activity activity) {
		sActivity = activity;
		// Starts the ad request at once; the lists fill only when downloads complete later.
		requesetVideoData();
	}

	// 请求异步广告信息
	private static void requesetVideoData() {
		FGSDK.getInstances().requestAdvertisements(new OnFGSDKCallbackListenner() {
			@Override
			public void onResult(final JSONObject data) {
				// A null reply counts as failure, and the whole request is repeated after 10
				// seconds on the main handler.
				if (data == null) {
					FGMovieDataManager.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							requesetVideoData();
						}
					}, 10000);
				} else {
					// Parsing and the download setup run off the thread that delivered the reply.
					new Thread(new Runnable() {
						public void run() {
							FGMovieDataManager.getInstance().parseData(data);
						}
					}).start();
				}
			}
		});
	}

	// 设置小窗口视频
	public static void setWindowVideos(JSONObject dataObj) {
		if (sActivity == null) {
			return;
		}
		// Skips when the list already has entries, so bundled videos are added at most once and
		// never after a downloaded window video has arrived.
		if (FGMovieDataManager.getInstance().mAllAvailableWindowVideos.size() > 0) {
			return;
		}

		Resources r = sActivity.getResources();
		String packageName = sActivity.getPackageName();

		try {
			// Each key is an app id mapped to an object with "videos" (raw file names), "to_name",
			// "app" and "link"; the key equal to Constant.APPID is skipped.
			Iterator<?> idIter = dataObj.keys();
			while (idIter.hasNext()) {
				String app_id = idIter.next()+"";
				if (app_id.equals(Constant.APPID+"")) {
					continue;
				}
				JSONObject video_info = dataObj.getJSONObject(app_id);
				if (video_info.has("videos")) {
					JSONArray videoList = video_info.optJSONArray("videos");
					if (videoList != null && videoList.length()>0) {
						String app_name = video_info.optString("to_name");
						String pkg_name = video_info.optString("app");
						String link = video_info.optString("link");
						// An entry needs a package or a link; with no package, the link becomes
						// shopLink and the category switches to the shop variant.
						if (TextUtils.isEmpty(link) && TextUtils.isEmpty(pkg_name)) {
							continue;
						}
						for (int i=0; i<videoList.length(); i++) {
							String video_rb_name = videoList.optString(i);
							FGMovieModel model = new FGMovieModel();
							model.type = 1;
							model.video_name = video_rb_name;
							model.app_id = app_id;
							// Looks up the raw resource by the name without its extension, e.g.
							// "promo.mp4" → raw "promo"; an unknown name gives id 0 inside the
							// URI.
							model.path = "android.resource://"+packageName+"/"+ r.getIdentifier(getFileNameNoEx(video_rb_name), "raw", packageName);
							model.app_name = app_name;
							model.pkg_name = pkg_name;
							model.category = "小窗口广告";
							if (TextUtils.isEmpty(pkg_name)) {
								model.shopLink = addPrefixHttps(link);
								model.category = "shop小窗口";
							}
							model.isWebVideo = false;
							FGMovieDataManager.getInstance().mAllAvailableWindowVideos.add(model);

							// Each bundled model is checked against the switch request, which may
							// remove it again.
							FGMovieDataManager.getInstance().getSwitchOf(model);
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 设置全屏视频
	public static void setFullScreenVideos(JSONObject dataObj) {
		if (sActivity == null) {
			return;
		}
		if (FGMovieDataManager.getInstance().mAllAvailableFullScreenVideos.size() > 0) {
			return;
		}

		Resources r = sActivity.getResources();
		String packageName = sActivity.getPackageName();

		try {
			Iterator<?> idIter = dataObj.keys();
			while (idIter.hasNext()) {
				String app_id = idIter.next()+"";
				if (app_id.equals(Constant.APPID+"")) {
					continue;
				}
				JSONObject video_info = dataObj.getJSONObject(app_id);
				if (video_info.has("videos")) {
					JSONArray videoList = video_info.optJSONArray("videos");
					if (videoList != null && videoList.length()>0) {
						String pkg_name = video_info.optString("app");
						String link = video_info.optString("link");
						if (TextUtils.isEmpty(pkg_name) && TextUtils.isEmpty(link)) {
							continue;
						}
						for (int i=0; i<videoList.length(); i++) {
							// Unlike the window version, this uses getString, which throws on a
							// non-string entry; the catch below then ends the whole loop.
							String video_rb_name = videoList.getString(i);
							FGMovieModel model = new FGMovieModel();
							model.type = 2;
							model.video_name = video_rb_name;
							model.app_id = app_id;
							model.path = "android.resource://"+packageName+"/"+ r.getIdentifier(getFileNameNoEx(video_rb_name), "raw", packageName);
							model.pkg_name = pkg_name;
							model.category = "全屏广告";
							if (TextUtils.isEmpty(pkg_name)) {
								model.shopLink = addPrefixHttps(link);
								model.category = "shop全屏";
							}
							model.isWebVideo = false;

							model.imgs = new ArrayList<FGMovieDataImageModel>();
							JSONArray imgList = video_info.optJSONArray("imgs");
							if (imgList != null && imgList.length()>0) {
								for (int j = 0; j<imgList.length(); j++) {
									String img_rb_name = imgList.optString(j);
									FGMovieDataImageModel imgModel = new FGMovieDataImageModel();
									imgModel.isWebImage = false;
									imgModel.app_id = app_id;
									// Stays -1 unless a keyword matches; getExtensionName returns
									// the whole name when there is no dot, so e.g. "banner" passes
									// the check and is added with type -1.
									imgModel.type = -1;
									String extensionName = getExtensionName(img_rb_name);
									if (!TextUtils.isEmpty(extensionName)) {

										// The checks look anywhere in the lowercased name; "jpeg"
										// is reached only when "jpg" is absent, which holds
										// because "jpeg" does not contain "jpg".
										if (img_rb_name.toLowerCase().contains("gif")) {
											imgModel.type = 100;
										}else if(img_rb_name.toLowerCase().contains("png")){
											imgModel.type = 1;
										}else if(img_rb_name.toLowerCase().contains("jpg")){
											imgModel.type = 2;
										}else if(img_rb_name.toLowerCase().contains("jpeg")){
											imgModel.type = 3;
										}

										imgModel.imgPath = "android.resource://"+packageName+"/"+ r.getIdentifier(getFileNameNoEx(img_rb_name), "raw", packageName);

										model.imgs.add(imgModel);
									}
								}
							}

							FGMovieDataManager.getInstance().mAllAvailableFullScreenVideos.add(model);
							FGMovieDataManager.getInstance().getSwitchOf(model);
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 获取扩展名称
	public static String getExtensionName(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot >-1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

	// 获取没有扩展的文件名
	public static String getFileNameNoEx(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot >-1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	/**
	 * Expects data.msg to be an array of ad objects; a missing "msg" throws JSONException, which
	 * is caught at the end, so nothing is downloaded.
	 */
	private void parseData(JSONObject data) {

		try {
			// 获取广告数组
			JSONArray jsonArrays = data.getJSONArray("msg");
			MsgLoger.e(TAG, "请求到所有广告"+data);
			if (jsonArrays != null && jsonArrays.length() > 0) {
				// 解析并保存
				for (int i = 0; i < jsonArrays.length(); i++) {
					JSONObject adverJson = jsonArrays.getJSONObject(i);
					// 获取广告类型
					String type = adverJson.optString("category");

					// These category strings match those assigned in setWindowVideos and
					// setFullScreenVideos; any other category is only logged.
					if (type != null && (type.equals("全屏广告") || type.equals("shop全屏"))) {
						MsgLoger.e(TAG, "请求到全屏广告"+adverJson);
						//全屏广告
						mAllFullScreenVideoWebVideosData.add(adverJson);
					}else if (type != null && (type.equals("小窗口广告") || type.equals("shop小窗口"))) {
						//小窗口广告
						MsgLoger.e(TAG, "请求到小窗口广告"+adverJson);
						mAllWindowVideoWebVideosData.add(adverJson);
					}else {
						MsgLoger.e(TAG, "请求到未知广告类型"+adverJson);
					}
				}

				//开始下载小窗口广告
				if (mAllWindowVideoWebVideosData.size()>0) {
					for (int i = 0; i < mAllWindowVideoWebVideosData.size(); i++) {
						JSONObject videoJson = mAllWindowVideoWebVideosData.get(i);
						JSONObject innerJson = videoJson.optJSONObject("adv_info");
						if (innerJson == null) {
							continue;
						}
						JSONArray videoList = innerJson.optJSONArray("video");
						if (videoList == null || videoList.length()==0) {
							continue;
						}

						// Here "to_name" becomes app_id, whereas the bundled path uses the JSON
						// key; images and videos are matched by this field later.
						String video_name = videoJson.optString("adv_name");
						String app_id = videoJson.optString("to_name");
						String app_name = videoJson.optString("show_name");
						String shopUrl = videoJson.optString("url");
						String category = videoJson.optString("category");
						for (int k = 0; k < videoList.length(); k++) {

							String videoUrl = videoList.optString(k);
							if (!TextUtils.isEmpty(videoUrl)) {

								FGMovieModel model = new FGMovieModel();
								model.type = 1;
								model.category = category;
								model.video_name = video_name;
								model.app_id = app_id;
								model.app_name = app_name;
								model.isWebVideo = true;
								model.url = videoUrl;
								// For web videos, pkg_name holds the "url" value, which also
								// becomes shopLink for shop categories.
								model.pkg_name = shopUrl;
								if (category!=null && category.startsWith("shop")) {
									model.shopLink = addPrefixHttps(shopUrl);
								}

								startDownLoadVideoWithModel(model);
							}
						}
					}
				}

				//开始下载全屏广告
				if (mAllFullScreenVideoWebVideosData.size()>0) {
					for (int i = 0; i < mAllFullScreenVideoWebVideosData.size(); i++) {
						JSONObject videoJson = mAllFullScreenVideoWebVideosData.get(i);
						JSONObject innerJson = videoJson.optJSONObject("adv_info");
						if (innerJson == null) {
							continue;
						}
						JSONArray videoList = innerJson.optJSONArray("video");
						if (videoList == null || videoList.length()==0) {
							continue;
						}

						JSONArray imgList = innerJson.optJSONArray("img");
						String video_name = videoJson.optString("adv_name");
						String app_id = videoJson.optString("to_name");
						String app_name = videoJson.optString("show_name");
						String shopUrl = videoJson.optString("url");
						String category = videoJson.optString("category");
						// optString never returns null, so every entry is kept here, while the
						// image download loop below skips empty URLs.
						ArrayList<String> imgURLsArray = new ArrayList<String>();
						if (imgList != null && imgList.length()>0) {
							for (int q = 0; q < imgList.length(); q++) {
								String url = imgList.optString(q);
								if (url!=null) {
									imgURLsArray.add(url);
								}
							}
						}
						for (int k = 0; k < videoList.length(); k++) {
							String videoUrl = videoList.optString(k);
							if (!TextUtils.isEmpty(videoUrl)) {
								FGMovieModel model = new FGMovieModel();
								model.type = 2;
								model.category = category;
								model.video_name = video_name;
								model.app_id = app_id;
								model.app_name = app_name;
								model.isWebVideo = true;
								model.url = videoUrl;
								if (imgURLsArray.size()>0) {
									// Each model gets its own copy of the raw, unprefixed URLs;
									// imageHasBeenContainedInModel compares them with
									// imgModel.imgURL, which is also unprefixed.
									model.imgURLs = new ArrayList<String>(imgURLsArray);
								}

								model.pkg_name = shopUrl;
								model.imgs = new ArrayList<FGMovieDataImageModel>();
								if (category!=null && category.startsWith("shop")) {
									model.shopLink = addPrefixHttps(shopUrl);
								}
								startDownLoadVideoWithModel(model);
							}
						}

						// Images are downloaded once per ad, not once per video, and are attached
						// to the videos later.
						if (imgList != null && imgList.length()>0) {

							for (int k = 0; k < imgList.length(); k++) {
								String url = imgList.optString(k);
								if (!TextUtils.isEmpty(url)) {
									FGMovieDataImageModel imgModel = new FGMovieDataImageModel();
									imgModel.isWebImage = true;
									imgModel.app_id = app_id;
									imgModel.imgURL = url;

									startDownLoadImageWithModel(imgModel);
								}
							}
						}
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 开始下载视频
	private void startDownLoadVideoWithModel(final FGMovieModel model) {
		// Type 1 goes to the window folder; any other type goes to the full-screen folder.
		String videoParentDirPath = null;
		if (model.type == 1) {
			videoParentDirPath = mWindowVideoDirName;
		}else {
			videoParentDirPath = mFullScreenVideoDirName;
		}
		final String urlString = addPrefixHttps(model.url);
		// The name is the MD5 of the https URL plus the URL's extension, so the same URL always
		// maps to the same file, e.g. ".../a.mp4" → "<md5>.mp4"; with no extension found, the name
		// ends in a bare dot.
		final String fileName = EncryptUtils.md5(urlString);
		final String dotString = "."+MimeTypeMap.getFileExtensionFromUrl(urlString);
		final String filePath = videoParentDirPath+"/"+fileName+dotString;//下载的文件地址
		final String tmp_filePath = videoParentDirPath+"/"+"tmp__ff"+fileName+dotString;
		downloadFile(urlString, tmp_filePath, filePath, new FGFileDownloadListener() {
			@Override
			public void onSuccess() {
				MsgLoger.e(TAG, "视频下载成功！！"+urlString);
				// downloadFile may call back on its worker thread or on the caller's thread; list
				// changes are therefore routed to the main thread.
				doTaskOnMainThread(new Runnable() {
					public void run() {
						//添加到可使用的数组
						model.path = filePath;
						if (model.type == 1) {
							//小窗继续走小窗逻辑
							removeLocalVideos(mAllAvailableWindowVideos);
							mAllAvailableWindowVideos.add(model);
						}else {
							fullScreenVideoHasBeenDownloaded(model);
						}
					}
				});
			}

			@Override
			public void onFail() {
				MsgLoger.e(TAG, "视频下载失败！！"+urlString);
				// Retries forever, every 10 seconds, with the same model and paths.
				FGMovieDataManager.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startDownLoadVideoWithModel(model);
					}
				}, 10000);
			}
		});
	}

	// 开始下载图片
	private void startDownLoadImageWithModel(final FGMovieDataImageModel imgModel) {
		String parentDirPath = mFullScreenImgDirName;
		final String urlString = addPrefixHttps(imgModel.imgURL);
		final String fileName = EncryptUtils.md5(urlString);
		final String dotString = "."+MimeTypeMap.getFileExtensionFromUrl(urlString);
		final String filePath = parentDirPath+"/"+fileName+dotString;//下载的文件地址
		final String tmp_filePath = parentDirPath+"/"+"tmp__ff"+fileName+dotString;

		downloadFile(urlString, tmp_filePath, filePath, new FGFileDownloadListener() {
			@Override
			public void onSuccess() {
				MsgLoger.e(TAG, "图片下载成功！！"+urlString);
				doTaskOnMainThread(new Runnable() {
					public void run() {
						//添加到可使用的数组
						imgModel.imgPath = filePath;
						// Sets imgPath before linking, so videos only ever receive images that
						// already have a local file.
						fullScreenImageHasBeenDownloaded(imgModel);

					}
				});
			}

			@Override
			public void onFail() {
				MsgLoger.e(TAG, "图片下载失败！！"+urlString);
				FGMovieDataManager.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startDownLoadImageWithModel(imgModel);
					}
				}, 10000);
			}
		});
	}

	// 全屏视频下载成功
	private void fullScreenVideoHasBeenDownloaded(final FGMovieModel model) {
		//先判断是否有关联的图片在内，如果有，要add进去
		if (model.imgURLs!=null && model.imgURLs.size()>0) {
			for (FGMovieDataImageModel ele : mAllImageModels) {
				if (ele.app_id.equals(model.app_id) && imageHasBeenContainedInModel(model, ele)) {
					if (!model.imgs.contains(ele)) {
						model.imgs.add(ele);
					}
				}
			}
		}
		//移除掉工程内的本地视频
		removeLocalVideos(mAllAvailableFullScreenVideos);
		mAllAvailableFullScreenVideos.add(model);
	}

	/**
	 * 图片下载成功后的处理
	 * @param imgModel 图片的数据模型
	 */
	private void fullScreenImageHasBeenDownloaded(FGMovieDataImageModel imgModel)
	{
		//先判断是否有与之关联的视频，如果有，则要add进去
		if (mAllAvailableFullScreenVideos.size()>0) {
			// Covers the reverse order, where the image finishes after the video; the contains
			// check avoids adding it twice.
			for (FGMovieModel ele : mAllAvailableFullScreenVideos) {
				if (imgModel.app_id.equals(ele.app_id) && imageHasBeenContainedInModel(ele, imgModel)) {
					if (!ele.imgs.contains(imgModel)) {
						ele.imgs.add(imgModel);
					}
				}
			}
		}

		//添加到全部图片集合中
		mAllImageModels.add(imgModel);
	}

	/**
	 * 判断此图片是否在该广告模型中
	 * @param adModel 广告模型
	 * @param imgModel 图片模型
	 * @return 真假
	 */
	private boolean imageHasBeenContainedInModel(FGMovieModel adModel, FGMovieDataImageModel imgModel)
	{
		// Compares the raw URLs exactly; adModel.imgURLs must be non-null.
		for (int i = 0; i < adModel.imgURLs.size(); i++) {
			if (adModel.imgURLs.get(i).equals(imgModel.imgURL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 移除工程内的本地视频
	 */
	private void removeLocalVideos(ArrayList<FGMovieModel> allArray)
	{
		// Matching entries are collected first and removed afterwards, because removing inside the
		// for-each would throw ConcurrentModificationException.
		ArrayList<FGMovieModel> localVideos = new ArrayList<FGMovieModel>();
		for (FGMovieModel ele : allArray) {
			if (!ele.isWebVideo) {
				localVideos.add(ele);
			}
		}
		if (localVideos.size()>0) {
			allArray.removeAll(localVideos);
		}
	}

	//下载文件
	private void downloadFile(final String sourceURL,final String tmp_filePath,final String filePath, final FGFileDownloadListener listener)
	{
		final File file = new File(filePath);
		// A file over 1000 bytes counts as done and reports success at once on the caller's
		// thread; a smaller or empty one is deleted and fetched again.
		if (file.exists() && file.length() > 1000) {
			listener.onSuccess();
			return;
		}else {
			file.delete();
		}

		final File tmp_file = new File(tmp_filePath);
		if (tmp_file.exists()) {
			tmp_file.delete();
		}

		//创建文件
		try {
			// Both files are created empty up front; if that fails, onFail runs synchronously, and
			// that schedules the retry.
			file.createNewFile();
			tmp_file.createNewFile();
		} catch (IOException e) {
			file.delete();
			tmp_file.delete();
			MsgLoger.d(TAG, e.getMessage());
			listener.onFail();
			return;
		}

		//读取文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Network bytes go to the temp file first and are copied to the final path
					// only after the stream ends; any exception deletes both files.
					URL url = new URL(sourceURL);
					URLConnection urlConnection = url.openConnection();
					// The streams close on a failure too, so each retry leaves no handle open.
					try (InputStream in = urlConnection.getInputStream(); OutputStream output = new FileOutputStream(tmp_file)) {
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						while ((bytesRead = in.read(buffer)) != -1) {
							output.write(buffer, 0, bytesRead);
						}
					}

					try (InputStream tmpIn = new FileInputStream(tmp_filePath); FileOutputStream fileOut = new FileOutputStream(filePath)) {
						byte[] buffer1 = new byte[1444];
						int bytesRead1 = 0;
						while ((bytesRead1 = tmpIn.read(buffer1)) != -1) {
							fileOut.write(buffer1, 0, bytesRead1);
						}
					}
					// Runs on this worker thread, not the main thread.
					listener.onSuccess();

				} catch (Exception e) {
					file.delete();
					tmp_file.delete();
					MsgLoger.d(TAG, e.getMessage());
					listener.onFail();
				}
			}
		}).start();
	}

	//下载文件的回调接口
	private interface FGFileDownloadListener {
		public void onSuccess();
		public void onFail();
	}

	// 在主线程上执行任务
	private void doTaskOnMainThread(final Runnable runnable) {
		if (runnable == null) {
			return;
		}
		// Runs inline when already on the main thread, so success handling and list edits happen
		// at once.
		boolean isMain = Looper.getMainLooper() == Looper.myLooper();
		if (isMain) {
			runnable.run();
		} else {
			FGMovieDataManager.getHandler().post(runnable);
		}
	}

	// 添加https前缀
	private static String addPrefixHttps(String urlString)
	{
		if (urlString.startsWith("https://")) {
			return urlString;
		}else if (urlString.startsWith("http://")) {
			return "https://"+urlString.substring("http://".length());
		}else if (urlString.startsWith("//")) {
			return "https:"+urlString;
		}else {
			return "https://"+urlString;
		}
	}

	// 判断是否可以剔除掉
	private void getSwitchOf(final FGMovieModel videoModel)
	{
		// Asks FGSDK about the model by video_name; a null reply retries every 10 seconds, and
		// nothing is returned to the caller.
		FGSDK.getInstances().requestAdvertisementsSwitch(videoModel.video_name, new OnFGSDKCallbackListenner() {
			@Override
			public void onResult(JSONObject data) {
				if (data == null) {
					FGMovieDataManager.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getSwitchOf(videoModel);
						}
					}, 10000);
				}else {
					Object state = data.opt("msg");
					// msg may be a number or a string, so its text is compared; "0" removes the
					// model from the list that matches its type.
					if (state!=null && "0".equals(""+state)) {
						doTaskOnMainThread(new Runnable() {
							@Override
							public void run() {
								if (videoModel.type == 1) {
									mAllAvailableWindowVideos.remove(videoModel);
								}else {
									mAllAvailableFullScreenVideos.remove(videoModel);
								}
							}
						});
					}
				}
			}
		});
	}

}
