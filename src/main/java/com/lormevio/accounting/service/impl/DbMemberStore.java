/*
 * Stores the user's members locally and keeps them in step with sync. Reads are deferred Singles.
 * Each edit (deactivate, add, update, reorder) first asks versionSource for the user's latest
 * version. Inside map it then takes the helper's write lock and stamps the row with that version
 * plus one, an update time and an operation type, so queryMembersSince returns it later.
 * importMembers applies incoming members under the same lock in one transaction and keeps
 * whichever copy has the later update time.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.MemberDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class DbMemberStore implements MemberDao {

    private Logger logger=new Logger();
    private UserDataDao versionSource;

    public DbMemberStore(UserDataDao versionSource){
        this.versionSource = versionSource;
    }

    @Override
    public List<Member> queryMembersSince(Context context, User user, long version) throws SQLException {
        QueryBuilder<Member, String> memberQueryBuilder = DBHelper.getInstance(context).getMemberDao().queryBuilder();
        // Only this user's members whose iversion is strictly above version are returned, with
        // linked objects left unloaded.
        memberQueryBuilder.where().gt("iversion", version).eq("cuserid",user.getUserId()).and(2);
        return  memberQueryBuilder.forceIgnoreForeignAutoRefresh().query();

    }

    @Override
    public boolean importMembers(Context context, final Iterator<Member> membersToMerge, final long version, final long newVersion) {

        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<Member, String> memberDao = helper.getMemberDao();
                    UpdateBuilder<Member,String> mb=memberDao.updateBuilder();
                    // Every member row above the old version, for any user, moves to newVersion +
                    // 1 before merging, so local edits made since the last sync still rank above
                    // the new version; e.g. version 5 and newVersion 9 give 10.
                    mb.updateColumnValue("iversion",newVersion+1);
                    mb.where().gt("iversion",version);
                    mb.update();

                    Member oldMember, newMember;
                    while (membersToMerge.hasNext()) {
                        newMember = membersToMerge.next();
                        newMember.restoreForeignId();
                        // Members are matched by member id: a missing one is inserted, an existing
                        // one is replaced only when the incoming update time is strictly later,
                        // and equal or older copies are ignored.
                        oldMember = memberDao.queryForId(newMember.getMemberId());
                        if (oldMember == null) {
                            memberDao.create(newMember);
                        } else if (oldMember.getUpdateTime().getTime() < newMember.getUpdateTime().getTime()) {
                            memberDao.update(newMember);
                        }
                    }

                    return true;
                }
            });
        } catch (SQLException e) {
            // On SQLException the transaction has been rolled back; the failure is logged and
            // control falls through to return false, while success returns true from inside the
            // try.
            logger.d("mergeMember failed",e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return false;
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        // This method deletes every member of the user and returns the number of rows deleted.
        DeleteBuilder<Member,String> memberDb=DBHelper.getInstance(context).getMemberDao().deleteBuilder();
        memberDb.where().eq("cuserid",user.getUserId());
        return memberDb.delete();
    }

    @Override
    public Single<List<Member>> loadMembers(Context context, final User user) {
        final Context appContext=context.getApplicationContext();
        // Single.create defers the query until subscription and runs it again for each subscriber;
        // an SQLException goes to onError.
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> emitter) {
                try {
                    QueryBuilder<Member,String> builder= DBHelper.getInstance(appContext).getMemberDao().queryBuilder();
                    // Every member of the user is listed, active or not, in ascending iorder.
                    builder.where().eq("cuserid",user);
                    builder.orderBy("iorder",true);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    @Override
    public Single<List<Member>> loadActiveMembers(Context context, final User user) {
        final Context appContext=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> emitter) {
                try {
                    QueryBuilder<Member,String> builder= DBHelper.getInstance(appContext).getMemberDao().queryBuilder();
                    // Keeps only members with state 1, the enabled state set by addMember,
                    // ordered by iorder ascending.
                    builder.where().eq("cuserid",user).eq("istate",1).and(2);
                    builder.orderBy("iorder",true);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<Member>> getMemberById(Context context, final String memberId) {
        final Context appContext=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<Member>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<Member>> emitter) {
                Member member;
                try {
                    // TextUtils.isEmpty is also true for null, so a null id takes this branch
                    // without querying.
                    if (TextUtils.isEmpty(memberId)){
                        // An empty id emits an empty OptionalValue.
                        emitter.onSuccess(OptionalValue.<Member>ofNullable(null));
                    }else{
                        // queryForId gives null when no row has this id, and ofNullable turns that
                        // into an empty value rather than an error.
                        member= DBHelper.getInstance(appContext).getMemberDao().queryForId(memberId);
                        emitter.onSuccess(OptionalValue.ofNullable(member));
                    }
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> deactivateMember(Context context, final Member member) {
        final Context appContext=context.getApplicationContext();
        Single observable;
        // The short-circuit keeps a null member from being dereferenced. The default member, whose
        // id is the user id plus "-0" (user u1 has u1-0), is never deactivated. Both cases emit 0
        // without touching the database.
        if (member==null|| member.getMemberId().equals(member.getUser().getUserId()+"-0")){
            logger.d("移除默认成员");
            observable = Single.just(0);
        }else{
            // The version is read before the lock is taken; the update inside map runs only once
            // the returned Single is subscribed and the version arrives.
            observable = versionSource.queryLatestVersion(appContext, member.getUser().getUserId()).map(new Function<Long, Integer>() {
                @Override
                public Integer apply(Long instanceVersion) {

                    DBHelper helper = DBHelper.getInstance(appContext);
                    helper.getWriteLock().lock();

                    try{
                        // Example: a latest version of 41 stamps the member with 42, so a later
                        // queryMembersSince with bound 41 returns it.
                        long version = instanceVersion + 1;
                        // Marks the member inactive (state 0) and records it as operation type 1,
                        // then updates the row in place.
                        member.setState(0);
                        member.setUpdateTime(new Date());
                        member.setOperationType(1);
                        member.setVersion(version);

                        return helper.getMemberDao().update(member);
                    }catch (SQLException e){
                        // Wrapping the SQLException in a RuntimeException lets it leave map, and
                        // RxJava delivers it to the subscriber's onError.
                        throw new RuntimeException(e);
                    }finally {
                        helper.getWriteLock().unlock();
                    }
                }
            });
        }
        return observable;
    }

    @Override
    public Single<Integer> addMember(Context context, final Member member) {
        final Context appContext=context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, member.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long instanceVersion) {

                long version = instanceVersion + 1;

                DBHelper helper= DBHelper.getInstance(appContext);

                helper.getWriteLock().lock();

                try {
                    Dao<Member,String> memberDb=helper.getMemberDao();
                    QueryBuilder<Member,String> qb= memberDb.queryBuilder();
                    // Looks for a member of the same user with the same name in any state, so
                    // names stay unique per user.
                    qb.where().eq("cuserid",member.getUser().getUserId()).eq("cname", member.getName()).and(2);
                    Member member2;
                    // With no same-name member, the passed member is inserted as a new row with
                    // operation type 0, and create's row count is emitted.
                    if ((member2 = qb.queryForFirst())==null){
                        member.setVersion(version);
                        member.setUpdateTime(new Date());
                        member.setOperationType(0);
                        return memberDb.create(member);
                    }else{
                        // A same-name member with state 1 is active, so the add fails with an
                        // error instead of writing.
                        if (member2.getState()==1){
                            throw new RuntimeException("不能添加同名成员");
                        }
                        else{
                            // A same-name member in any other state is revived: that existing row
                            // is set back to state 1 and updated, and the passed member itself is
                            // not stored.
                            member2.setState(1);
                            member2.setVersion(version);
                            member2.setUpdateTime(new Date());
                            member2.setOperationType(1);
                            return memberDb.update(member2);
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> updateMember(Context context, final Member member) {
        final Context appContext=context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, member.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long instanceVersion) {

                long version =instanceVersion + 1;
                DBHelper helper= DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<Member,String> memberDb=helper.getMemberDao();
                    QueryBuilder<Member,String> qb= memberDb.queryBuilder();

                    // ne on cmemberid leaves out the member being edited, so keeping its own name
                    // is no conflict; and(3) joins all three clauses.
                    qb.where().eq("cuserid",member.getUser().getUserId()).eq("cname", member.getName()).ne("cmemberid", member.getMemberId()).and(3);
                    Member sameNameMember;
                    // Any other member with the name blocks the change, whether active or not;
                    // only the error message differs, and an inactive one can be revived through
                    // addMember.
                    if ((sameNameMember = qb.queryForFirst())!=null){

                        if (sameNameMember.getState()==1){
                            throw new RuntimeException("已存在同名成员");
                        }else{
                            throw new RuntimeException("已添加过同名成员，恢复请添加成员");
                        }
                    }else{
                        // The member is written as given, so every field the caller changed is
                        // saved together with the new version.
                        member.setUpdateTime(new Date());
                        member.setOperationType(1);
                        member.setVersion(version);
                        return memberDb.update(member);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> saveMemberOrder(Context context, final List<Member> members) {
        final Context appContext=context.getApplicationContext();
        // A null or empty list returns 0 without reading a version; otherwise the first member's
        // user decides whose latest version is used.
        if (members==null||members.size()==0){
            return Single.just(0);
        }
        return versionSource.queryLatestVersion(appContext, members.get(0).getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long instanceVersion) {

                final long version = instanceVersion + 1;

                final DBHelper helper= DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();

                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // One Date and one version are shared by every reordered row, and all
                            // updates commit or roll back together.
                            Date updateTime=new Date();
                            Dao<Member,String> memberDao=helper.getMemberDao();
                            Member member2;
                            for (Member member :
                                    members) {
                                // Each member is reloaded and only its order is copied onto the
                                // stored row, so other fields on the passed objects are not
                                // written; ids with no row are skipped.
                                member2=memberDao.queryForId(member.getMemberId());
                                if (member2!=null) {
                                    member2.setUpdateTime(updateTime);
                                    member2.setOperationType(1);
                                    member2.setVersion(version);
                                    member2.setOrder(member.getOrder());
                                    memberDao.update(member2);
                                }
                            }
                            // The result is the list size, not the rows updated: three members
                            // with one unknown id update two rows and still return 3.
                            return members.size();
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public List<Member> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // timestamp serves as the version bound.
        return queryMembersSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<Member> members, long timestamp, long versionTime) {
        // timestamp is the old version and versionTime the new one handed to importMembers.
        return importMembers(context, members, timestamp, versionTime);
    }

    @Override
    public Single<List<Member>> getMemberList(Context context, User user) {
        // Only active members are returned.
        return loadActiveMembers(context, user);
    }

    @Override
    public Single<List<Member>> getMembers(Context context, User user) {
        // all members: the add screen offers active ones and keeps removed ones already on an edited record
        return loadMembers(context, user);
    }
}
