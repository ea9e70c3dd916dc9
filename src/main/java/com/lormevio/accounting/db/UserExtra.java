/*
 * Holds per-user settings in bk_user_extra, one row keyed by user id. It covers the gesture
 * password and fingerprint flags packed into one bit field, the current account book, tree and
 * suggestion state, and the choices made on the forms screen. The current book is spread over
 * curBooksType, shareBooks and a 0/1 flag. setCurBooksType, setCurSharebook and getAccountBook
 * keep these consistent, so callers should go through them rather than the raw fields. The forms
 * choices are stored as JSON text and rebuilt into objects on every get. The object also travels
 * as a Parcelable, with writeToParcel and the parcel constructor mirroring each other field by
 * field.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.util.FingerprintAuth;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个表做为自定义属性存储的扩展
 */
@Since(1.8)
@DatabaseTable(tableName = "bk_user_extra")
public class UserExtra implements Parcelable {

    /**
     * 账本id
     */
    public static final String C_BOOKS_TYPE = "cbookstype";

    //智享账本相关
    @Since(2.5)
    public static final String C_SHARE_BOOK = "sharebook";

    /**
     * Column for currentIsShareBook, the flag that tells getAccountBook which of the two book
     * fields is current.
     */
    @Since(2.5)
    public static final String C_CUR_IS_SHARE_BOOK = "curissharebook";

    /**
     * 用户id作为结合ID
     */
    public static final String C_USER_ID = "cuserid";

    /**
     * 手势密码
     */
    public static final String C_LOCK_PWD = "cpwd";

    /**
     * 手势密码状态
     */
    public static final String C_LOCK_PWD_STATE = "cpwdstate";

    /**
     * 手势密码显示路径状态
     */
    public static final String C_LOCK_PWD_SHOW_PATH = "cpwdshowpath";

    /**
     * 上一次登录的用户名
     */
    public static final String C_LAST_EMAIL = "clastemail";

    /**
     * 离线同步版本
     */
    public static final String C_OFFLINE_SYNC_VER = "cofflinever";

    /**
     * 微树 树木天数
     */
    @Since(1.9)
    public static final String C_TREE_DAYS = "treedays";

    @Since(1.9)
    public static final String C_TREE_URL = "treeurl";

    @Since(1.9)
    public static final String C_TREE_GIF_URL = "treegifurl";

    @Since(1.9)
    public static final String C_TREE_TIME = "treetime";

    /**
     * 最后一次回复的日期
     */
    @Since(2.0)
    public static final String C_SUGGEST_LATEST_REPLY_DATE = "lastReplyDate";

    /**
     * 上次选择的资金账户的id
     */
    @Since(2.6)
    public static final String C_SEL_FUND_IDS = "selfundids";

    /**
     * 报表选中的账本、成员（JSON），报表是否显示饼图
     */
    @Since(2.7)
    public static final String C_FORM_BOOKS = "formbooks";

    /**
     * formbooks and formmembers hold JSON text written by setFormBooks and setFormMembers, and
     * formshowpie holds a 0 or 1 flag.
     */
    @Since(2.7)
    public static final String C_FORM_MEMBERS = "formmembers";

    @Since(2.7)
    public static final String C_FORM_SHOW_PIE = "formshowpie";

    /**
     * 用户等级、金豆数（服务器下发）
     */
    @Since(2.7)
    public static final String C_USER_LEVEL = "userlevel";

    /**
     * The bean count is kept as text, with "0" as both the column default and the field's starting
     * value.
     */
    @Since(2.7)
    public static final String C_USER_BEANS = "userbeans";

    /**
     * 用户Id作为id
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;

    /**
     * 手势密码
     */
    @DatabaseField(columnName = C_LOCK_PWD)
    private String lockPwd;

    /**
     * 手势锁状态位：第0位表示是否有手势密码，第1位表示是否开启指纹
     */
    @DatabaseField(columnName = C_LOCK_PWD_STATE, defaultValue = "0")
    private int lockPwdState = 0;

    /**
     * 显示路径状态
     * 0-不显示
     * 1-显示
     */
    @DatabaseField(columnName = C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
    private int lockPwdShowPath = 1;

    /**
     * 当前选中的 账本ID
     */
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 1)
    private BooksType curBooksType;

    /**
     * 智享账本
     */
    @DatabaseField(columnName = C_SHARE_BOOK, foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 1)
    private ShareBooks shareBooks;

    /**
     * 当前使用账本是否是智享账本
     * 0 普通账本 1 智享账本
     */
    @DatabaseField(columnName = C_CUR_IS_SHARE_BOOK, defaultValue = "0")
    private int currentIsShareBook = 0;

    /**
     * 上一次登录的用户名
     */
    @DatabaseField(columnName = UserExtra.C_LAST_EMAIL)
    private String lastEmail;

    /**
     * 离线同步版本
     */
    @DatabaseField(columnName = C_OFFLINE_SYNC_VER)
    private long offLineSyncVer;

    /**
     * 树天数
     */
    @DatabaseField(columnName = C_TREE_DAYS, defaultValue = "0")
    private int treeDays;

    /**
     * 树gif url
     */
    @DatabaseField(columnName = C_TREE_GIF_URL)
    private String treeGifUrl;

    /**
     * 树url
     */
    @DatabaseField(columnName = C_TREE_URL)
    private String treeUrl;

    /**
     * 树时间，包含今天是否有浇水
     */
    @DatabaseField(columnName = C_TREE_TIME)
    private String treeTime;

    /**
     * 最后一次回复建议的日期
     */
    @DatabaseField(columnName = C_SUGGEST_LATEST_REPLY_DATE, defaultValue = "0")
    private long latestReplyDate;

    /**
     * 上次选择的资金账户的id
     */
    @DatabaseField(columnName = C_SEL_FUND_IDS, defaultValue = "all")
    private String fundIds;

    /**
     * 报表选中的账本，JSON 数组，每项为 {"share":是否智享账本,"book":账本}；为空表示全部账本
     */
    @DatabaseField(columnName = C_FORM_BOOKS)
    private String formBooks;

    /**
     * 报表选中的成员，JSON 数组；为空表示全部成员
     */
    @DatabaseField(columnName = C_FORM_MEMBERS)
    private String formMembers;

    /**
     * 1 means the pie chart is shown. setFormShowPieView writes only 0 or 1, and isFormShowPieView
     * treats anything but 1 as off.
     */
    @DatabaseField(columnName = C_FORM_SHOW_PIE, defaultValue = "1")
    private int formShowPieView = 1;

    @DatabaseField(columnName = C_USER_LEVEL, defaultValue = "0")
    private int userLevel;

    @DatabaseField(columnName = C_USER_BEANS, defaultValue = "0")
    private String userBeans = "0";

    /**
     * Used by ORMLite, which creates loaded rows by reflection and then fills in the fields.
     */
    private UserExtra() {
    }

    /**
     * Reads in the same order writeToParcel writes. curBooksType and shareBooks travel as nested
     * parcelables, so a change to either class's parcel format affects this one.
     */
    protected UserExtra(Parcel in) {
        userId = in.readString();
        lockPwd = in.readString();
        lockPwdState = in.readInt();
        lockPwdShowPath = in.readInt();
        curBooksType = in.readParcelable(BooksType.class.getClassLoader());
        lastEmail = in.readString();
        offLineSyncVer = in.readLong();
        treeGifUrl = in.readString();
        treeUrl = in.readString();
        treeTime = in.readString();
        treeDays = in.readInt();
        latestReplyDate = in.readLong();
        shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        currentIsShareBook = in.readInt();
        fundIds = in.readString();
        formBooks = in.readString();
        formMembers = in.readString();
        formShowPieView = in.readInt();
        userLevel = in.readInt();
        userBeans = in.readString();
    }


    /**
     * Starts with a BooksType built from the user's id as the current book and the share flag at
     * 0, the same state getAccountBook falls back to.
     */
    public UserExtra(User user) {
        this.userId = user.getUserId();
        this.curBooksType = new BooksType(userId);
    }

    public UserExtra(String userId) {
        this.userId = userId;
        this.curBooksType = new BooksType(userId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(lockPwd);
        dest.writeInt(lockPwdState);
        dest.writeInt(lockPwdShowPath);
        dest.writeParcelable(curBooksType, flags);
        dest.writeString(lastEmail);
        dest.writeLong(offLineSyncVer);
        dest.writeString(treeGifUrl);
        dest.writeString(treeUrl);
        dest.writeString(treeTime);
        dest.writeInt(treeDays);
        dest.writeLong(latestReplyDate);
        dest.writeParcelable(shareBooks, flags);
        dest.writeInt(currentIsShareBook);
        dest.writeString(fundIds);
        dest.writeString(formBooks);
        dest.writeString(formMembers);
        dest.writeInt(formShowPieView);
        dest.writeInt(userLevel);
        dest.writeString(userBeans);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserExtra> CREATOR = new Creator<UserExtra>() {
        @Override
        public UserExtra createFromParcel(Parcel in) {
            return new UserExtra(in);
        }

        @Override
        public UserExtra[] newArray(int size) {
            return new UserExtra[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * True only when bit 0 of lockPwdState is set and a password string is stored; either alone is
     * not enough. For example, state 1 with an empty lockPwd gives false.
     */
    public boolean hasGesturePwd() {
        return ((lockPwdState & 0x01) == 1) && !TextUtils.isEmpty(lockPwd);
    }

    /**
     * Needs bit 1 set and FingerprintAuth reporting state 1 for this context. The answer can
     * therefore change with the device's fingerprint state even when the stored bits stay the
     * same.
     */
    public boolean hasFingerPwd(Context context) {
        return (((lockPwdState >> 1) & 0x01) == 1) &&
                FingerprintAuth.getFingerprintState(context) == 1;
    }

    /**
     * A null or empty pwd clears bit 0 and the password; otherwise both are set. Bit 1 is
     * untouched: with state 3, clearing the gesture gives 3 & ~1 = 2.
     */
    public void setGesturePwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            lockPwdState &= ~1;
            lockPwd = null;
        } else {
            lockPwdState |= 1;
            lockPwd = pwd;
        }
    }

    /**
     * Sets bit 1 only when the caller asks for it and the device fingerprint state is 1; otherwise
     * bit 1 is cleared. For example, state 1 with hasFinger true and device state 1 gives 1 | 2 =
     * 3, while with device state 0 it stays 1.
     */
    public void setHasFingerPwd(Context context, boolean hasFinger) {
        boolean hasFingerState = (FingerprintAuth.getFingerprintState(context) == 1) && hasFinger;
        if (hasFingerState) {
            lockPwdState |= (1 << 1);
        } else {
            lockPwdState &= ~(1 << 1);
        }
    }

    public String getGesturePwd() {
        return lockPwd;
    }

    /**
     * Dispatches on the book's concrete class to the matching setter, which also switches the
     * share flag. Null or any other AccountBook type changes nothing.
     */
    public void setAccountBook(AccountBook book) {
        if (book instanceof BooksType) {
            setCurBooksType((BooksType) book);
        } else if (book instanceof ShareBooks) {
            setCurSharebook((ShareBooks) book);
        }
    }

    /**
     * Picks shareBooks or curBooksType by the share flag. When the chosen one is null, it installs
     * a new BooksType for userId and resets the flag, so this getter can change the object's state
     * and never returns null.
     */
    public AccountBook getAccountBook() {
        AccountBook book;
        if (currentIsShareBook == 1) {
            book = shareBooks;
        } else {
            book = curBooksType;
        }

        //没有当前账本时回退到该用户的默认账本
        if (book == null) {
            curBooksType = new BooksType(userId);
            book = curBooksType;
            currentIsShareBook = 0;
        }
        return book;
    }

    public BooksType getCurBooksType() {
        return curBooksType;
    }

    /**
     * Makes a regular book current and drops any share book, so only one of the two fields is set
     * at a time.
     */
    public void setCurBooksType(BooksType curBooksType) {
        this.curBooksType = curBooksType;
        this.shareBooks = null;
        currentIsShareBook = 0;
    }

    /**
     * Mirror of setCurBooksType: the share book becomes current, curBooksType is cleared and the
     * flag is set to 1.
     */
    public void setCurSharebook(ShareBooks shareBooks) {
        this.shareBooks = shareBooks;
        this.curBooksType = null;
        currentIsShareBook = 1;
    }

    public ShareBooks getCurShareBooks() {
        return shareBooks;
    }

    public boolean isShareBook() {
        return currentIsShareBook == 1;
    }

    public String getLastEmail() {
        return lastEmail;
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public long getOffLineSyncVer() {
        return offLineSyncVer;
    }

    public void setOffLineSyncVer(long offLineSyncVer) {
        this.offLineSyncVer = offLineSyncVer;
    }

    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public void setLockPwdShowPath(int lockPwdShowPath) {
        this.lockPwdShowPath = lockPwdShowPath;
    }

    public int getTreeDays() {
        return treeDays;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

    /**
     * A trailing + in treeTime marks that the tree was watered today. This getter strips it, so a
     * stored abc+ is returned as abc, and text without the mark is returned unchanged.
     */
    public String getTreeTime() {
        if (treeTime == null) {
            return null;
        } else {
            if (treeTime.endsWith("+")) {
                return treeTime.substring(0, treeTime.length() - 1);
            } else {
                return treeTime;
            }
        }
    }

    public boolean getTodayHasWater() {
        return treeTime != null && treeTime.endsWith("+");
    }

    /**
     * Adds or removes the single trailing + to match hasWater, and leaves treeTime alone when it
     * already matches. A null treeTime stays null, so the watered state cannot be recorded before
     * setTreeTime.
     */
    public void setTodayHasWater(boolean hasWater) {
        if (treeTime != null) {
            boolean water = treeTime.endsWith("+");
            if (hasWater != water) {
                if (hasWater) {
                    this.treeTime += "+";
                } else {
                    if (water) {
                        this.treeTime = treeTime.substring(0, treeTime.length() - 1);
                    }
                }
            }
        }
    }

    public void setTreeTime(String treeTime) {
        this.treeTime = treeTime;
    }

    public String getTreeGifUrl() {
        return treeGifUrl;
    }

    public void setTreeGifUrl(String treeGifUrl) {
        this.treeGifUrl = treeGifUrl;
    }

    public String getTreeUrl() {
        return treeUrl;
    }

    public void setTreeUrl(String treeUrl) {
        this.treeUrl = treeUrl;
    }

    public long getLatestReplyDate() {
        return latestReplyDate;
    }

    public void setLatestReplyDate(long latestReplyDate) {
        this.latestReplyDate = latestReplyDate;
    }

    public String getFundIds() {
        return fundIds;
    }

    public void setFundIds(String fundIds) {
        this.fundIds = fundIds;
    }

    public String getLockPwd() {
        return lockPwd;
    }

    public void setLockPwd(String lockPwd) {
        this.lockPwd = lockPwd;
    }

    public int getLockPwdState() {
        return lockPwdState;
    }

    public void setLockPwdState(int lockPwdState) {
        this.lockPwdState = lockPwdState;
    }

    /**
     * The books chosen on the forms screen, or null when none were saved (meaning all books).
     * Each call parses the stored JSON again, so the list can be changed freely.
     */
    public ArrayList<AccountBook> getFormBooks() {
        if (TextUtils.isEmpty(formBooks)) {
            return null;
        }
        Gson gson = new Gson();
        ArrayList<AccountBook> books = new ArrayList<>();
        try {
            // getAsJsonArray throws when the text is not an array, and getAsJsonObject throws on a
            // non-object item. The catch below turns any such failure into null instead of a
            // partial list.
            JsonArray array = new JsonParser().parse(formBooks).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject item = element.getAsJsonObject();
                // A missing share key reads as false, so that item is rebuilt as a regular
                // BooksType.
                boolean share = item.has("share") && item.get("share").getAsBoolean();
                JsonElement book = item.get("book");
                // Items without a book are skipped rather than failing the whole list.
                if (book == null || book.isJsonNull()) {
                    continue;
                }
                // Gson needs a concrete class, so the stored share flag picks ShareBooks or
                // BooksType for each item.
                books.add(share ? gson.fromJson(book, ShareBooks.class) : gson.fromJson(book, BooksType.class));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return books;
    }

    /**
     * Null or an empty list clears the choice, so the forms screen shows all books again.
     */
    public void setFormBooks(List<? extends AccountBook> books) {
        if (books == null || books.isEmpty()) {
            formBooks = null;
            return;
        }
        Gson gson = new Gson();
        JsonArray array = new JsonArray();
        for (AccountBook book : books) {
            if (book == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            // getFormBooks relies on this flag to choose the class, because the JSON that
            // toJsonTree produces carries no type name.
            item.addProperty("share", book.isShareBook());
            item.add("book", gson.toJsonTree(book));
            array.add(item);
        }
        // A list holding only nulls ends as null rather than an empty array, so the getter reports
        // all books. For a list of null and one book, a single item is stored.
        formBooks = array.size() == 0 ? null : array.toString();
    }

    /**
     * The members chosen on the forms screen, or null when none were saved (meaning all members).
     */
    public ArrayList<FormMember> getFormMembers() {
        if (TextUtils.isEmpty(formMembers)) {
            return null;
        }
        try {
            // The TypeToken keeps the element type, so Gson builds FormMember objects. Text that
            // does not parse gives null, the same as having no choice saved.
            return new Gson().fromJson(formMembers, new TypeToken<ArrayList<FormMember>>() {
            }.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setFormMembers(List<FormMember> members) {
        // An empty list is stored as null, so getFormMembers returns null, meaning all members,
        // rather than an empty list.
        formMembers = members == null || members.isEmpty() ? null : new Gson().toJson(members);
    }

    public boolean isFormShowPieView() {
        return formShowPieView == 1;
    }

    public void setFormShowPieView(boolean showPieView) {
        this.formShowPieView = showPieView ? 1 : 0;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public String getUserBeans() {
        return userBeans;
    }

    public void setUserBeans(String userBeans) {
        this.userBeans = userBeans;
    }
}
