/*
 * Wraps a list of headline entries, each holding an id, an integer type, a target string, content
 * text and an iOS target string. Each getter and setter reads or replaces one field unchanged.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/**
 * 首页头条数据
 */
@JsonObject
public class Headlines {
    private List<Headline> headlines;

    public List<Headline> getHeadlines() {
        return headlines;
    }

    public void setHeadlines(List<Headline> headlines) {
        this.headlines = headlines;
    }

    @JsonObject
    public static class Headline {
        private String id;
        /**
         * Kept as a raw int; no value is checked or mapped here.
         */
        private int type;
        private String target;
        private String content;
        private String target_ios;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }
}
