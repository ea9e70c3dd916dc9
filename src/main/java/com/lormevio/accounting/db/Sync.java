/*
 * Maps one row of the bk_sync table through ORMLite: a generated id, an indexed time, a foreign
 * user and an integer type. ORMLite builds rows it reads through the empty constructor. New
 * records come from the three-argument constructor, and the id is filled in when the row is
 * created.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 同步记录：每次同步成功后记一行，time 为该次同步的版本时间。type 0 为本地数据同步，其他为各类目标版本标记。
 */
@DatabaseTable(tableName = "bk_sync")
public class Sync {

    public static final String C_ID = "id";
    public static final String C_TIME = "time";
    public static final String C_USER_ID = "uid";
    public static final String C_TYPE = "type";

    @DatabaseField(columnName = C_ID, generatedId = true)
    private long id;

    /**
     * Stored as text with millisecond precision. Because the pattern is fixed-width, string order
     * matches time order, which the index relies on.
     */
    @DatabaseField(columnName = C_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS", index = true)
    private Date time;

    /**
     * With foreign = true only the user's id is written to uid. A row read back holds a User
     * carrying just that id.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private User user;

    @DatabaseField(columnName = C_TYPE, defaultValue = "0")
    private int type;

    public Sync() {
    }

    public Sync(Date time, User user, int type) {
        this.time = time;
        this.user = user;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public Date getTime() {
        return time;
    }

    public User getUser() {
        return user;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Sync{" +
                "id=" + id +
                ", time=" + time +
                ", type=" + type +
                '}';
    }
}
