/*
 * Maps one row of the bk_account_remind table through ORMLite and lets it pass between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them: id, user, switch status, time, day cycle. Any change to one of the
 * two methods must be made in the other. The user is a foreign reference stored in the cuserid
 * column and may not be null when the row is saved.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 记账提醒
 */
@Since(1.1)
@Deprecated
@DatabaseTable(tableName = "bk_account_remind")
public class AccountRemind implements Parcelable {

    public static final String C_REMIND_ID = "iremindid";
    public static final String C_SWITCH = "iswitch";
    public static final String C_USER_ID = "cuserid";
    public static final String C_TIME = "itime";
    public static final String C_DAY_CYCLE = "idaycycle";

    /**
     * Primary key of the table, so each saved reminder needs a distinct remindId.
     */
    @DatabaseField(id = true, columnName = C_REMIND_ID)
    private String remindId;
    /**
     * ORMLite stores only the user's id in cuserid, and canBeNull=false rejects a save whose user
     * is null.
     */
    @DatabaseField(foreign = true, columnName = C_USER_ID, canBeNull = false)
    private User user;
    @DatabaseField(columnName = C_SWITCH)
    private int switchStatus = 0;
    @DatabaseField(columnName = C_TIME)
    private String time;
    @DatabaseField(columnName = C_DAY_CYCLE)
    private int dayCycle;

    public AccountRemind() {
    }

    /**
     * Must read in the same order writeToParcel writes. User is itself Parcelable and is loaded
     * with its own class loader.
     */
    protected AccountRemind(Parcel in) {
        remindId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        switchStatus = in.readInt();
        time = in.readString();
        dayCycle = in.readInt();
    }

    public static final Creator<AccountRemind> CREATOR = new Creator<AccountRemind>() {
        @Override
        public AccountRemind createFromParcel(Parcel in) {
            return new AccountRemind(in);
        }

        @Override
        public AccountRemind[] newArray(int size) {
            return new AccountRemind[size];
        }
    };

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDayCycle() {
        return dayCycle;
    }

    public void setDayCycle(int dayCycle) {
        this.dayCycle = dayCycle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as null and comes back as null from readString.
        dest.writeString(this.remindId == null ? null : this.remindId.toString());
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.switchStatus);
        dest.writeString(this.time);
        dest.writeInt(this.dayCycle);
    }
}
