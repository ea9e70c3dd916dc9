/*
 * Describes one app skin: its identity, display name, size, description, download state, save
 * position, a download link and preview images. Instances come either from JSON through Gson or
 * from createDefault for the built-in skin. They move between components as a Parcelable. The
 * nested Images type holds one preview image's name and address and is parcelled the same way.
 */
package com.lormevio.accounting.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.jz.JZApp;
import com.google.gson.annotations.SerializedName;

@JsonObject
public class SkinDetailData implements Parcelable {
    private int id;
    private String name;
    private String size;
    private String desc;
    private boolean hasDownload;
    private String savePos;
    /**
     * The JSON key "ANDROIDHREF" fills url; fields without an annotation keep their Java names as
     * keys under Gson's default naming.
     */
    @SerializedName("ANDROIDHREF")
    private String url;
    private String imgUrl;
    private String thumbUrl;
    /**
     * Read from the JSON key "imgs".
     */
    @SerializedName("imgs")
    private Images[] images;

    public SkinDetailData() {}

    /**
     * Builds the built-in skin without any network data: id 0, already downloaded, "--" as both
     * save position and url, and size "0M". Preview addresses are resource URIs resolved from
     * drawables through the application context.
     */
    public static SkinDetailData createDefault() {
        SkinDetailData item = new SkinDetailData();
        item.setId(0);
        item.setHasDownload(true);
        item.setSavePos("--");
        item.name = "官方白";
        item.size = "0M";
        item.setUrl("--");
        item.desc = "官方默认皮肤，羞羞萌萌的小猫伴你走过记账囧途，简约的初心设计与你一路相随。";
        Uri uri = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_img1);
        // If getResourceUri returns null, the address stays null instead of failing.
        item.imgUrl = uri != null ? uri.toString() : null;
        uri = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_img2);
        item.thumbUrl = uri != null ? uri.toString() : null;
        Uri[] imgUri = new Uri[5];
        imgUri[0] = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_preview_1);
        imgUri[1] = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_preview_2);
        imgUri[2] = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_preview_3);
        imgUri[3] = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_preview_4);
        imgUri[4] = Utility2.getResourceUri(JZApp.getAppContext(),
                R.drawable.defskin_preview_5);
        // The array always has five slots. A slot whose URI is null stays null, so code reading
        // images must skip null entries.
        item.images = new Images[imgUri.length];
        for (int i = 0; i < imgUri.length; i++) {
            if (imgUri[i] == null) {
                continue;
            }
            item.images[i] = new Images(imgUri[i].toString());
        }
        return item;
    }

    /**
     * Reads fields in the order writeToParcel writes them: id, name, size, url, desc, the two
     * image addresses, the images array, the download flag and the save position. Changing either
     * side alone misaligns every later field.
     */
    protected SkinDetailData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        size = in.readString();
        url = in.readString();
        desc = in.readString();
        imgUrl = in.readString();
        thumbUrl = in.readString();
        // readParcelableArray returns a Parcelable[], so its elements are copied into a new
        // Images[] of the same length.
        Parcelable[] parcelables = in.readParcelableArray(Images.class.getClassLoader());
        images = new Images[parcelables.length];
        System.arraycopy(parcelables, 0, images, 0, parcelables.length);
        // The download flag travels as an int: 1 for true and 0 for false.
        hasDownload = in.readInt() == 1;
        savePos = in.readString();
    }

    @JsonObject
    public static class Images implements Parcelable {
        private String name;
        private String imgUrl;

        /**
         * Only the address is set; name stays null for images built here.
         */
        public Images(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        /**
         * Reads name, then imgUrl, matching writeToParcel below.
         */
        protected Images(Parcel in) {
            name = in.readString();
            imgUrl = in.readString();
        }

        public static final Creator<Images> CREATOR = new Creator<Images>() {
            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            @Override
            public Images[] newArray(int size) {
                return new Images[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(imgUrl);
        }

        public String getName() {
            return name;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }

    public static final Creator<SkinDetailData> CREATOR = new Creator<SkinDetailData>() {
        @Override
        public SkinDetailData createFromParcel(Parcel in) {
            return new SkinDetailData(in);
        }

        @Override
        public SkinDetailData[] newArray(int size) {
            return new SkinDetailData[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public Images[] getImages() {
        return images;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public void setHasDownload(boolean hasDownload) {
        this.hasDownload = hasDownload;
    }

    public String getSavePos() {
        return savePos;
    }

    public void setSavePos(String savePos) {
        this.savePos = savePos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(url);
        dest.writeString(desc);
        dest.writeString(imgUrl);
        dest.writeString(thumbUrl);
        // The images array is written with the same flags, and each element is written through its
        // own writeToParcel.
        dest.writeParcelableArray(images, flags);
        dest.writeInt(hasDownload ? 1 : 0);
        dest.writeString(savePos);
    }
}
