/*
 * Bundles one shared book with its members, its charges and its friend marks. ShareBookContent
 * carries only the member and charge lists under the same field names; this class adds the book
 * itself and the friends-mark list. Each accessor returns or replaces the stored reference
 * directly, so a list obtained here may be null, and changes made to it are seen through this
 * object.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

@JsonObject
public class ShareBookData {
    private ShareBooks share_book;
    private List<ShareBooksMember> share_member;
    private List<UserCharge> share_charge;
    private List<ShareBooksFriendsMark> share_friends_mark;

    public ShareBooks getShareBook() {
        return share_book;
    }

    public void setShareBook(ShareBooks share_book) {
        this.share_book = share_book;
    }

    public List<ShareBooksMember> getShareMember() {
        return share_member;
    }

    public void setShareMember(List<ShareBooksMember> share_member) {
        this.share_member = share_member;
    }

    public List<UserCharge> getShareCharge() {
        return share_charge;
    }

    public void setShareCharge(List<UserCharge> share_charge) {
        this.share_charge = share_charge;
    }

    public List<ShareBooksFriendsMark> getShareFriendsMark() {
        return share_friends_mark;
    }

    public void setShareFriendsMark(List<ShareBooksFriendsMark> share_friends_mark) {
        this.share_friends_mark = share_friends_mark;
    }
}
