/*
 * Links one UserCharge to one Member with that member's share of the money, stored as a row in
 * bk_member_charge. The primary key is not kept independently: ORMLite reads it through getId
 * because of useGetSet, and getId derives it from the charge id and member id. Both links must
 * therefore be set before the row is saved or parcelled. For sync, updateForeignId copies the two
 * ids into JSON fields, and restoreForeignId rebuilds stub links, recomputes the id and clears
 * those fields.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.Utility2;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 成员与流水之间的金额关联
 */
@DatabaseTable(tableName = "bk_member_charge")
public class MemberCharge implements Parcelable,IForeign {

    public static final String C_ID = "id";
    public static final String C_CHARGE_ID = "ichargeid";
    public static final String C_MEMBER_ID = "cmemberid";
    public static final String C_MONEY = "imoney";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    // id 由流水id与成员id计算得出
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    private transient String id;
    /**
     * Indexed so that rows for one charge can be found quickly; auto-refresh stops after one level
     * so loading does not follow links further.
     */
    @DatabaseField(columnName = C_CHARGE_ID, foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 1, index = true)
    private transient UserCharge userCharge;
    @DatabaseField(columnName = C_MEMBER_ID, foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 1)
    private transient Member member;
    /**
     * Rows inserted without an amount read back as 0.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @SerializedName(C_MONEY)
    private double money;
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(C_UPDATE_TIME)
    private Date updateTime;
    @DatabaseField(columnName = C_VERSION)
    @SerializedName(C_VERSION)
    private long version;
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * JSON-only ids, filled by updateForeignId and set back to null by restoreForeignId once the
     * stub links exist.
     */
    @SerializedName(C_CHARGE_ID)
    private String chargeId;
    @SerializedName(C_MEMBER_ID)
    private String memberId;

    public static final Creator<MemberCharge> CREATOR = new Creator<MemberCharge>() {
        @Override
        public MemberCharge createFromParcel(Parcel source) {
            return new MemberCharge(source);
        }

        @Override
        public MemberCharge[] newArray(int size) {
            return new MemberCharge[size];
        }
    };

    public MemberCharge() {
    }


    /**
     * Sets no id; getId derives it from the two links when ORMLite or the parcel code asks for it.
     */
    public MemberCharge(UserCharge userCharge, Member member, double money) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
    }


    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime,
                        long version, int operationType) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }


    @Override
    public void updateForeignId() {
        chargeId = (userCharge == null) ? null : userCharge.getChargeId();
        memberId = (member == null) ? null : member.getMemberId();
    }

    /**
     * Always builds both stubs, even when the id it gets is null, so getUserCharge and getMember
     * return a non-null object after restore.
     */
    @Override
    public void restoreForeignId() {
        userCharge = new UserCharge(chargeId);
        member = new Member(memberId);
        // 还原内部id
        setId(getId());
        chargeId = null;
        memberId = null;
    }

    /**
     * Matches the write order in writeToParcel; here a missing updateTime is marked by -1, not 0.
     */
    protected MemberCharge(Parcel in) {
        this.id = in.readString();
        this.userCharge = in.readParcelable(UserCharge.class.getClassLoader());
        this.member = in.readParcelable(Member.class.getClassLoader());
        this.money = in.readDouble();
        this.version = in.readLong();
        this.operationType = in.readInt();
        long time = in.readLong();
        this.updateTime = (time == -1) ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeParcelable(this.userCharge, flags);
        dest.writeParcelable(this.member, flags);
        dest.writeDouble(this.money);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeLong(this.updateTime == null ? -1 : this.updateTime.getTime());
    }

    /**
     * Builds the key from two hashes of the charge id followed directly by the member id: Java's
     * String.hashCode, then Utility2.stringHash, joined by an underscore. For charge c1 and member
     * m1, both hashes are taken over "c1m1". The same pair always yields the same key, so saving
     * it twice targets one row. It throws NullPointerException if either link is null.
     */
    public String getId() {
        String hashP = String.valueOf((userCharge.getChargeId() + member.getMemberId()).hashCode());
        String hashS = Utility2.stringHash(userCharge.getChargeId() + member.getMemberId());
        return hashP + "_" + hashS;
    }

    /**
     * Only stores the value; getId never reads the field back.
     */
    public void setId(String id) {
        this.id = id;
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}
