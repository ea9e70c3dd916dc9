/*
 * Wraps the topic detail in a topic field, so the JSON is read as an object with a nested topic;
 * getTopic returns null when that key is missing. TopicInfo holds the topic's id, title, text and
 * image, the partNum string, the attended flag, and the share text and link, all read-only.
 */
package com.lormevio.accounting.data;

/**
 * 话题详情
 */
@JsonObject
public class TopicDetailData {
    private TopicInfo topic;

    public TopicInfo getTopic() {
        return topic;
    }

    @JsonObject
    public static class TopicInfo {
        private String id;
        private String title;
        /**
         * 换行以字面的 "\n" 传送
         */
        private String content;
        private String imageUrl;
        private String partNum;
        private boolean attended;
        private String shareDesc;
        private String shareUrl;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            // Returns content as it was received. A caller that shows it must turn the literal
            // backslash-n sequences into line breaks itself.
            return content;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPartNum() {
            return partNum;
        }

        public boolean isAttended() {
            return attended;
        }

        public String getShareDesc() {
            return shareDesc;
        }

        public String getShareUrl() {
            return shareUrl;
        }
    }
}
