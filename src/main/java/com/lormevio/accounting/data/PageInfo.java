/*
 * Page state that PageData inherits: page 1 and 20 items per page by default, a total and a
 * last-page flag. update copies all four from another instance, for example from a parsed response
 * into the caller's own state.
 */
package com.lormevio.accounting.data;

/**
 * 分页信息：当前页（从1开始）、每页条数、总条数和是否最后一页
 */
@JsonObject
public class PageInfo {
    private int page = 1;
    private int pageSize = 20;
    private int total;
    private boolean lastPage;

    public PageInfo() {
    }

    public PageInfo(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Returns the same value as getPage with no offset applied, so the first page has index 1, not
     * 0.
     */
    public int getPageIndex() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    /**
     * 复制另一分页信息的页码、条数与是否末页
     */
    public void update(PageInfo other) {
        // A null argument leaves every field unchanged, so callers can pass a missing response
        // directly without checking it first.
        if (other != null) {
            this.page = other.page;
            this.pageSize = other.pageSize;
            this.total = other.total;
            this.lastPage = other.lastPage;
        }
    }
}
