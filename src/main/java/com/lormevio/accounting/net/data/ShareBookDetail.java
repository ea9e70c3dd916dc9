/*
 * Describes a shared book with its members and friend marks, without charges. The m-prefixed
 * fields are bound to the keys shareBook, shareMembers and shareFriendsMarks by @SerializedName,
 * so renaming the Java fields does not change the expected input. Each setter replaces the stored
 * reference, and each getter returns it as is, possibly null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class ShareBookDetail {
    @SerializedName("shareBook")
    private ShareBooks mShareBooks;
    @SerializedName("shareMembers")
    private List<ShareBooksMember> mShareBooksMembers;
    @SerializedName("shareFriendsMarks")
    private List<ShareBooksFriendsMark> mShareBooksFriendsMarks;

    public ShareBooks getShareBook() {
        return mShareBooks;
    }

    public void setShareBook(ShareBooks shareBooks) {
        this.mShareBooks = shareBooks;
    }

    public List<ShareBooksMember> getShareMembers() {
        return mShareBooksMembers;
    }

    public void setShareMembers(List<ShareBooksMember> shareBooksMembers) {
        this.mShareBooksMembers = shareBooksMembers;
    }

    public List<ShareBooksFriendsMark> getShareFriendsMarks() {
        return mShareBooksFriendsMarks;
    }

    public void setShareFriendsMarks(List<ShareBooksFriendsMark> shareBooksFriendsMarks) {
        this.mShareBooksFriendsMarks = shareBooksFriendsMarks;
    }
}
