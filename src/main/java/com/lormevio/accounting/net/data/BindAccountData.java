/*
 * Read-only result of bindMergeAccount; SerializedName pins the JSON key shareBooks, and the list
 * stays null when the reply leaves it out.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 绑定账户的结果：被绑定账户所在的共享账本
 */
@JsonObject
public class BindAccountData {
    @SerializedName("shareBooks")
    private List<ShareBooks> shareBooks;

    public List<ShareBooks> getShareBooks() {
        return shareBooks;
    }
}
