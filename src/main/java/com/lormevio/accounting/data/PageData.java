/*
 * A generic page of results on top of PageInfo. The list starts as an empty ArrayList, so it is
 * non-null unless setList or the parsed JSON supplies null.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页数据：分页信息加本页的条目；pageKey 是取下一页时带给服务端的游标。
 */
@JsonObject
public class PageData<T> extends PageInfo {
    private List<T> list = new ArrayList<>();
    private String pageKey = "";

    public PageData() {
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }
}
