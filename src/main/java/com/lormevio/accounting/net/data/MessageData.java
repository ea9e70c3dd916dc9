/*
 * Holds a paged announcement response: a numeric code, a description, an AnnouncementList and
 * three page counters pn, tp and tr. AnnouncementList carries the announcements plus an integer
 * new_announcement, and exposes the list under two getter names. Announcement holds one notice.
 * Its equality and hash depend only on aid, so two instances with the same aid but different text
 * count as the same entry in sets, maps and list lookups.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@JsonObject
public class MessageData {
    private int code;
    private String desc;
    private AnnouncementList results;
    /**
     * pn, tp and tr are stored and returned as given; nothing here checks their ranges or relates
     * them to each other.
     */
    private int pn;
    private int tp;
    private int tr;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AnnouncementList getResults() {
        return results;
    }

    public void setResults(AnnouncementList results) {
        this.results = results;
    }

    public int getPn() {
        return pn;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public int getTr() {
        return tr;
    }

    public void setTr(int tr) {
        this.tr = tr;
    }

    @Override
    public String toString() {
        return "MessageData{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                ", pn=" + pn +
                ", tp=" + tp +
                ", tr=" + tr +
                '}';
    }

    @JsonObject
    public static class AnnouncementList {
        private List<Announcement> announcements;
        /**
         * A raw integer from the input; it is stored separately and is not computed from the
         * announcements list.
         */
        private int new_announcement;

        public int getNewAnnouncement() {
            return new_announcement;
        }

        public void setNewAnnouncement(int new_announcement) {
            this.new_announcement = new_announcement;
        }

        /**
         * 公告列表，新的在前
         */
        public List<Announcement> getItems() {
            return announcements;
        }

        /**
         * Returns the same list object as getItems. setAnnouncements replaces that one field, so
         * both getters see the change.
         */
        public List<Announcement> getAnnouncements() {
            return announcements;
        }

        public void setAnnouncements(List<Announcement> announcements) {
            this.announcements = announcements;
        }
    }

    @JsonObject
    public static class Announcement {
        /**
         * With SOURCE retention this annotation is dropped at compile time and is absent at
         * runtime; it only marks the parameter of setAnnouncementType.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AnnouncementType {
        }

        /**
         * Values meant for announcementType. setAnnouncementType stores any int without checking
         * it against these constants.
         */
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_NEW = 1;
        public static final int TYPE_HOT = 2;

        private int aid;
        private String announcementContent;
        private String announcementDate;
        private String announcementTitle;
        private int announcementType;
        private String announcementUrl;
        private String announcementImg;
        private int announcementNumber;

        public int getAid() {
            return aid;
        }

        public void setAid(int aid) {
            this.aid = aid;
        }

        public String getAnnouncementContent() {
            return announcementContent;
        }

        public void setAnnouncementContent(String announcementContent) {
            this.announcementContent = announcementContent;
        }

        public String getAnnouncementDate() {
            return announcementDate;
        }

        public void setAnnouncementDate(String announcementDate) {
            this.announcementDate = announcementDate;
        }

        public String getAnnouncementTitle() {
            return announcementTitle;
        }

        public void setAnnouncementTitle(String announcementTitle) {
            this.announcementTitle = announcementTitle;
        }

        public int getAnnouncementType() {
            return announcementType;
        }

        public void setAnnouncementType(@AnnouncementType int announcementType) {
            this.announcementType = announcementType;
        }

        public String getAnnouncementUrl() {
            return announcementUrl;
        }

        public void setAnnouncementUrl(String announcementUrl) {
            this.announcementUrl = announcementUrl;
        }

        public String getAnnouncementImg() {
            return announcementImg;
        }

        public void setAnnouncementImg(String announcementImg) {
            this.announcementImg = announcementImg;
        }

        @Override
        public String toString() {
            return "MessageData{" +
                    "aid=" + aid +
                    ", announcementContent='" + announcementContent + '\'' +
                    ", announcementDate='" + announcementDate + '\'' +
                    ", announcementTitle='" + announcementTitle + '\'' +
                    ", announcementType=" + announcementType +
                    ", announcementUrl='" + announcementUrl + '\'' +
                    ", announcementImg='" + announcementImg + '\'' +
                    '}';
        }

        public int getAnnouncementNumber() {
            return announcementNumber;
        }

        public void setAnnouncementNumber(int announcementNumber) {
            this.announcementNumber = announcementNumber;
        }

        /**
         * Equal when the other object is an Announcement with the same aid. For two announcements
         * with aid 7 and different titles this returns true. instanceof is already false for null,
         * so the null test does not change the result.
         */
        @Override
        public boolean equals(Object o) {
            return o != null && o instanceof Announcement && ((Announcement) o).getAid() == aid;
        }

        @Override
        public int hashCode() {
            return aid;
        }
    }
}
