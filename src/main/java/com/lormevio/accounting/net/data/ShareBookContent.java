/*
 * Holds the members and charge records of a shared book as two lists. The fields keep underscore
 * names and are exposed through camelCase getters and setters that pass the stored reference
 * through, so either list may be null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

@JsonObject
public class ShareBookContent {
    private List<ShareBooksMember> share_member;
    private List<UserCharge> share_charge;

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
}
