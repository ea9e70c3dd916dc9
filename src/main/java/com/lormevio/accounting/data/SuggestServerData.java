/*
 * A DatedItem holding a date and text content, both mutable through setters. Its shape matches
 * SuggestClientData, so only its class tells the two apart.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestServerData implements DatedItem {
    private Date date;
    private String content;

    public SuggestServerData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "SuggestServerData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}
