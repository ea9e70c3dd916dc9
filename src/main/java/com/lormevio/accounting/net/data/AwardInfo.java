/*
 * Read-only reward-ranking reply. items holds the ranked AwardItem entries and selfItem the
 * current user's own entry. Money and ranking arrive as strings and are never parsed here.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/**
 * 打赏记录：排行列表和当前用户自己的记录（未打赏时为null）
 */
@JsonObject
public class AwardInfo {
    private List<AwardItem> items;
    private AwardItem selfItem;

    public List<AwardItem> getItems() {
        return items;
    }

    public AwardItem getSelfItem() {
        return selfItem;
    }

    @JsonObject
    public static class AwardItem {
        private String name;
        private String motto;
        /**
         * 金额，单位：分
         */
        private String money;
        private String ranking;
        private String headImage;

        public String getName() {
            return name;
        }

        public String getMotto() {
            return motto;
        }

        public String getMoney() {
            return money;
        }

        public String getRanking() {
            return ranking;
        }

        public String getHeadImage() {
            return headImage;
        }

        /**
         * Alias of getHeadImage; both return the same headImage field.
         */
        public String getHeadUrl() {
            return headImage;
        }
    }
}
