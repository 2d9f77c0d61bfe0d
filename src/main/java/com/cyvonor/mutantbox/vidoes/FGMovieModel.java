/*
 * Plain data holders for one ad video and, in the nested class, one linked image;
 * FGMovieDataManager fills their fields and keeps them in its lists.
 */
package com.cyvonor.mutantbox.vidoes;

import java.util.ArrayList;

public class FGMovieModel {


    public String path;
    public String video_name;
    public int type;//1代表小窗口广告 2代表全屏广告
    public String app_id;
    public String app_name;
    public String pkg_name;
    public String category;//所属分组
    public String url;
    public ArrayList<String> imgURLs;//关联的图片资源
    /**
     * Starts empty; the manager adds images here that match this model's app_id and URLs.
     */
    public ArrayList<FGMovieDataImageModel> imgs = new ArrayList<FGMovieDataImageModel>();//关联的图片路径；
    public String shopLink;
    public boolean isWebVideo;

    public static class FGMovieDataImageModel {
        public String imgPath;
        public boolean isWebImage;
        public String imgURL;
        /**
         * Web images keep 0; bundled ones start at -1.
         */
        public int type = 0;//(0网络图片，-1未知类型，1.png，2.jpg，3.jpeg，100.gif图)
        public String app_id;
    }
}
