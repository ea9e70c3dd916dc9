/*
 * Holds one sync payload: an app id and access token, the user, and lists of fund accounts, bills,
 * book types, members, bill types and user bill types. Two more lists pair a book id with a bill
 * id. BookBillEntry reads the upper-case keys CBOOKSID and IBILLID, while BookBillItem reads the
 * lower-case cbooksid and cbillid, so each binds only to its own spelling. Getters return the
 * stored references directly, so any of them may be null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class BookSyncData {
	private String appId;
	private String accessToken;
	private List<FundAccount> fundInfo;
	private List<UserBill> userBill;
	/**
	 * The input key is bookType, while the field and getter say booksType.
	 */
	@SerializedName("bookType")
	private List<BooksType> booksType;
	/**
	 * Filled from the bk_member key.
	 */
	@SerializedName("bk_member")
	private List<Member> members;
	private User user;
	private List<BillType> billType;
    /**
     * Bound to the bookBills key and read through getBookBillItems.
     */
    @SerializedName("bookBills")
    private List<BookBillItem> bookBillItem2s;
	@SerializedName("bookBillArray")
	private List<BookBillEntry> bookBillArray;
	private List<UserBillType> userBillType;

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<FundAccount> getFundInfo() {
		return fundInfo;
	}

	public List<UserBill> getUserBill() {
		return userBill;
	}

	public List<BooksType> getBooksType() {
		return booksType;
	}

	public List<Member> getMembers() {
		return members;
	}

	public User getUser() {
		return user;
	}

	public List<BillType> getBillType() {
		return billType;
	}

	public List<BookBillEntry> getBookBillArray() {
		return bookBillArray;
	}

	public List<UserBillType> getUserBillType() {
		return userBillType;
	}

    public List<BookBillItem> getBookBillItems() {
        return bookBillItem2s;
    }

	public static class BookBillEntry {
		@SerializedName("CBOOKSID")
		String bookId;
		@SerializedName("IBILLID")
		String billId;

		public String getBookId() {
			return bookId;
		}

		/**
		 * Returns the same field as getBookId under a second name.
		 */
		public String getBooksId() {
			return bookId;
		}

		public String getBillId() {
			return billId;
		}
	}

    public static class BookBillItem {
        @SerializedName("cbooksid")
        String bookId;
        @SerializedName("cbillid")
        String billId;

        public String getBookId() {
            return bookId;
        }

        public String getBillId() {
            return billId;
        }
    }
}
