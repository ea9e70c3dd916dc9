/*
 * Holds the banner sets for a screen: a list of looping banners, one books banner and a list of
 * pinned items, each bound to an input key by Gson's @SerializedName. LoopBanner turns its integer
 * flags into booleans and picks which title to show. BooksBanner and PinnedBanner pass their
 * strings through unchanged. A list or object absent from the input stays null, so callers must
 * check before use.
 */
package com.lormevio.accounting.net.data;

import android.text.TextUtils;

import com.lormevio.accounting.data.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class BannersData {
    @SerializedName("loopBanners")
    private List<LoopBanner> loopBanners;
    @SerializedName("booksBanner")
    private BooksBanner booksBanner;
    /**
     * The input key is pinnedBanner_new, so an input that carries the pinned items under any other
     * key leaves this list null.
     */
    @SerializedName(value = "pinnedBanner_new")
    private List<PinnedBanner> pinnedBanner_new;//置顶文章

    public List<LoopBanner> getLoopBanners() {
        return loopBanners;
    }

    public void setLoopBanners(List<LoopBanner> banners) {
        this.loopBanners = banners;
    }

    public BooksBanner getBooksBanner() {
        return booksBanner;
    }

    public List<PinnedBanner> getPinnedBanners() {
        return pinnedBanner_new;
    }


    @JsonObject
    public static class LoopBanner {
        @SerializedName("isLogin")
        private int isLogin;// 1:需要登录 0：不需要
        @SerializedName("bannerTitle")
        private String bannerTitle;
        @SerializedName("bannerImageUrl")
        private String image;
        @SerializedName("bannerName")
        private String bannerName;
        @SerializedName("targetType")
        private int targetType;//跳转url类型
        @SerializedName("id")
        private String id;
        @SerializedName("target")
        private String target;

        /**
         * True only when the stored value is exactly 1. A value of 0, 2 or any other number reads
         * as false.
         */
        public boolean isLogin() {
            return isLogin == 1;
        }

        /**
         * Stores 1 or 0, so a later isLogin() returns the boolean given here.
         */
        public void setLogin(boolean login) {
            isLogin = login ? 1 : 0;
        }

        /**
         * Falls back to bannerName when bannerTitle is null or empty. For bannerTitle "" and
         * bannerName "Sale" it returns "Sale"; if both are empty, the result is bannerName as
         * stored, null included.
         */
        public String getDisplayTitle() {
            return TextUtils.isEmpty(bannerTitle) ? bannerName : bannerTitle;
        }

        public void setBannerTitle(String bannerTitle) {
            this.bannerTitle = bannerTitle;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        /**
         * True only for targetType 1. A stored 2, for example, yields false.
         */
        public boolean isTargetTypeOne() {
            return targetType == 1;
        }

        /**
         * Maps true to 1 and false to 0, so any other number read from the input is replaced once
         * this is called.
         */
        public void setTargetType(boolean targetTypeOne){
            this.targetType = targetTypeOne?1:0;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        /**
         * Prints the raw integer flags, not the booleans that isLogin and isTargetTypeOne derive
         * from them.
         */
        @Override
        public String toString() {
            return "LoopBanner{" +
                    "isLogin=" + isLogin +
                    ", bannerTitle='" + bannerTitle + '\'' +
                    ", image='" + image + '\'' +
                    ", bannerName='" + bannerName + '\'' +
                    ", targetType=" + targetType +
                    ", id='" + id + '\'' +
                    ", target='" + target + '\'' +
                    '}';
        }
    }

    /**
     * Has no setters, and hide stays a raw string that this class does not interpret.
     */
    @JsonObject
    public static class BooksBanner {
        private String image;
        private String url;
        private String hide;

        public String getHide() {
            return hide;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Java field names differ from the lowercase input keys imgurl and tourl, so the annotations
     * keep binding correct if the fields are renamed.
     */
    @JsonObject
    public static class PinnedBanner{
        @SerializedName("imgurl")
        private String imgUrl;
        @SerializedName("hide")
        private String hide;
        @SerializedName("title")
        private String title;
        @SerializedName("simg")
        private String simg;
        @SerializedName("tourl")
        private String toUrl;

        public void setSimg(String simg) {
            this.simg = simg;
        }

        public String getSimg() {
            return simg;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getHide() {
            return hide;
        }

        public void setHide(String hide) {
            this.hide = hide;
        }

        public String getToUrl() {
            return toUrl;
        }

        public void setToUrl(String toUrl) {
            this.toUrl = toUrl;
        }
    }

}
