/*
 * Stores one search string per row in an ORMLite table, linked to a user through a foreign column,
 * with its time kept as a raw long. The same fields move between Android components as a
 * Parcelable. The parcel constructor must read the fields in exactly the order writeToParcel
 * writes them: id, string, user, date.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@Since(1.8)
@DatabaseTable(tableName = "bk_search_history")
public final class SearchHistory implements Parcelable {

    public static final String C_SEARCH_STR = "csearchstr";
    public static final String C_USER_ID = "cuserid";
    public static final String C_DATE_TIME = "ctime";
    public static final Parcelable.Creator<SearchHistory> CREATOR = new Parcelable.Creator<SearchHistory>() {
        @Override
        public SearchHistory createFromParcel(Parcel source) {
            return new SearchHistory(source);
        }

        @Override
        public SearchHistory[] newArray(int size) {
            return new SearchHistory[size];
        }
    };
    /**
     * The database generates this key on insert, so it stays 0 until the row is saved. Within this
     * class only the parcel constructor assigns it.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    @DatabaseField(columnName = C_SEARCH_STR)
    private String searchStr;
    /**
     * Only the user's id goes into the column. Because foreignAutoRefresh is false, a loaded row's
     * user has just its id filled until it is refreshed.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, foreignAutoRefresh = false)
    private User user;
    @DatabaseField(columnName = C_DATE_TIME)
    private long date;

    public SearchHistory() {
    }

    /**
     * A null user written by writeParcelable is read back as null, so the user may be absent on
     * either side.
     */
    protected SearchHistory(Parcel in) {
        this.id = in.readLong();
        this.searchStr = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.date = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.searchStr);
        dest.writeParcelable(this.user, flags);
        dest.writeLong(this.date);
    }

    public String getSearchStr() {
        return searchStr;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
