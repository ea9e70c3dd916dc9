package com.lormevio.accounting.db;

/**
 * 附在记录上的一张图片：id 为 "记录id_序号"，pid 为所属记录的id。
 */
public class UserImages {

    private String imageId;

    private String userId;

    private String pid;

    /**
     * 0 记账流水，1 报销流水
     */
    private int imageType;

    private String imageUrl;

    private int opetatorType;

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
}
