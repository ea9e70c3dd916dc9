/*
 * Maps one image attached to a record to bk_user_images for ORMLite, with owner, parent record id,
 * image type, URL, operator type, write time and version. The constructor sets the key and owner,
 * and the other fields are filled through setters.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 附在记录上的一张图片：id 为 "记录id_序号"，pid 为所属记录的id。
 */
@DatabaseTable(tableName = "bk_user_images")
public class UserImages {

    /**
     * The key is supplied by the caller, not generated, so the same image id always addresses the
     * same row.
     */
    @DatabaseField(id = true, columnName = "cimageid")
    private String imageId;

    @DatabaseField(columnName = "cuserid")
    private String userId;

    /**
     * Indexed so all images of one record can be looked up by its id.
     */
    @DatabaseField(columnName = "cpid", index = true)
    private String pid;

    /**
     * 0 记账流水，1 报销流水
     */
    @DatabaseField(columnName = "itype", defaultValue = "0")
    private int imageType;

    @DatabaseField(columnName = "cimgurl")
    private String imageUrl;

    @DatabaseField(columnName = "operatortype", defaultValue = "0")
    private int opetatorType;

    /**
     * Stored as text with millisecond precision, in the same format as the other tables' write
     * times.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @DatabaseField(columnName = "iversion")
    private long version;

    public UserImages() {
    }

    public UserImages(String imageId, String userId) {
        this.imageId = imageId;
        this.userId = userId;
    }

    public String getImageId() {
        return imageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getOpetatorType() {
        return opetatorType;
    }

    public void setOpetatorType(int opetatorType) {
        this.opetatorType = opetatorType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
