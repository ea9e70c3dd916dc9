/*
 * Read-only page that both the gold-bean and crown-tree calls of JzNetApi return. page echoes the
 * page number, and each BeanRecord describes one change with its type, amount, text, time and bean
 * total, all filled by Gson.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/**
 * 金豆/皇冠树记录，新记录在前
 */
@JsonObject
public class BeanRecordPage {
    private int page;
    private List<BeanRecord> records;

    public int getPage() {
        return page;
    }

    public List<BeanRecord> getRecords() {
        return records;
    }

    @JsonObject
    public static class BeanRecord {
        /**
         * 小于100为获得，大于等于100为消耗
         */
        private int type;
        private String amount;
        private String description;
        /**
         * yyyy-MM-dd HH:mm:ss
         */
        private String time;
        private int totalBeans;

        public int getType() {
            return type;
        }

        public String getAmount() {
            return amount;
        }

        public String getDescription() {
            return description;
        }

        public String getTime() {
            return time;
        }

        public int getTotalBeans() {
            return totalBeans;
        }
    }
}
