/*
 * Maps one image record in bk_charge_image, tying a full image name and a thumbnail name to a
 * string id, along with a status, an image type and an update time. It is a plain ORMLite entity
 * with no Parcelable support and no SerializedName keys, read and written only through its
 * accessors.
 */
package com.lormevio.accounting.db;

import android.support.annotation.IntDef;

import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@Since(1.1)
@DatabaseTable(tableName = "bk_charge_image")
public class ChargeImage {
    public static final String C_IMAGE_ID = "cimageid";
    public static final String C_THUMB_IMAGE_NAME = "thumbimagename";
    public static final String C_IMAGE_NAME = "imagename";
    public static final String C_UPDATE_TIME = "updateTime";
    public static final String C_IMAGE_TYPE = "imagetype";
    public static final String C_STATUS = "istatus";

    /**
     * These are the values for the ChargeImageStatus annotation. A new object starts at
     * STATUS_NORMAL, which matches the column default 0.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_NOT_FOUND = 2;

    @IntDef({STATUS_NORMAL, STATUS_UPLOADING, STATUS_NOT_FOUND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChargeImageStatus {
    }

    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    private String imageId;

    /**
     * Both name columns are required and each has a unique index. Inserting a row with a null
     * name, or one that repeats either name of an existing row, fails in the database.
     */
    @DatabaseField(canBeNull = false, columnName = C_THUMB_IMAGE_NAME, uniqueIndex = true)
    private String thumbImageName;

    @DatabaseField(canBeNull = false, columnName = C_IMAGE_NAME, uniqueIndex = true)
    private String imageName;

    @ChargeImageStatus
    @DatabaseField(columnName = C_STATUS, defaultValue = "0")
    private int status = STATUS_NORMAL;

    /**
     * Stored as formatted text with millisecond precision rather than as a number.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * Starts at 0 in both the column default and the field, and no constants name its values.
     */
    @DatabaseField(columnName = C_IMAGE_TYPE, defaultValue = "0")
    private int imageType = 0;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getThumbImageName() {
        return thumbImageName;
    }

    public void setThumbImageName(String thumbImageName) {
        this.thumbImageName = thumbImageName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @ChargeImageStatus
    public int getStatus() {
        return status;
    }

    /**
     * The annotation lets lint flag values other than the three STATUS_ constants; at run time any
     * int is accepted.
     */
    public void setStatus(@ChargeImageStatus int status) {
        this.status = status;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }
}
