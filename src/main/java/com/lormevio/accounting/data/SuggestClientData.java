/*
 * Has the same fields and behaviour as SuggestServerData, and only the class differs. Code that
 * must tell client entries from server entries has to check the type, for example with instanceof.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestClientData implements DatedItem{
    private Date date;
    private String content;

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public SuggestClientData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    @Override
    public String toString() {
        return "SuggestClientData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}
