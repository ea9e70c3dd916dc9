/*
 * Maps a bill category row in bk_bill_type for both ORMLite and Gson. Each field carries a column
 * name and an identical serialized JSON key, so database rows and sync payloads use the same
 * names. Instances are built from a bare id, from the full set of category attributes, or field by
 * field through setters; setId returns the object so calls can be chained. Objects cross Android
 * component boundaries through writeToParcel and the Parcel constructor, which must handle values
 * in the same order. The STATE annotation limits state to the three STATE_ constants at compile
 * time only.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@DatabaseTable(tableName = "bk_bill_type")
@Deprecated
public class BillType implements Parcelable {
    public static final String C_ID = "id";
    public static final String C_NAME = "cname";
    public static final String C_TYPE = "itype";
    public static final String C_BOOKS_TYPE = "ibookstype";
    public static final String C_ICON = "ccoin";
    public static final String C_COLOR = "ccolor";
    public static final String C_STATE = "istate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    /*是否是自定义的子类*/
    @Since(1.3)
    public static final String C_CUSTOM = "icustom";
    //排序
    @Since(1.3)
    public static final String C_ORDER = "iorder";
    /*自定义子分类的父分类ID*/
    @Since(1.3)
    public static final String C_PARENT = "cparent";

    /**
     * These are the values the STATE annotation allows. A new object has state 0, equal to
     * STATE_DISABLE, which also matches the column default.
     */
    public static final int STATE_DISABLE = 0;
    public static final int STATE_NORMAL = 1;
    public static final int STATE_SPECIAL = 2;
    @STATE
    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    @SerializedName("istate")
    private int state;

    /**
     * The column default is 1, but an object created in Java starts at 0 until setVersion is
     * called.
     */
    @DatabaseField(columnName = C_VERSION, defaultValue = "1")
    @SerializedName("iversion")
    private long version;//版本号

    /**
     * Stored as zero-padded text with millisecond precision rather than as a number, so comparing
     * two stored values as strings orders them by time.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName("cwritedate")
    private Date updateTime;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName("operatortype")
    private int operationType;

    @DatabaseField(columnName = C_CUSTOM, defaultValue = "0")
    @SerializedName("icustom")
    private int custom;

    @DatabaseField(columnName = C_PARENT)
    @SerializedName("cparent")
    private String parent;

    @DatabaseField(columnName = C_ORDER)
    @SerializedName("iorder")
    private int order;

    /**
     * The column default and the Java initializer both give 1, so rows inserted without a type
     * agree with newly built objects.
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    @SerializedName("itype")
    private int type = 1;

    /**
     * Primary key, and the only field the single-argument constructor sets.
     */
    @SerializedName("id")
    @DatabaseField(columnName = C_ID, id = true)
    private String id;

    @DatabaseField(columnName = C_NAME)
    @SerializedName("cname")
    private String name;

    public BillType() {
    }

    /**
     * Reads in writeToParcel's order: id, name, type, booksType, icon, color, state, version,
     * update time as milliseconds, operation type, custom, parent. Reordering either side shifts
     * every later value into the wrong field.
     */
    protected BillType(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        booksType = in.readString();
        icon = in.readString();
        color = in.readString();
        state = in.readInt();
        version = in.readLong();
        updateTime = new Date(in.readLong());
        operationType = in.readInt();
        custom = in.readInt();
        parent = in.readString();
    }

    public static final Creator<BillType> CREATOR = new Creator<BillType>() {
        @Override
        public BillType createFromParcel(Parcel in) {
            return new BillType(in);
        }

        @Override
        public BillType[] newArray(int size) {
            return new BillType[size];
        }
    };

    public String getId() {
        return id;
    }

    /**
     * Kept as text. The column default "0" applies only when an insert leaves this column out.
     */
    @DatabaseField(columnName = C_BOOKS_TYPE, defaultValue = "0")
    @SerializedName("ibookstype")
    private String booksType;

    @DatabaseField(columnName = C_ICON)
    @SerializedName("ccoin")
    private String icon;

    @DatabaseField(columnName = C_COLOR)
    @SerializedName("ccolor")
    private String color;

    /**
     * Sets only the key; all other fields keep their defaults, so type is 1 and state is 0.
     */
    public BillType(String id) {
        this.id = id;
    }

    /**
     * Full constructor including color. Version, update time and operation type stay at their
     * defaults.
     */
    public BillType(String id, String name, int type, String booksType, String icon, int state,
                    int order, int custom, String parent, String color) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.booksType = booksType;
        this.icon = icon;
        this.state = state;
        this.order = order;
        this.custom = custom;
        this.parent = parent;
        this.color = color;
    }

    /**
     * Same as the ten-argument constructor except that color is not taken and stays null.
     */
    public BillType(String id, String name, int type, String booksType, String icon, int state,
                    int order, int custom, String parent) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.booksType = booksType;
        this.icon = icon;
        this.state = state;
        this.order = order;
        this.custom = custom;
        this.parent = parent;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public BillType setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBooksType() {
        return booksType;
    }

    public void setBooksType(String booksType) {
        this.booksType = booksType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getState() {
        return state;
    }

    /**
     * The STATE annotation lets lint flag values other than STATE_DISABLE, STATE_NORMAL and
     * STATE_SPECIAL; at run time any int is stored.
     */
    public void setState(@STATE int state) {
        this.state = state;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getCustom() {
        return custom;
    }

    public void setCustom(int custom) {
        this.custom = custom;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * The accessors use the name ParentId, while the field and JSON key stay parent and cparent.
     */
    public String getParentId() {
        return parent;
    }

    public void setParentId(String parentId) {
        this.parent = parentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(booksType);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeInt(state);
        dest.writeLong(version);
        // The Date goes into the parcel as milliseconds since the epoch, with 0 written when it is
        // null.
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeInt(operationType);
        dest.writeInt(custom);
        dest.writeString(parent);
    }

    /**
     * Builds a text form of the object for logging. The custom, order and parent fields are not
     * included.
     */
    @Override
    public String toString() {
        return "BillType{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", booksType=" + booksType +
                ", icon='" + icon + '\'' +
                ", color='" + color + '\'' +
                ", state=" + state +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                '}';
    }

    /**
     * SOURCE retention keeps the annotation for compile-time checks only; it is absent from the
     * class file at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_DISABLE, STATE_NORMAL, STATE_SPECIAL})
    public @interface STATE {
    }
}
