package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Persistence operations for members. The delete and the since-query are synchronous and throw
 * SQLException.
 */
public interface MemberDao {

    int deleteForUser(Context context, User user) throws SQLException;

    Single<Integer> deactivateMember(Context context, Member member);

    Single<OptionalValue<Member>> getMemberById(Context context, String memberId);

    /**
     * Saves the order of a list in one call and returns a single ag Integer for the whole list.
     */
    Single<Integer> saveMemberOrder(Context context, List<Member> members);

    List<Member> queryMembersSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Consumes the iterator once. A false result signals failure instead of an exception.
     */
    boolean importMembers(Context context, Iterator<Member> members, long timestamp, long versionTime);

    Single<Integer> addMember(Context context, Member member);

    Single<List<Member>> loadMembers(Context context, User user);

    Single<Integer> updateMember(Context context, Member member);

    Single<List<Member>> loadActiveMembers(Context context, User user);

    List<Member> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<Member> members, long timestamp, long versionTime);

    Single<List<Member>> getMemberList(Context context, User user);

    Single<List<Member>> getMembers(Context context, User user);
}
