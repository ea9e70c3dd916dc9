package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 报销项目：报销流水可归到一个项目下，项目全部结清后 iend 为 1。
 */
public class ExpenseProject implements Parcelable {

    public static final Parcelable.Creator<ExpenseProject> CREATOR = new Parcelable.Creator<ExpenseProject>() {
        @Override
        public ExpenseProject createFromParcel(Parcel source) {
            return new ExpenseProject(source);
        }

        @Override
        public ExpenseProject[] newArray(int size) {
            return new ExpenseProject[size];
        }
    };

    private String pId;

    private String pName;

    private Date pDate;

    private String userId;

    private int iend;

    public ExpenseProject() {
    }

    public ExpenseProject(String pId) {
        this.pId = pId;
    }

    protected ExpenseProject(Parcel in) {
        this.pId = in.readString();
        this.pName = in.readString();
        long time = in.readLong();
        this.pDate = time == -1 ? null : new Date(time);
        this.userId = in.readString();
        this.iend = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pId);
        dest.writeString(this.pName);
        dest.writeLong(this.pDate == null ? -1 : this.pDate.getTime());
        dest.writeString(this.userId);
        dest.writeInt(this.iend);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getpId() {
        return pId;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public Date getpDate() {
        return pDate;
    }

    public void setpDate(Date pDate) {
        this.pDate = pDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIend() {
        return iend;
    }

    public void setIend(int iend) {
        this.iend = iend;
    }
}
