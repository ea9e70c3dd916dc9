/*
 * Pairs a member with a position, and also defines two view-type constants.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.Member;

/**
 * 成员选择封装类
 */
public class MemberSelection {
    public static final int VIEW_TYPE_3 = 3;

    public static final int VIEW_TYPE_4 = 4;

    public final Member member;
    public final int position;

    public MemberSelection(Member member, int position) {
        this.member = member;
        this.position = position;
    }

    /**
     * Leaves member null, so readers must check it before use.
     */
    public MemberSelection(int position) {
        this.member = null;
        this.position = position;
    }
}
