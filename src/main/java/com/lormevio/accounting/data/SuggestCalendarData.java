/*
 * A DatedItem holding a Date alongside a separate string form of a date. The two are stored
 * independently, so setDate does not change strDate and the two values can disagree.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestCalendarData implements DatedItem {
    private Date date;
    private String strDate;

    public SuggestCalendarData(Date date, String strDate) {
        this.date = date;
        this.strDate = strDate;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStrDate() {
        return strDate;
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "SuggestCalendarData{" +
                "date=" + date +
                ", strDate='" + strDate + '\'' +
                '}';
    }
}
