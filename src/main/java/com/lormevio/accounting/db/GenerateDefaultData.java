/*
 * Seeds an ORMLite database with the app's built-in reference rows: bill categories written as
 * BillType rows, categories parsed from the bundled raw JSON resource bill_type_special as
 * UserBillType rows, and fund accounts as FundAccount rows. For a fresh database, addDefaultData
 * runs the three writers in one transaction, in this order: bill types, the JSON rows, then
 * accounts. For an existing database, updateAccountType and addUserBillTypeSpecialBillsOnUpgrade
 * write the same rows with createOrUpdate, and upgradeV3 empties the BillType table before
 * inserting the bill types again. Every hard-coded row carries a fixed string as its first
 * constructor argument. Each bill-type helper either takes a running sort position from
 * addBillTypeData or uses its own fixed positions.
 */
package com.lormevio.accounting.db;

import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 生成数据库默认数据
 */

public class GenerateDefaultData
{

	/**
	 * 向数据库中写入基础数据,在单独的数据库事务当中执行,出错时抛异常回滚事务
	 */
	public static int addDefaultData(final DBHelper helper) throws SQLException
	{
		// ORMLite commits when call() returns normally. If call() throws, including the unchecked
		// exceptions Gson raises on bad JSON, ORMLite rolls back and rethrows as SQLException. So
		// a failure in any of the three writers leaves none of their rows behind.
		return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>()
		{

			@Override
			public Integer call() throws Exception
			{
				int result = 0;
				// Bill types go first. This adds whatever addBillTypeData returns, which the trace
				// in that method puts at 386 for the rows coded here.
				result += addBillTypeData(helper.getBillTypeDao());
				// Adds the number of rows that the DAO's bulk create reports for the JSON list.
				// This term depends on the resource contents, not on this code.
				result += addUserBillTypeSpecialBills(helper);
				// Accounts go last. This adds 19, the constant that addAccountType returns.
				result += addAccountType(helper.getFundAccountDao());
				// With the values above, the total is 386 + 19 = 405, plus the number of JSON rows
				// created.
				return result;
			}
		});
	}

	/**
	 * Inserts every entry of the JSON resource with plain create and no existence check, unlike
	 * the OnUpgrade variant below. addDefaultData calls it inside its transaction, so a parse
	 * error or a failed insert here also undoes the bill types already written.
	 */
	static int addUserBillTypeSpecialBills(DBHelper helper) throws SQLException
	{

		InputStreamReader is = new InputStreamReader(JZApp.getAppContext().getResources()
				.openRawResource(R.raw.bill_type_special));
		// The anonymous TypeToken subclass keeps the full generic type List<UserBillType>, which a
		// plain class literal loses to erasure. Gson needs it to build UserBillType elements
		// instead of generic maps.
		Type listType = new TypeToken<List<UserBillType>>()
		{

		}.getType();
		// Gson reads the whole stream in one call. Malformed JSON raises JsonSyntaxException, and
		// a read failure raises JsonIOException. Both are unchecked, so they pass straight out of
		// this method.
		List<UserBillType> billTypes = new Gson().fromJson(is, listType);

		// The bulk create returns the number of rows the DAO reports as created. That number is
		// this method's result.
		return helper.getUserBillTypeDao().create(billTypes);

	}

	/**
	 * This variant is safe to run again on an existing database because it uses createOrUpdate per
	 * row. Rows whose id already exists are overwritten from the JSON, and the rest are inserted.
	 * The fixed-income rows 15-22 carry no id, since on an existing database those ids belong to
	 * the user's own bill types, so they are always inserted.
	 */
	static int addUserBillTypeSpecialBillsOnUpgrade(DBHelper helper) throws SQLException
	{
		// Reads and parses the same raw resource in the same way as addUserBillTypeSpecialBills,
		// so the fresh-install and upgrade paths always work from one list.
		InputStreamReader is = new InputStreamReader(JZApp.getAppContext().getResources()
				.openRawResource(R.raw.bill_type_special));
		Type listType = new TypeToken<List<UserBillType>>()
		{

		}.getType();
		List<UserBillType> billTypes = new Gson().fromJson(is, listType);
		// The DAO is keyed by Long, unlike the String-keyed BillType and FundAccount DAOs in this
		// class.
		Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
		// Rows are written one at a time and no transaction is opened here. If a call throws
		// partway through, the rows before it stay written unless the caller wraps this method in
		// a transaction.
		for (UserBillType userBillType : billTypes)
		{
			dao.createOrUpdate(userBillType);
		}
		// Returns the size of the parsed list. It counts every entry whether it was inserted or
		// updated, not the change counts createOrUpdate reports.
		return billTypes.size();
	}

	private static int addAccountType(Dao<FundAccount, String> dao) throws SQLException
	{
		// Twenty accounts are created in order. The four parent accounts (ids "18", "19", "20",
		// "21") are held in variables and created before the rows that pass them as the fifth
		// constructor argument. The last constructor argument runs "1" to "20" in creation order,
		// while the ids do not follow that order. The eighth argument is "1" only for the last
		// three rows (ids "3", "16", "11").
		int result = 0;
		// 现金
		dao.create(new FundAccount("1", "现金", null, "ft_cash", null, null, "#fc7a60", "0", "1"));
		// 储蓄卡
		dao.create(new FundAccount("2", "储蓄卡", null, "ft_chuxuka", null, null, "#b1c23e", "0", "2"));
		// 在线支付
		FundAccount onlinePay = new FundAccount("18", "在线支付", null, "ft_zhifuonline", null, null, "#5aabef", "0", "3");
		// onlinePay becomes the parent of the 支付宝 and 微信 rows (ids "14" and "13").
		dao.create(onlinePay);
		// 投资理财
		FundAccount touziLicai = new FundAccount("19", "投资理财", null, "ft_touzilicai", null, null, "#f7a437", "0", "4");
		// touziLicai becomes the parent of ids "17", "4" and "5".
		dao.create(touziLicai);
		// 储值卡
		FundAccount chuZhi = new FundAccount("20", "储值卡", null, "ft_chuzhi", null, null, "#f96565", "0", "5");
		// chuZhi becomes the parent of ids "6" and "7".
		dao.create(chuZhi);
		// 社会保障卡
		FundAccount shebao = new FundAccount("21", "社会保障卡", null, "ft_shehui", null, null, "#f9a437", "0", "6");
		// shebao becomes the parent of ids "12" and "8".
		dao.create(shebao);
		// 借出款
		dao.create(new FundAccount("10", "借出款", "应收钱款", "ft_jiechukuan", null, null, "#a883d8", "0", "7"));
		// 其他
		dao.create(new FundAccount("15", "其他", null, "ft_qita", null, null, "#57A9EE", "0", "8"));
		// 固定收益理财
		dao.create(new FundAccount("17", "固定收益理财", null, "ft_gushou", touziLicai, null, "#f8a63b", "0", "9"));
		// 一般投资
		dao.create(new FundAccount("4", "一般投资", "基金账户、证券账户", "ft_invest", touziLicai, null, "#8bb84a", "0", "10"));
		// 货币基金
		dao.create(new FundAccount("5", "货币基金", "宝宝类", "ft_huobijijin", touziLicai, null, "#a883d8", "0", "11"));
		// 实物储值卡
		dao.create(new FundAccount("6", "实物储值卡", "购物卡、公交卡", "ft_shiwuka", chuZhi, null, "#20cac0", "0", "12"));
		// 网络充值卡
		dao.create(new FundAccount("7", "网络充值卡", "9188彩票、摩拜", "ft_wangluochongzhi", chuZhi, null, "#fab059", "0", "13"));
		// 社保医保
		dao.create(new FundAccount("12", "社保医保", "医保", "ft_shebao", shebao, null, "#2793cb", "0", "14"));
		// 住房公积金
		dao.create(new FundAccount("8", "住房公积金", null, "ft_house", shebao, null, "#ef6161", "0", "15"));
		// 支付宝
		dao.create(new FundAccount("14", "支付宝", null, "ft_zhifubao", onlinePay, null, "#2793cb", "0", "16"));
		// 微信
		dao.create(new FundAccount("13", "微信", null, "ft_weixin", onlinePay, null, "#2793cb", "0", "17"));
		// 信用卡
		dao.create(new FundAccount("3", "信用卡", null, "ft_creditcard", null, null, "#5a98de", "1", "18"));
		// 蚂蚁花呗
		dao.create(new FundAccount("16", "蚂蚁花呗", null, "ft_mayihuabei", null, null, "#69B3F0", "1", "19"));
		// 欠款
		dao.create(new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#a883d8", "1", "20"));
		result = 19;
		return result;
	}

	/**
	 * Writes the same twenty accounts, with the same arguments as addAccountType, through
	 * createOrUpdate. On an existing database, rows with these ids take the values coded here and
	 * missing ones are inserted. SQLExceptions are logged, not thrown, and no transaction is used.
	 */
	public static int updateAccountType(DBHelper helper)
	{
		// result is set after each successful write, so it always equals the number of accounts
		// written before any failure. For example, if the fifth write (储值卡, id "20") throws,
		// result is still 4 and the first four rows stay in the database. A full run returns 20.
		int result = 0;
		try
		{
			// The DAO lookup sits inside the try. If it throws, nothing is written and the method
			// returns 0.
			Dao<FundAccount, String> dao = helper.getFundAccountDao();
			// 现金
			dao.createOrUpdate(new FundAccount("1", "现金", null, "ft_cash", null, null, "#fc7a60", "0", "1"));
			result = 1;
			// 储蓄卡
			dao.createOrUpdate(new FundAccount("2", "储蓄卡", null, "ft_chuxuka", null, null, "#b1c23e", "0", "2"));
			result = 2;
			// 在线支付
			FundAccount onlinePay = new FundAccount("18", "在线支付", null, "ft_zhifuonline", null, null, "#5aabef", "0", "3");
			// The same onlinePay object is later the parent of the 支付宝 and 微信 rows, just as in
			// addAccountType.
			dao.createOrUpdate(onlinePay);
			result = 3;
			// 投资理财
			FundAccount touziLicai = new FundAccount("19", "投资理财", null, "ft_touzilicai", null, null, "#f7a437", "0", "4");
			// touziLicai is written before its three children (ids "17", "4", "5"), keeping the
			// parent-first order of addAccountType.
			dao.createOrUpdate(touziLicai);
			result = 4;
			// 储值卡
			FundAccount chuZhi = new FundAccount("20", "储值卡", null, "ft_chuzhi", null, null, "#f96565", "0", "5");
			// chuZhi is written before its children with ids "6" and "7".
			dao.createOrUpdate(chuZhi);
			result = 5;
			// 社会保障卡
			FundAccount shebao = new FundAccount("21", "社会保障卡", null, "ft_shehui", null, null, "#f9a437", "0", "6");
			// shebao is written before its children with ids "12" and "8".
			dao.createOrUpdate(shebao);
			result = 6;
			// 借出款
			dao.createOrUpdate(new FundAccount("10", "借出款", "应收钱款", "ft_jiechukuan", null, null, "#a883d8", "0", "7"));
			result = 7;
			// 其他
			dao.createOrUpdate(new FundAccount("15", "其他", null, "ft_qita", null, null, "#57A9EE", "0", "8"));
			result = 8;
			// 固定收益理财
			dao.createOrUpdate(new FundAccount("17", "固定收益理财", null, "ft_gushou", touziLicai, null, "#f8a63b", "0", "9"));
			result = 9;
			// 一般投资
			dao
					.createOrUpdate(new FundAccount("4", "一般投资", "基金账户、证券账户", "ft_invest", touziLicai, null, "#8bb84a", "0",
							"10"));
			result = 10;
			// 货币基金
			dao.createOrUpdate(new FundAccount("5", "货币基金", "宝宝类", "ft_huobijijin", touziLicai, null, "#a883d8", "0", "11"));
			result = 11;
			// 实物储值卡
			dao.createOrUpdate(new FundAccount("6", "实物储值卡", "购物卡、公交卡", "ft_shiwuka", chuZhi, null, "#20cac0", "0", "12"));
			result = 12;
			// 网络充值卡
			dao.createOrUpdate(new FundAccount("7", "网络充值卡", "9188彩票、摩拜", "ft_wangluochongzhi", chuZhi, null, "#fab059",
					"0", "13"));
			result = 13;
			// 社保医保
			dao.createOrUpdate(new FundAccount("12", "社保医保", "医保", "ft_shebao", shebao, null, "#2793cb", "0", "14"));
			result = 14;
			// 住房公积金
			dao.createOrUpdate(new FundAccount("8", "住房公积金", null, "ft_house", shebao, null, "#ef6161", "0", "15"));
			result = 15;
			// 支付宝
			dao.createOrUpdate(new FundAccount("14", "支付宝", null, "ft_zhifubao", onlinePay, null, "#2793cb", "0", "16"));
			result = 16;
			// 微信
			dao.createOrUpdate(new FundAccount("13", "微信", null, "ft_weixin", onlinePay, null, "#2793cb", "0", "17"));
			result = 17;
			// 信用卡
			dao.createOrUpdate(new FundAccount("3", "信用卡", null, "ft_creditcard", null, null, "#5a98de", "1", "18"));
			result = 18;
			// 蚂蚁花呗
			dao.createOrUpdate(new FundAccount("16", "蚂蚁花呗", null, "ft_mayihuabei", null, null, "#69B3F0", "1", "19"));
			result = 19;
			// 欠款
			dao.createOrUpdate(new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#a883d8", "1", "20"));
			// Reaching this line means all twenty createOrUpdate calls succeeded.
			result = 20;
		} catch (SQLException e)
		{
			// The exception is swallowed after logging, so callers learn of a failure only through
			// a return value below 20.
			Log.e("udfa", "update default ad failed ", e);
		}
		// Returns the progress count described at the start of the method.
		return result;
	}

	/**
	 * 向数据库添加基础数据
	 */
	public static int addBillTypeData(Dao<BillType, String> billTypeDao) throws SQLException
	{
		// 2 is the first sort position handed to the special group. Each of the next three calls
		// receives the running total as its starting position and adds back the position it
		// returns, so the total and the positions grow together.
		int result = 2;

		// Special types take positions 2 to 15, and the call returns 16, so result becomes 2 + 16
		// = 18.
		result += createSpecialBillType(billTypeDao, result);
		// Default-book types start at 18 and use 18 to 98 for their 81 rows. The call returns 99,
		// so result becomes 18 + 99 = 117. Position 16 onward is skipped, yet the groups still
		// sort after one another.
		result += createDefaultBooksBillType(billTypeDao, result);
		// Custom types start at 117 and use 117 to 207 for their 91 rows. The call returns 208, so
		// result becomes 117 + 208 = 325.
		result += createCustomBillType(billTypeDao, result);
		// The four book-specific groups use their own positions starting at 0 and return their row
		// counts: 21, 15, 15 and 10.
		result += createBusinessBillType(billTypeDao);
		result += createMarryBillType(billTypeDao);
		result += createDecorateBillType(billTypeDao);
		result += createTourBillType(billTypeDao);
		// Traced through, the result is 325 + 21 + 15 + 15 + 10 = 386. The number of rows created
		// is 14 + 81 + 91 + 21 + 15 + 15 + 10 = 247.
		return result;
	}

	// 特殊账单类型，返回下一个排序序号
	private static int createSpecialBillType(Dao<BillType, String> billTypeDao, int index) throws SQLException
	{
		// Each create consumes one position through the post-increment. Started at 2, the fourteen
		// rows with ids "1" to "14" get positions 2 to 15. The third argument alternates between 0
		// and 1 along with the 收入 and 支出 labels in the comments.
		int indexTemp = index;
		// 特殊账单1，平账收入
		billTypeDao.create(new BillType("1", "余额变更（平账收入）", 0, "0", "bt_pingzhangshouru", 2, indexTemp++, 0, null,
				"#9382ad"));
		// 特殊账单2，平账支出
		billTypeDao.create(new BillType("2", "余额变更（平账支出）", 1, "0", "bt_pingzhangzhichu", 2, indexTemp++, 0, null,
				"#2b5e7d"));
		// 特殊账单３，转入
		billTypeDao.create(new BillType("3", "转入", 0, "0", "bt_zhuanru", 2, indexTemp++, 0, null, "#993f84"));
		// 特殊账单４，转出
		billTypeDao.create(new BillType("4", "转出", 1, "0", "bt_zhuanchu", 2, indexTemp++, 0, null, "#4a8984"));
		// 特殊账单5，借贷利息收入
		billTypeDao.create(new BillType("5", "借贷利息收入", 0, "0", "bt_interest", 2, indexTemp++, 0, null, "#993f84"));
		// 特殊账单6,借贷利息支出
		billTypeDao.create(new BillType("6", "借贷利息支出", 1, "0", "bt_interest", 2, indexTemp++, 0, null, "#4a8984"));
		// 特殊账单7，借贷变更收入
		billTypeDao.create(new BillType("7", "借贷变更收入", 0, "0", "ft_yingshouqian", 2, indexTemp++, 0, null, "#f1658c"));
		// 特殊账单8,借贷变更支出
		billTypeDao.create(new BillType("8", "借贷变更支出", 1, "0", "ft_qiankuan", 2, indexTemp++, 0, null, "#5a98de"));
		// 特殊账单9，借贷余额转入
		billTypeDao.create(new BillType("9", "借贷余额转入", 0, "0", "ft_yingshouqian", 2, indexTemp++, 0, null, "#f1658c"));
		// 特殊账单10，借贷余额转出
		billTypeDao.create(new BillType("10", "借贷余额转出", 1, "0", "ft_qiankuan", 2, indexTemp++, 0, null, "#5a98de"));
		// Ids "11" and "12" are both written with third argument 1 and carry no label comment.
		billTypeDao.create(new BillType("11", "分期还款本金", 1, "0", "ft_cash", 2, indexTemp++, 0, null, "#FC7A60"));
		billTypeDao.create(new BillType("12", "分期还款费率", 1, "0", "bt_shouxufei", 2, indexTemp++, 0, null, "#CCB530"));
		// Ids "13" and "14" form a 0/1 pair that reuses the colours of ids "1" and "2".
		billTypeDao.create(new BillType("13", "共享账本平账收入", 0, "0", "bt_sb_pingzhang_in", 2, indexTemp++, 0, null,
				"#9382ad"));
		billTypeDao.create(new BillType("14", "共享账本平账支出", 1, "0", "bt_sb_pingzhang_out", 2, indexTemp++, 0, null,
				"#2b5e7d"));
		// Returns one past the last position used. Started at 2, that is 16.
		return indexTemp;

	}

	// 账本-旅游
	private static int createTourBillType(Dao<BillType, String> billTypeDao) throws SQLException
	{
		// Every row in this group passes "4" as the fourth argument and uses the fixed positions 0
		// to 9, independent of the running position in addBillTypeData.
		billTypeDao.create(new BillType("1114", "参团费", 1, "4", "bt_cantuan", 1, 0, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1117", "小吃", 1, "4", "bt_xiaochi", 1, 1, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1119", "纪念品", 1, "4", "bt_jinianpin", 1, 2, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1121", "火车", 1, "4", "bt_huoche", 1, 3, 0, null, "#27a26f"));
		billTypeDao.create(new BillType("1122", "的士", 1, "4", "bt_dishi", 1, 4, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("1123", "旅行装备", 1, "4", "bt_lvxing", 1, 5, 0, null, "#ff8b4c"));
		billTypeDao.create(new BillType("1124", "数码装备", 1, "4", "bt_digital", 1, 6, 0, null, "#2a509f"));
		billTypeDao.create(new BillType("1125", "租赁费", 1, "4", "bt_zuchangdi", 1, 7, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1126", "导游费", 1, "4", "bt_daoyou", 1, 8, 0, null, "#be7330"));

		// The group's only row with third argument 0 comes last, at position 9. The same name 赞助费
		// appears under ids "2045" and "2039" in the "3" and "2" groups, so each group has its own
		// row.
		billTypeDao.create(new BillType("2049", "赞助费", 0, "4", "bt_zanzhu", 1, 9, 0, null, "#66b34a"));
		// Returns 10, the number of rows created above, which addBillTypeData adds to its total.
		return 10;
	}

	// 账本-家居
	private static int createDecorateBillType(Dao<BillType, String> billTypeDao) throws SQLException
	{
		// This group passes "3" as the fourth argument, with fixed positions 0 to 14: fourteen
		// rows with third argument 1 and one with 0.
		billTypeDao.create(new BillType("1095", "家装建材", 1, "3", "bt_jiancai", 1, 0, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1096", "地板地砖", 1, "3", "bt_diban", 1, 1, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1097", "灯具照明", 1, "3", "bt_dengju", 1, 2, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1098", "厨房卫浴", 1, "3", "bt_weiyu", 1, 3, 0, null, "#35a879"));
		billTypeDao.create(new BillType("1099", "家具", 1, "3", "bt_jiaju", 1, 4, 0, null, "#2793cb"));
		billTypeDao.create(new BillType("1100", "家用装饰 ", 1, "3", "bt_buzhi", 1, 5, 0, null, "#b4a81e"));
		billTypeDao.create(new BillType("1101", "门窗", 1, "3", "bt_menchuang", 1, 6, 0, null, "#d969ba"));
		billTypeDao.create(new BillType("1102", "窗帘", 1, "3", "bt_chuanglian", 1, 7, 0, null, "#de4266"));
		billTypeDao.create(new BillType("1103", "室内设计费", 1, "3", "bt_jiancai", 1, 8, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1104", "人工费", 1, "3", "bt_rengong", 1, 9, 0, null, "#d96c4b"));
		billTypeDao.create(new BillType("1105", "水电工", 1, "3", "bt_diangong", 1, 10, 0, null, "#647ede"));
		billTypeDao.create(new BillType("1106", "管理费", 1, "3", "bt_guanli", 1, 11, 0, null, "#5f6cb9"));
		billTypeDao.create(new BillType("1109", "家电", 1, "3", "bt_jiadian", 1, 12, 0, null, "#2ab5a9"));
		billTypeDao.create(new BillType("1110", "杂费", 1, "3", "bt_zafei", 1, 13, 0, null, "#b05c5c"));

		// The single row with third argument 0 closes the group at position 14.
		billTypeDao.create(new BillType("2045", "赞助费", 0, "3", "bt_zanzhu", 1, 14, 0, null, "#44c6bb"));
		// Returns 15, the number of rows this method creates.
		return 15;
	}

	// 账本-婚庆
	private static int createMarryBillType(Dao<BillType, String> billTypeDao) throws SQLException
	{
		// This group passes "2" as the fourth argument, with fixed positions 0 to 14 and ids in
		// the 1077 to 1092 range plus "2039".
		billTypeDao.create(new BillType("1077", "结婚照", 1, "2", "bt_jiehunzhao", 1, 0, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1078", "装饰家具", 1, "2", "bt_furniture", 1, 1, 0, null, "#2793cb"));
		billTypeDao.create(new BillType("1080", "聘礼", 1, "2", "bt_pinli", 1, 2, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1081", "婚礼", 1, "2", "bt_hunli", 1, 3, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1082", "礼服", 1, "2", "bt_lifu", 1, 4, 0, null, "#27a26f"));
		billTypeDao.create(new BillType("1083", "酒席", 1, "2", "bt_jiuxi", 1, 5, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("1085", "喜帖喜糖", 1, "2", "bt_xitang", 1, 6, 0, null, "#de4266"));
		billTypeDao.create(new BillType("1086", "回客礼", 1, "2", "bt_huikeli", 1, 7, 0, null, "#ff8b4c"));
		billTypeDao.create(new BillType("1087", "婚庆服务", 1, "2", "bt_hunqing", 1, 8, 0, null, "#d96c4b"));
		billTypeDao.create(new BillType("1088", "结婚蛋糕", 1, "2", "bt_hunli_dangao", 1, 9, 0, null, "#647ede"));
		billTypeDao.create(new BillType("1089", "司仪费", 1, "2", "bt_siyi", 1, 10, 0, null, "#5f6cb9"));
		billTypeDao.create(new BillType("1090", "租场地", 1, "2", "bt_zuchangdi", 1, 11, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1091", "布置费", 1, "2", "bt_buzhi", 1, 12, 0, null, "#b4a81e"));
		billTypeDao.create(new BillType("1092", "造型化妆", 1, "2", "bt_zaoxing", 1, 13, 0, null, "#be7330"));
		// The single row with third argument 0 closes the group at position 14.
		billTypeDao.create(new BillType("2039", "赞助费", 0, "2", "bt_zanzhu", 1, 14, 0, null, "#66b34a"));
		// Returns 15, the number of rows created.
		return 15;
	}

	// 账本-商务
	private static int createBusinessBillType(Dao<BillType, String> billTypeDao) throws SQLException
	{
		// This group passes "1" as the fourth argument. Fifteen rows with third argument 1 take
		// positions 0 to 14, and six with third argument 0 take 15 to 20.
		billTypeDao.create(new BillType("1058", "进货", 1, "1", "bt_jinhuo", 1, 0, 0, null, "#ee9f2c"));
		billTypeDao.create(new BillType("1059", "材料费", 1, "1", "bt_cailiao", 1, 1, 0, null, "#379647"));
		billTypeDao.create(new BillType("1060", "运输费", 1, "1", "bt_yunshu", 1, 2, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1061", "营销推广", 1, "1", "bt_tuiguang", 1, 3, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1062", "办公费用", 1, "1", "bt_bangong", 1, 4, 0, null, "#2dafd9"));
		billTypeDao.create(new BillType("1063", "租金", 1, "1", "bt_zuchangdi", 1, 5, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1064", "人工薪资", 1, "1", "bt_xinzi", 1, 6, 0, null, "#d969ba"));
		billTypeDao.create(new BillType("1065", "买方退货", 1, "1", "bt_maifangtuihuo", 1, 7, 0, null, "#e0866b"));
		billTypeDao.create(new BillType("1066", "买方退款", 1, "1", "bt_maifangtuikuan", 1, 8, 0, null, "#b5a922"));
		billTypeDao.create(new BillType("1067", "通信费", 1, "1", "bt_tongxin", 1, 9, 0, null, "#958a3c"));
		billTypeDao.create(new BillType("1068", "生产设备", 1, "1", "bt_shebei", 1, 10, 0, null, "#6e86e0"));
		billTypeDao.create(new BillType("1071", "税费", 1, "1", "bt_shuifei", 1, 11, 0, null, "#e16d6d"));
		billTypeDao.create(new BillType("1072", "坏账", 1, "1", "bt_huaizhang", 1, 12, 0, null, "#468a3d"));
		billTypeDao.create(new BillType("1074", "保险", 1, "1", "bt_baoxian", 1, 13, 0, null, "#d13e3e"));
		billTypeDao.create(new BillType("1075", "罚款", 1, "1", "bt_fakuan", 1, 14, 0, null, "#f8703f"));

		// From here the third argument is 0, and positions continue at 15 instead of restarting.
		billTypeDao.create(new BillType("2028", "应收款", 0, "1", "bt_yingshou", 1, 15, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("2029", "销售额", 0, "1", "bt_xiaoshoue", 1, 16, 0, null, "#2bbeb2"));
		billTypeDao.create(new BillType("2031", "卖方退货", 0, "1", "bt_maifangtuihuo", 1, 17, 0, null, "#e0866b"));
		billTypeDao.create(new BillType("2032", "卖方退款", 0, "1", "bt_maifangtuikuan", 1, 18, 0, null, "#b5a922"));
		billTypeDao.create(new BillType("2033", "退税", 0, "1", "bt_shuifei", 1, 19, 0, null, "#e16d6d"));
		billTypeDao.create(new BillType("2034", "投资", 0, "1", "bt_touzi", 1, 20, 0, null, "#d44f4f"));
		// Returns 21, the combined number of rows created in this group.
		return 21;
	}

	// 账本-育儿
	private static int createChildRearingBillType(Dao<BillType, String> billTypeDao) throws SQLException
	{
		return 0;
	}

	// 账本-传统默认账本，返回下一个排序序号
	private static int createDefaultBooksBillType(Dao<BillType, String> billTypeDao, int index) throws SQLException
	{

		// Creates 25 rows with third argument 0, then 56 with 1. Started at 18, they take
		// positions 18 to 42 and 43 to 98. The sixth argument is 1 for the first 14 rows of the 0
		// block and the first 23 of the 1 block, and 0 afterwards. The fourth argument is "0" or a
		// comma list that adds the codes "1" to "4" used by the book-specific groups. For example,
		// 退款 (id "2009") carries "0,2,3,4".
		int indexTemp = index;
		// 收入
		// 赚钱
		billTypeDao.create(new BillType("2018", "赚钱", 0, "0", "bt_zhuanqian", 1, indexTemp++, 0, null, "#f25c5c"));
		// 工资
		billTypeDao.create(new BillType("2001", "工资", 0, "0", "bt_wages", 1, indexTemp++, 0, null, "#e1861b"));
		// 奖金
		billTypeDao.create(new BillType("2002", "奖金", 0, "0", "bt_bouns", 1, indexTemp++, 0, null, "#66b34a"));
		// 福利
		billTypeDao.create(new BillType("2003", "福利", 0, "0", "bt_fuli", 1, indexTemp++, 0, null, "#2bbeb2"));
		// 投资收益
		billTypeDao.create(new BillType("2004", "投资收益", 0, "0", "bt_invest", 1, indexTemp++, 0, null, "#d44f4f"));
		// 收红包
		billTypeDao.create(new BillType("2005", "收红包", 0, "0,4", "bt_hongbao", 1, indexTemp++, 0, null, "#e15534"));
		// 兼职
		billTypeDao.create(new BillType("2006", "兼职", 0, "0", "bt_jianzhi", 1, indexTemp++, 0, null, "#78a543"));
		// 生活费
		billTypeDao.create(new BillType("2007", "生活费", 0, "0", "bt_shenghuofei", 1, indexTemp++, 0, null, "#be7330"));
		// 报销
		billTypeDao.create(new BillType("2008", "报销", 0, "0,1,4", "bt_baoxiao", 1, indexTemp++, 0, null, "#6691e9"));
		// 退款
		billTypeDao.create(new BillType("2009", "退款", 0, "0,2,3,4", "bt_tuikuan", 1, indexTemp++, 0, null, "#68b58a"));

		// 礼金
		billTypeDao.create(new BillType("2012", "礼金", 0, "0,2", "bt_gift", 1, indexTemp++, 0, null, "#c62f2f"));

		// 借入款
		billTypeDao.create(new BillType("2020", "借入款", 0, "0", "bt_jiechu", 1, indexTemp++, 0, null, "#b84848"));
		// 公积金收入
		billTypeDao.create(new BillType("2010", "公积金", 0, "0", "bt_gongjijin", 1, indexTemp++, 0, null, "#eb4a64"));
		// 社保收入
		billTypeDao.create(new BillType("2011", "社保金", 0, "0", "bt_shebao", 1, indexTemp++, 0, null, "#359dc8"));
		// 收债
		billTypeDao.create(new BillType("2013", "收款", 0, "0,3,4", "bt_shouzhai", 0, indexTemp++, 0, null, "#63671a"));

		// 贷款
		billTypeDao.create(new BillType("2014", "贷款", 0, "0,1", "bt_daikuan", 0, indexTemp++, 0, null, "#B47100"));
		// 经营收入
		billTypeDao.create(new BillType("2015", "营业", 0, "0,1", "bt_yingye", 0, indexTemp++, 0, null, "#00A2F2"));
		// 意外收入
		billTypeDao.create(new BillType("2016", "意外收入", 0, "0,2,3,4", "bt_yiwai", 0, indexTemp++, 0, null, "#004cb6"));
		// 零花钱
		billTypeDao.create(new BillType("2021", "零花钱", 0, "0", "bt_lingyong", 0, indexTemp++, 0, null, "#9f5c1b"));

		// 租金
		billTypeDao.create(new BillType("2022", "租金", 0, "0", "bt_zujin", 0, indexTemp++, 0, null, "#b05c5c"));
		// 中奖
		billTypeDao.create(new BillType("2023", "中奖", 0, "0", "bt_zhongjiang", 0, indexTemp++, 0, null, "#de4266"));
		// 佣金提成
		billTypeDao.create(new BillType("2024", "佣金提成", 0, "0", "bt_yongjin", 0, indexTemp++, 0, null, "#68B58A"));
		// 利息
		billTypeDao.create(new BillType("2025", "利息", 0, "0", "bt_interest", 0, indexTemp++, 0, null, "#408637"));
		// 分红
		billTypeDao.create(new BillType("2026", "分红", 0, "0", "bt_fenhong", 0, indexTemp++, 0, null, "#ad492b"));
		// 其它
		billTypeDao.create(new BillType("2017", "其它", 0, "0,1,2,3,4", "bt_others", 0, indexTemp++, 0, null, "#626262"));

		// 支出
		billTypeDao.create(new BillType("1042", "花钱", 1, "0", "bt_huaqian", 1, indexTemp++, 0, null, "#f26d49"));
		// 餐饮
		billTypeDao.create(new BillType("1000", "餐饮", 1, "0,3,4", "bt_food", 1, indexTemp++, 0, null, "#ee9d29"));
		// 交通
		billTypeDao.create(new BillType("1002", "交通", 1, "0,3,4", "bt_car", 1, indexTemp++, 0, null, "#83AA3F"));
		// 购物
		billTypeDao.create(new BillType("1003", "购物", 1, "0", "bt_shopping", 1, indexTemp++, 0, null, "#d56335"));
		// 发红包
		billTypeDao.create(new BillType("1034", "发红包", 1, "0", "bt_hongbao", 1, indexTemp++, 0, null, "#d44f4f"));
		// 日用品
		billTypeDao.create(new BillType("1035", "日用品", 1, "0", "bt_riyong", 1, indexTemp++, 0, null, "#11a4d4"));
		// 买菜
		billTypeDao.create(new BillType("1036", "买菜", 1, "0", "bt_maicai", 1, indexTemp++, 0, null, "#27a26f"));
		// 水果
		billTypeDao.create(new BillType("1012", "水果", 1, "0", "bt_fruit", 1, indexTemp++, 0, null, "#66b34a"));
		// 零食
		billTypeDao.create(new BillType("1013", "零食", 1, "0", "bt_snack", 1, indexTemp++, 0, null, "#d969ba"));
		// 美妆护肤
		billTypeDao.create(new BillType("1037", "护肤美妆", 1, "0", "bt_meizhuang", 1, indexTemp++, 0, null, "#de4266"));
		// 服装
		billTypeDao.create(new BillType("1016", "服饰", 1, "0", "bt_clothes", 1, indexTemp++, 0, null, "#ff8b4c"));
		// 烟酒茶
		billTypeDao.create(new BillType("1001", "烟酒茶", 1, "0,2", "bt_tobacco", 1, indexTemp++, 0, null, "#4f8ed5"));
		// 育婴
		billTypeDao.create(new BillType("1021", "育婴", 1, "0", "bt_baby", 1, indexTemp++, 0, null, "#d96c4b"));
		// 奶粉
		billTypeDao.create(new BillType("1038", "奶粉", 1, "0", "bt_naifen", 1, indexTemp++, 0, null, "#b4a81e"));
		// 尿布
		billTypeDao.create(new BillType("1039", "尿布", 1, "0", "bt_niaobu", 1, indexTemp++, 0, null, "#958a3c"));
		// 娱乐
		billTypeDao.create(new BillType("1004", "娱乐", 1, "0,4", "bt_entertainment", 1, indexTemp++, 0, null,
				"#647ede"));

		// 电影
		billTypeDao.create(new BillType("1040", "电影", 1, "0", "bt_dianying", 1, indexTemp++, 0, null, "#5f6cb9"));

		// 住房
		billTypeDao.create(new BillType("1009", "住房", 1, "0", "bt_house", 1, indexTemp++, 0, null, "#b05c5c"));
		// 水电
		billTypeDao.create(new BillType("1010", "水电煤", 1, "0", "bt_water", 1, indexTemp++, 0, null, "#a66e16"));
		// 话费
		billTypeDao.create(new BillType("1007", "话费", 1, "0", "bt_recharge", 1, indexTemp++, 0, null, "#465a9b"));
		// 家用
		billTypeDao.create(new BillType("1020", "家用", 1, "0", "bt_jiayong", 1, indexTemp++, 0, null, "#be7330"));
		// 投资亏损
		billTypeDao.create(new BillType("1005", "投资亏损", 1, "0", "bt_deficit", 1, indexTemp++, 0, null, "#408637"));
		// 礼金
		billTypeDao.create(new BillType("1019", "礼金", 1, "0,3", "bt_gift", 1, indexTemp++, 0, null, "#c62f2f"));
		// 生活服务
		billTypeDao.create(new BillType("1006", "生活服务", 1, "0", "bt_service", 0, indexTemp++, 0, null, "#d13e3e"));
		// 食材
		billTypeDao.create(new BillType("1011", "食材", 1, "0", "bt_shicai", 0, indexTemp++, 0, null, "#f86e3c"));
		// 旅游
		billTypeDao.create(new BillType("1018", "旅行", 1, "0", "bt_tourism", 0, indexTemp++, 0, null, "#78a354"));
		// 出差
		billTypeDao.create(new BillType("1041", "出差", 1, "0,1", "bt_chuchai", 0, indexTemp++, 0, null, "#426ab2"));

		// 酒店
		billTypeDao.create(new BillType("1043", "酒店", 1, "0,2,4", "bt_jiudian", 0, indexTemp++, 0, null, "#766bc8"));
		// 机票
		billTypeDao.create(new BillType("1044", "机票", 1, "0,4", "bt_jipiao", 0, indexTemp++, 0, null, "#3c81ce"));
		// 生意
		billTypeDao.create(new BillType("1045", "生意", 1, "0", "bt_shengyi", 0, indexTemp++, 0, null, "#ad492b"));
		// 交税
		billTypeDao.create(new BillType("1032", "交税", 1, "0", "bt_jiaoshui", 0, indexTemp++, 0, null, "#e16b6b"));
		// 邮费
		billTypeDao.create(new BillType("1029", "邮费", 1, "0", "bt_youfei", 0, indexTemp++, 0, null, "#6b883c"));
		// 家居
		billTypeDao.create(new BillType("1015", "家居", 1, "0", "bt_furniture", 0, indexTemp++, 0, null, "#2793cb"));
		// 数码
		billTypeDao.create(new BillType("1028", "数码", 1, "0", "bt_digital", 0, indexTemp++, 0, null, "#2c53ab"));
		// 电器
		billTypeDao.create(new BillType("1046", "电器", 1, "0", "bt_dianqi", 0, indexTemp++, 0, null, "#2bbeb2"));
		// 汽车
		billTypeDao.create(new BillType("1014", "汽车", 1, "0", "bt_car", 0, indexTemp++, 0, null, "#83aa3f"));
		// 小孩零用
		billTypeDao.create(new BillType("1047", "小孩零用", 1, "0", "bt_lingyong", 0, indexTemp++, 0, null, "#9f5c1b"));
		// 宠物
		billTypeDao.create(new BillType("1026", "养宠", 1, "0", "bt_pet", 0, indexTemp++, 0, null, "#ab9444"));
		// 运动
		billTypeDao.create(new BillType("1023", "健身", 1, "0", "bt_sport", 0, indexTemp++, 0, null, "#07a1c2"));
		// K歌
		billTypeDao.create(new BillType("1048", "KTV", 1, "0", "bt_ktv", 0, indexTemp++, 0, null, "#9c4141"));
		// 游园
		billTypeDao.create(new BillType("1049", "游园", 1, "0,4", "bt_youyuan", 0, indexTemp++, 0, null, "#6691e9"));
		// 医疗
		billTypeDao.create(new BillType("1008", "医药", 1, "0", "bt_medicine", 0, indexTemp++, 0, null, "#f25c5c"));
		// 美容美发
		billTypeDao.create(new BillType("1017", "美容美发", 1, "0", "bt_meirong", 0, indexTemp++, 0, null, "#fc7f58"));
		// 装修
		billTypeDao.create(new BillType("1050", "装修", 1, "0", "bt_zhuangxiu", 0, indexTemp++, 0, null, "#E1861B"));
		// 教育
		billTypeDao.create(new BillType("1022", "教育", 1, "0", "bt_education", 0, indexTemp++, 0, null, "#278f38"));
		// 结婚
		billTypeDao.create(new BillType("1024", "结婚", 1, "0", "bt_marry", 0, indexTemp++, 0, null, "#e15534"));
		// 维修
		billTypeDao.create(new BillType("1025", "维修", 1, "0,1,", "bt_repair", 0, indexTemp++, 0, null, "#478E98"));
		// 清洁
		billTypeDao.create(new BillType("1027", "清洁", 1, "0", "bt_clean", 0, indexTemp++, 0, null, "#359dc8"));

		// 保姆
		billTypeDao.create(new BillType("1057", "保姆", 1, "0", "bt_baomu", 0, indexTemp++, 0, null, "#b3852b"));

		// 平账差额
		billTypeDao.create(new BillType("1051", "平账差额", 1, "0", "bt_chae", 0, indexTemp++, 0, null, "#917636"));

		// 手续费
		billTypeDao.create(new BillType("1052", "手续费", 1, "0,1", "bt_shouxufei", 0, indexTemp++, 0, null, "#d4ba28"));
		// 佣金
		billTypeDao.create(new BillType("1053", "佣金", 1, "0", "bt_yongjin", 0, indexTemp++, 0, null, "#68b58a"));

		// 利息
		billTypeDao.create(new BillType("1030", "利息", 1, "0", "bt_interest", 0, indexTemp++, 0, null, "#408637"));

		// 还钱
		billTypeDao.create(new BillType("1031", "还钱", 1, "0", "bt_huankuan", 0, indexTemp++, 0, null, "#7b529b"));

		// 借出款
		billTypeDao.create(new BillType("1056", "借出款", 1, "0", "bt_jiechu", 0, indexTemp++, 0, null, "#b84848"));

		// The final row lists all five codes "0,1,2,3,4", like 其它 (id "2017") at the end of the 0
		// block. Started at 18, it takes position 98.
		billTypeDao.create(new BillType("1033", "其它", 1, "0,1,2,3,4", "bt_others", 0, indexTemp++, 0, null, "#626262"));

		// Returns 99 when started at 18, one past the last position used.
		return indexTemp;
	}

	// 自定义，返回下一个排序序号
	private static int createCustomBillType(Dao<BillType, String> billTypeDao, int recordCount) throws SQLException
	{
		// Creates 91 rows through the nine-argument constructor, with an empty name, eighth
		// argument 1 and "root" as the last argument. Sixty-four rows with third argument 1 (ids
		// "3001" to "3064") come first, then 27 with 0 (ids "4001" to "4027"). Started at 117,
		// they take positions 117 to 180 and 181 to 207.
		int indexTemp = recordCount;
		// 支出自定义
		billTypeDao.create(new BillType("3001", "", 1, "0", "bt_chi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3002", "", 1, "0", "bt_car", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3003", "", 1, "0", "bt_house", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3004", "", 1, "0", "bt_child", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3005", "", 1, "0", "bt_ren", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3006", "", 1, "0", "bt_xie", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3007", "", 1, "0", "bt_gouwu", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3008", "", 1, "0", "bt_qiu", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3009", "", 1, "0", "bt_chong", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3010", "", 1, "0", "bt_qian", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3011", "", 1, "0", "bt_feiji", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3012", "", 1, "0", "bt_shu", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3013", "", 1, "0", "bt_zhaungxiu", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3014", "", 1, "0", "bt_money", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3015", "", 1, "0", "bt_dian", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3016", "", 1, "0", "bt_caizhi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3017", "", 1, "0", "bt_hezi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3018", "", 1, "0", "bt_baozhuang", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3019", "", 1, "0", "bt_qianbao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3020", "", 1, "0", "bt_taobao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3021", "", 1, "0", "bt_youxi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3022", "", 1, "0", "bt_wenju", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3023", "", 1, "0", "bt_wanju", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3024", "", 1, "0", "bt_menpiao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3025", "", 1, "0", "bt_dangao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3026", "", 1, "0", "bt_food", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3027", "", 1, "0", "bt_traffic", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3028", "", 1, "0", "bt_shopping", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3029", "", 1, "0", "bt_snack", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3030", "", 1, "0", "bt_meizhuang", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3031", "", 1, "0", "bt_riyong", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3032", "", 1, "0", "bt_maicai", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3033", "", 1, "0", "bt_fruit", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3034", "", 1, "0", "bt_luobo", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3035", "", 1, "0", "bt_shui", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3036", "", 1, "0", "bt_clothes", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3037", "", 1, "0", "bt_entertainment", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3038", "", 1, "0", "bt_deficit", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3039", "", 1, "0", "bt_recharge", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3040", "", 1, "0", "bt_service", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3041", "", 1, "0", "bt_shicai", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3042", "", 1, "0", "bt_tourism", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3043", "", 1, "0", "bt_chuchai", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3044", "", 1, "0", "bt_jiudian", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3045", "", 1, "0", "bt_meirong", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3046", "", 1, "0", "bt_shengyi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3047", "", 1, "0", "bt_jiaoshui", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3048", "", 1, "0", "bt_youfei", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3049", "", 1, "0", "bt_furniture", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3050", "", 1, "0", "bt_clean", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3051", "", 1, "0", "bt_sport", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3052", "", 1, "0", "bt_ktv", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3053", "", 1, "0", "bt_youyuan", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3054", "", 1, "0", "bt_medicine", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3055", "", 1, "0", "bt_repair", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3056", "", 1, "0", "bt_education", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3057", "", 1, "0", "bt_marry", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3058", "", 1, "0", "bt_baomu", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3059", "", 1, "0", "bt_chae", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3060", "", 1, "0", "bt_interest", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3061", "", 1, "0", "bt_shouxufei", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3062", "", 1, "0", "bt_yongjin", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3063", "", 1, "0", "bt_huankuan", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("3064", "", 1, "0", "bt_jiechu", 0, indexTemp++, 1, "root"));

		// 收入自定义
		billTypeDao.create(new BillType("4001", "", 0, "0", "bt_yingye", 0, indexTemp++, 1, "root"));
		// Ids "4002" onward continue the 0 block. Several icons, such as bt_gift and bt_daikuan,
		// appear on two rows here with different ids.
		billTypeDao.create(new BillType("4002", "", 0, "0", "bt_wages", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4003", "", 0, "0", "bt_jianzhi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4004", "", 0, "0", "bt_gift", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4005", "", 0, "0", "bt_fuli", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4006", "", 0, "0", "bt_zujin", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4007", "", 0, "0", "bt_daikuan", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4008", "", 0, "0", "bt_chaopiao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4009", "", 0, "0", "bt_lixi", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4010", "", 0, "0", "bt_fenhong", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4011", "", 0, "0", "bt_bouns", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4012", "", 0, "0", "bt_invest", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4013", "", 0, "0", "bt_shenghuofei", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4014", "", 0, "0", "bt_baoxiao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4015", "", 0, "0", "bt_tuikuan", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4016", "", 0, "0", "bt_gift", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4017", "", 0, "0", "bt_jiechu", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4018", "", 0, "0", "bt_shebao", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4019", "", 0, "0", "bt_gongjijin", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4020", "", 0, "0", "bt_lingyong", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4021", "", 0, "0", "bt_daikuan", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4022", "", 0, "0", "bt_shouzhai", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4023", "", 0, "0", "bt_yiwai", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4024", "", 0, "0", "bt_zhongjiang", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4025", "", 0, "0", "bt_interest", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4026", "", 0, "0", "bt_yongjin", 0, indexTemp++, 1, "root"));
		billTypeDao.create(new BillType("4027", "", 0, "0", "bt_huaqian", 0, indexTemp++, 1, "root"));

		// Returns 208 when started at 117, one past the last position used.
		return indexTemp;
	}

	/**
	 * Rebuilds the BillType table from the data coded in this class and returns the number of rows
	 * deleted plus addBillTypeData's result, 386. No transaction is opened here, so whether a
	 * failure midway leaves the table empty or partly filled depends on the caller.
	 */
	public static int upgradeV3(Dao<BillType, String> billTypeDao) throws SQLException
	{
		int result = 0;
		// A DeleteBuilder with no where clause deletes every row in the table and returns how many
		// it removed. Clearing first lets addBillTypeData use plain create for every row.
		result += billTypeDao.deleteBuilder().delete();
		// Inserts the full set again, including its sort positions, through the same path that
		// addDefaultData uses.
		result += addBillTypeData(billTypeDao);
		return result;
	}

}
