package com.lormevio.accounting.manager;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SampleDB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 流水查询共用的 SQL：流水连上用户类别，取 ChargeItemData 的各列；未删除 (operatortype != 2)。
 */
final class ChargeQueries {

    /**
     * The columns are the ones handed to ChargeItemData.createRawRowMapper, and icustom and cmark
     * are fixed constants. A caller's fragment is appended right after the WHERE, so it must be
     * empty or begin with AND.
     */
    static final String SELECT_ITEMS = "SELECT uc.cbilldate, uc.ichargeid, uc.imoney, bt.cname, bt.cicoin, uc.thumburl,"
            + " uc.cmemo, bt.ccolor, 0 AS icustom, uc.cwritedate, uc.ichargetype, uc.cid, uc.cbooksid, bt.itype,"
            + " uc.ibillid AS cbillid, uc.cdetaildate, '' AS cmark, uc.cuserid"
            + " FROM bk_user_charge uc LEFT JOIN bk_user_bill_type bt ON bt.cbillid = uc.ibillid"
            + " AND bt.cuserid = uc.cuserid AND bt.cbooksid = uc.cbooksid"
            + " WHERE uc.operatortype <> 2";

    /**
     * Newest bill day comes first; ties fall back to the detail date, then to the write date.
     */
    static final String ORDER = " ORDER BY uc.cbilldate DESC, uc.cdetaildate DESC, uc.cwritedate DESC";

    private ChargeQueries() {
    }

    static DBHelper helper(Context context, boolean sample) {
        return sample ? SampleDB.getInstance(context) : DBHelper.getInstance(context);
    }

    static List<ChargeItemData> queryItems(Context context, String where, List<String> args) throws SQLException {
        return queryItems(context, false, where, args);
    }

    static List<ChargeItemData> queryItems(Context context, boolean sample, String where, List<String> args) throws SQLException {
        DBHelper helper = helper(context, sample);
        // Args are bound to the ? placeholders of where in list order, so the list size must equal
        // the placeholder count. getResults reads every row into memory.
        GenericRawResults<ChargeItemData> results = helper.getUserChargeDao().queryRaw(SELECT_ITEMS + where + ORDER,
                ChargeItemData.createRawRowMapper(context), args.toArray(new String[args.size()]));
        return results.getResults();
    }

    static List<String[]> queryRows(Context context, String sql, List<String> args) throws SQLException {
        return queryRows(context, false, sql, args);
    }

    static List<String[]> queryRows(Context context, boolean sample, String sql, List<String> args) throws SQLException {
        // The sql runs exactly as given, with no base select and no ordering added. Each row comes
        // back as an array of its column texts.
        GenericRawResults<String[]> results = helper(context, sample).getUserChargeDao()
                .queryRaw(sql, args.toArray(new String[args.size()]));
        return results.getResults();
    }

    static String day(java.util.Date date) {
        // Formats in the default time zone with the yyyy-MM-dd pattern, building a new formatter
        // on each call.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(date);
    }

    /** A date text such as "2018-05-01" or "2018-05-01 10:00:00" cut to its day. */
    static String day(String date) {
        // A 19-character timestamp keeps its first 10 characters. Null, or text of 10 characters
        // or fewer, is returned unchanged.
        return date == null || date.length() <= 10 ? date : date.substring(0, 10);
    }

    /** " AND uc.cbooksid IN (?,?)" for the given books (empty: no limit); their ids go to args. */
    static String booksClause(List<? extends com.lormevio.accounting.db.AccountBook> books, List<String> args) {
        if (books == null || books.isEmpty()) {
            return "";
        }
        // Example: two books give " AND uc.cbooksid IN (?,?)". Their ids are appended to args
        // after any values already there, so clauses must be built in the order they appear in the
        // SQL.
        StringBuilder sb = new StringBuilder(" AND uc.cbooksid IN (");
        for (int i = 0; i < books.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            args.add(books.get(i).getBooksId());
        }
        return sb.append(')').toString();
    }

    /** Charges shared with one of the members (bk_member_charge); empty: no limit. */
    static String membersClause(List<com.lormevio.accounting.data.FormMember> members, List<String> args) {
        if (members == null || members.isEmpty()) {
            return "";
        }
        // The subquery counts only member links whose operatortype is not 2. A charge linked to
        // several of the listed members still matches once, because IN tests each charge id.
        StringBuilder sb = new StringBuilder(" AND uc.ichargeid IN (SELECT mc.ichargeid FROM bk_member_charge mc WHERE mc.operatortype <> 2 AND mc.cmemberid IN (");
        for (int i = 0; i < members.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            args.add(members.get(i).memberId);
        }
        // Two closing parentheses: one ends the member id list, the other ends the subquery.
        return sb.append("))").toString();
    }

    static List<String> args(String... values) {
        List<String> list = new ArrayList<>();
        for (String v : values) {
            list.add(v);
        }
        return list;
    }

    static double toDouble(String s) {
        // A null or empty cell reads as 0. Any other text that is not a number throws
        // NumberFormatException.
        if (s == null || s.isEmpty()) {
            return 0;
        }
        return Double.parseDouble(s);
    }
}
