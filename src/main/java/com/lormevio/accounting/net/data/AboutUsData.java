/*
 * Holds contact details as plain strings, plus a nested App record with a version number, an
 * update type, a description and a url. Both classes implement Parcelable so an instance can be
 * passed between Android components. writeToParcel writes the fields in a fixed order, and the
 * protected Parcel constructor reads them back in that same order, with the nested App written
 * first. Each CREATOR lets the framework rebuild single instances and typed arrays from a parcel.
 */
package com.lormevio.accounting.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class AboutUsData implements Parcelable {
    /**
     * The nested version record may be null; writeParcelable writes a null marker and
     * readParcelable then returns null, so a missing App survives a round trip.
     */
    private App app;
    private String qq_group;
    private String wechat_group;
    private String wechat_gzh;
    private String telephone;
    private String mqgid;
    private String sina_blog;
    private String sina_blog_id;
    private String group_key_android;

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    /**
     * These getters use camelCase names while the fields keep their underscore names; each
     * accessor reads or replaces exactly one field with no conversion.
     */
    public String getQqGroup() {
        return qq_group;
    }

    public void setQqGroup(String qq_group) {
        this.qq_group = qq_group;
    }

    public String getWechatGroup() {
        return wechat_group;
    }

    public void setWechatGroup(String wechat_group) {
        this.wechat_group = wechat_group;
    }


    public String getWechatGzh() {
        return wechat_gzh;
    }

    public void setWechatGzh(String wechat_gzh) {
        this.wechat_gzh = wechat_gzh;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getMqgid() {
        return mqgid;
    }

    public void setMqgid(String mqgid) {
        this.mqgid = mqgid;
    }

    public String getSinaBlog() {
        return sina_blog;
    }

    public void setSinaBlog(String sina_blog) {
        this.sina_blog = sina_blog;
    }

    public String getSinaBlogId() {
        return sina_blog_id;
    }

    public void setSinaBlogId(String sina_blog_id) {
        this.sina_blog_id = sina_blog_id;
    }

    public String getGroupKeyAndroid() {
        return group_key_android;
    }

    public void setGroupKeyAndroid(String group_key_android) {
        this.group_key_android = group_key_android;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in AboutUsData(Parcel) exactly. Adding,
        // removing or reordering a field on only one side shifts every later value, so telephone
        // could come back holding the mqgid string.
        dest.writeParcelable(this.app, flags);
        dest.writeString(this.qq_group);
        dest.writeString(this.wechat_group);
        dest.writeString(this.wechat_gzh);
        dest.writeString(this.telephone);
        dest.writeString(this.mqgid);
        dest.writeString(this.sina_blog);
        dest.writeString(this.sina_blog_id);
        dest.writeString(this.group_key_android);
    }

    protected AboutUsData(Parcel in) {
        // Passes App's class loader so the nested parcelable can be instantiated, then reads the
        // eight strings in the order writeToParcel wrote them.
        this.app = in.readParcelable(App.class.getClassLoader());
        this.qq_group = in.readString();
        this.wechat_group = in.readString();
        this.wechat_gzh = in.readString();
        this.telephone = in.readString();
        this.mqgid = in.readString();
        this.sina_blog = in.readString();
        this.sina_blog_id = in.readString();
        this.group_key_android = in.readString();
    }

    /**
     * The framework calls createFromParcel to rebuild an instance; newArray returns an array of
     * the given size whose slots all start as null.
     */
    public static final Creator<AboutUsData> CREATOR = new Creator<AboutUsData>() {
        @Override
        public AboutUsData createFromParcel(Parcel source) {
            return new AboutUsData(source);
        }

        @Override
        public AboutUsData[] newArray(int size) {
            return new AboutUsData[size];
        }
    };

    @JsonObject
    public static class App implements Parcelable {
        private String anum;
        private String type;
        private String content;
        private String url;

        /**
         * 最新版本号（anum）
         */
        public String getVersion() {
            return anum;
        }

        /**
         * "1" 为强制更新
         */
        public String getUpdateType() {
            return type;
        }

        public String getDescription() {
            return content;
        }

        /**
         * getAnum, getType and getContent read the same fields as getVersion, getUpdateType and
         * getDescription, so both names return one stored value.
         */
        public String getAnum() {
            return anum;
        }

        public void setAnum(String anum) {
            this.anum = anum;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the four strings in declaration order. App(Parcel) reads them back in that
            // order, and AboutUsData writes this whole block before its own strings.
            dest.writeString(this.anum);
            dest.writeString(this.type);
            dest.writeString(this.content);
            dest.writeString(this.url);
        }

        protected App(Parcel in) {
            this.anum = in.readString();
            this.type = in.readString();
            this.content = in.readString();
            this.url = in.readString();
        }

        /**
         * Rebuilds an App from a parcel; this is used for the nested app field as well as for
         * standalone App parcels.
         */
        public static final Creator<App> CREATOR = new Creator<App>() {
            @Override
            public App createFromParcel(Parcel source) {
                return new App(source);
            }

            @Override
            public App[] newArray(int size) {
                return new App[size];
            }
        };
    }
}
