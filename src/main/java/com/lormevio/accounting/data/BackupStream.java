/*
 * Streams one backup file in a mode fixed at construction. In write mode the constructor opens the
 * file, discarding any old content, and starts a single top-level JSON object. Each write method
 * then adds one named array of Gson-serialised entities, and finishWriting closes the object and
 * the file. In read mode no writer exists, and each read method builds a new JsonArrayIterator or
 * JsonValueReader over the same file for one top-level key. Each write method uses the same key
 * that its read counterpart looks up, so a file written here can be read back table by table.
 */
package com.lormevio.accounting.data;

import android.text.TextUtils;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.util.JsonArrayIterator;
import com.lormevio.accounting.util.JsonValueReader;
import com.lormevio.accounting.util.Utility2;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BackupStream {
    /**
     * Null in read mode. In write mode it is created by the constructor and stays open until
     * finishWriting, closeWriter or finalize closes it.
     */
    private final JsonWriter writer;
    /**
     * Never changes after construction. Every public method except closeWriter passes its expected
     * mode to checkMode before doing anything.
     */
    private final boolean readMode;
    /**
     * One Gson instance serves both directions, so the same configuration decides how entities are
     * written and how they are parsed back.
     */
    private final Gson gson;
    /**
     * Handed to every reader built by the read methods, and returned by finishWriting.
     */
    private final File file;

    /**
     * In write mode this throws IOException if the file can't be opened. The JSON object is begun
     * here, so the caller must later call finishWriting to complete it.
     */
    public BackupStream(File file, Gson gson, boolean readMode) throws IOException {
        this.readMode = readMode;
        this.file = file;
        this.gson = gson;
        if (!readMode) {
            // The false argument selects overwrite rather than append, so an existing file at this
            // path is emptied before anything is written.
            writer = new JsonWriter(new FileWriter(file, false));
            // Indented output is produced only when AppConfig.debug is set; otherwise the JSON is
            // compact. Either form parses to the same values.
            if (AppConfig.debug) {
                writer.setIndent("    ");
            }
            // The top-level object is opened once, here. Each write method only adds a name/value
            // pair inside it, and finishWriting must close it.
            writer.beginObject();
        } else {
            writer = null;
        }
    }

    /**
     * A fallback close for a stream dropped without finishWriting or closeWriter. It does not end
     * the JSON object, so in that case the file does not hold a complete object.
     */
    @Override
    protected void finalize() throws Throwable {
        Utility2.closeQuietly(writer);
        super.finalize();
    }

    // A stream is either for reading or for writing; mixing the two is an error.
    private void checkMode(boolean expectRead) {
        // For example, a stream built with readMode true throws "Can't write data while in read
        // mode!" from any write method, before the null writer is touched.
        if (readMode != expectRead) {
            throw new RuntimeException(String.format("Can't %s data while in %s mode!", expectRead ? "read" : "write",
                    readMode ? "read" : "write"));
        }
    }

    /**
     * Reads the top-level "code" value as text and parses it: "1" gives 1, while null or "" gives
     * -1. A non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public int readCode() throws IOException {
        checkMode(true);
        String text = new JsonValueReader<>(file, "code", gson, String.class).readValue();
        return TextUtils.isEmpty(text) ? -1 : Integer.valueOf(text);
    }

    /**
     * Returns whatever the reader yields for "desc", with no default substituted.
     */
    public String readDesc() throws IOException {
        checkMode(true);
        return new JsonValueReader<>(file, "desc", gson, String.class).readValue();
    }

    /**
     * Same scheme as readCode but parsed as long, so values beyond the int range are accepted.
     * Null or "" gives -1.
     */
    public long readSyncVersion() throws IOException {
        checkMode(true);
        String text = new JsonValueReader<>(file, "syncversion", gson, String.class).readValue();
        return TextUtils.isEmpty(text) ? -1 : Long.valueOf(text);
    }

    /**
     * Each call builds its own JsonArrayIterator on the file for one key, so no reading position
     * is shared between calls or between different read methods.
     */
    public Iterator<User> readUsers() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_user", gson, User.class);
    }

    public Iterator<UserBillType> readUserBillTypes() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_user_bill_type", gson, UserBillType.class);
    }

    public Iterator<UserCharge> readUserCharges() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_user_charge", gson, UserCharge.class);
    }

    public Iterator<FundAccount> readFundAccounts() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_fund_info", gson, FundAccount.class);
    }

    public Iterator<AutoConfig> readAutoConfigs() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_charge_period_config", gson, AutoConfig.class);
    }

    public Iterator<Budget> readBudgets() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_user_budget", gson, Budget.class);
    }

    public Iterator<BooksType> readBooksTypes() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_books_type", gson, BooksType.class);
    }

    public Iterator<Member> readMembers() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_member", gson, Member.class);
    }

    public Iterator<MemberCharge> readMemberCharges() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_member_charge", gson, MemberCharge.class);
    }

    public Iterator<Remind> readReminds() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_user_remind", gson, Remind.class);
    }

    public Iterator<CreditExtra> readCreditExtras() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_user_credit", gson, CreditExtra.class);
    }

    public Iterator<LoanOwed> readLoans() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_loan", gson, LoanOwed.class);
    }

    public Iterator<CreditRepayment> readCreditRepayments() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_credit_repayment", gson, CreditRepayment.class);
    }

    public Iterator<TransferCycle> readTransferCycles() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_transfer_cycle", gson, TransferCycle.class);
    }

    public Iterator<ShareBooks> readShareBooks() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_share_books", gson, ShareBooks.class);
    }

    public Iterator<ShareBooksMember> readShareBooksMembers() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_share_books_member", gson, ShareBooksMember.class);
    }

    public Iterator<ShareBooksFriendsMark> readShareBooksFriendsMarks() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_share_books_friends_mark", gson, ShareBooksFriendsMark.class);
    }

    public Iterator<Wish> readWishes() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_wish", gson, Wish.class);
    }

    public Iterator<WishCharge> readWishCharges() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_wish_charge", gson, WishCharge.class);
    }

    public Iterator<RecycleBin> readRecycleBins() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_recycle", gson, RecycleBin.class);
    }

    public Iterator<FixedFinanceProduct> readFixedFinanceProducts() throws IOException {
        checkMode(true);
        return new JsonArrayIterator<>(file, "bk_fixed_finance_product", gson, FixedFinanceProduct.class);
    }

    /**
     * Must follow the last write call. It ends the object begun in the constructor, closes the
     * writer and returns the same File given to the constructor.
     */
    public File finishWriting() throws IOException {
        checkMode(false);
        writer.endObject();
        writer.close();
        return file;
    }

    /**
     * Closes the writer without writing endObject, so the file does not hold a complete JSON
     * object. Unlike the other public methods, it does not check the mode first.
     */
    public void closeWriter() {
        Utility2.closeQuietly(writer);
    }

    /**
     * Writes "code" as a JSON number, while readCode reads the same key back through a
     * String-typed reader.
     */
    public void writeCode(int code) throws IOException {
        checkMode(false);
        writer.name("code").value(code);
    }

    /**
     * A null or empty list writes nothing at all, not even the key, so the file then has no
     * "bk_user" entry rather than an empty array. Users are serialised as they are, with no
     * updateForeignId call.
     */
    public void writeUsers(List<User> users) throws IOException {
        checkMode(false);
        if (users == null || users.size() == 0)
            return;
        // The order name, beginArray, entities, endArray is what makes JsonWriter emit a valid
        // name/array pair inside the open object.
        writer.name("bk_user");
        writer.beginArray();
        for (User user : users) {
            gson.toJson(user, User.class, writer);
        }
        writer.endArray();
    }

    public void writeUserBillTypes(List<UserBillType> billTypes) throws IOException {
        checkMode(false);
        if (billTypes == null || billTypes.size() == 0) return;
        writer.name("bk_user_bill_type");
        writer.beginArray();
        for (UserBillType billType : billTypes) {
            // updateForeignId runs on each entity just before it is serialised, so the JSON
            // carries whatever it sets. It is called on the caller's own objects, so any field it
            // changes stays changed after this method returns.
            billType.updateForeignId();
            gson.toJson(billType, UserBillType.class, writer);
        }
        writer.endArray();
    }

    public void writeUserCharges(List<UserCharge> charges) throws IOException {
        checkMode(false);
        if (charges == null || charges.size() == 0) return;
        writer.name("bk_user_charge");
        writer.beginArray();
        for (UserCharge charge : charges) {
            charge.updateForeignId();
            gson.toJson(charge, UserCharge.class, writer);
        }
        writer.endArray();
    }

    public void writeFundAccounts(List<FundAccount> accounts) throws IOException {
        checkMode(false);
        if (accounts == null || accounts.size() == 0) return;
        writer.name("bk_fund_info");
        writer.beginArray();
        for (FundAccount account : accounts) {
            account.updateForeignId();
            gson.toJson(account, FundAccount.class, writer);
        }
        writer.endArray();
    }

    public void writeAutoConfigs(List<AutoConfig> configs) throws IOException {
        checkMode(false);
        if (configs == null || configs.size() == 0) return;
        writer.name("bk_charge_period_config");
        writer.beginArray();
        for (AutoConfig config : configs) {
            config.updateForeignId();
            gson.toJson(config, AutoConfig.class, writer);
        }
        writer.endArray();
    }

    public void writeBudgets(List<Budget> budgets) throws IOException {
        checkMode(false);
        if (budgets == null || budgets.size() == 0) return;
        writer.name("bk_user_budget");
        writer.beginArray();
        for (Budget budget : budgets) {
            budget.updateForeignId();
            gson.toJson(budget, Budget.class, writer);
        }
        writer.endArray();
    }

    public void writeBooksTypes(List<BooksType> booksTypes) throws IOException {
        checkMode(false);
        if (booksTypes == null || booksTypes.size() == 0) return;
        writer.name("bk_books_type");
        writer.beginArray();
        for (BooksType booksType : booksTypes) {
            booksType.updateForeignId();
            gson.toJson(booksType, BooksType.class, writer);
        }
        writer.endArray();
    }

    public void writeMembers(List<Member> members) throws IOException {
        checkMode(false);
        if (members == null || members.size() == 0) return;
        writer.name("bk_member");
        writer.beginArray();
        for (Member member : members) {
            member.updateForeignId();
            gson.toJson(member, Member.class, writer);
        }
        writer.endArray();
    }

    public void writeMemberCharges(List<MemberCharge> charges) throws IOException {
        checkMode(false);
        if (charges == null || charges.size() == 0) return;
        writer.name("bk_member_charge");
        writer.beginArray();
        for (MemberCharge charge : charges) {
            charge.updateForeignId();
            gson.toJson(charge, MemberCharge.class, writer);
        }
        writer.endArray();
    }

    public void writeReminds(List<Remind> reminds) throws IOException {
        checkMode(false);
        if (reminds == null || reminds.size() == 0) return;
        writer.name("bk_user_remind");
        writer.beginArray();
        for (Remind remind : reminds) {
            remind.updateForeignId();
            gson.toJson(remind, Remind.class, writer);
        }
        writer.endArray();
    }

    public void writeCreditExtras(List<CreditExtra> creditExtras) throws IOException {
        checkMode(false);
        if (creditExtras == null || creditExtras.size() == 0) return;
        writer.name("bk_user_credit");
        writer.beginArray();
        for (CreditExtra creditExtra : creditExtras) {
            creditExtra.updateForeignId();
            gson.toJson(creditExtra, CreditExtra.class, writer);
        }
        writer.endArray();
    }

    public void writeLoans(List<LoanOwed> owes) throws IOException {
        checkMode(false);
        if (owes == null || owes.size() == 0) return;
        writer.name("bk_loan");
        writer.beginArray();
        for (LoanOwed owed : owes) {
            owed.updateForeignId();
            gson.toJson(owed, LoanOwed.class, writer);
        }
        writer.endArray();
    }

    public void writeCreditRepayments(List<CreditRepayment> repayments) throws IOException {
        checkMode(false);
        if (repayments == null || repayments.size() == 0) return;
        writer.name("bk_credit_repayment");
        writer.beginArray();
        for (CreditRepayment repayment : repayments) {
            repayment.updateForeignId();
            gson.toJson(repayment, CreditRepayment.class, writer);
        }
        writer.endArray();
    }

    public void writeTransferCycles(List<TransferCycle> cycles) throws IOException {
        checkMode(false);
        if (cycles == null || cycles.size() == 0) return;
        writer.name("bk_transfer_cycle");
        writer.beginArray();
        for (TransferCycle cycle : cycles) {
            cycle.updateForeignId();
            gson.toJson(cycle, TransferCycle.class, writer);
        }
        writer.endArray();
    }

    /**
     * As with users, share books are serialised without an updateForeignId call.
     */
    public void writeShareBooks(List<ShareBooks> booksList) throws IOException {
        checkMode(false);
        if (booksList == null || booksList.size() == 0) return;
        writer.name("bk_share_books");
        writer.beginArray();
        for (ShareBooks shareBooks : booksList) {
            gson.toJson(shareBooks, ShareBooks.class, writer);
        }
        writer.endArray();
    }

    /**
     * Unlike the share books written above, each share-books member goes through updateForeignId
     * before it is serialised.
     */
    public void writeShareBooksMembers(List<ShareBooksMember> members) throws IOException {
        checkMode(false);
        if (members == null || members.size() == 0) return;
        writer.name("bk_share_books_member");
        writer.beginArray();
        for (ShareBooksMember member : members) {
            member.updateForeignId();
            gson.toJson(member, ShareBooksMember.class, writer);
        }
        writer.endArray();
    }

    public void writeShareBooksFriendsMarks(List<ShareBooksFriendsMark> marks) throws IOException {
        checkMode(false);
        if (marks == null || marks.size() == 0) return;
        writer.name("bk_share_books_friends_mark");
        writer.beginArray();
        for (ShareBooksFriendsMark mark : marks) {
            mark.updateForeignId();
            gson.toJson(mark, ShareBooksFriendsMark.class, writer);
        }
        writer.endArray();
    }

    public void writeWishes(List<Wish> wishes) throws IOException {
        checkMode(false);
        if (wishes == null || wishes.size() == 0) return;
        writer.name("bk_wish");
        writer.beginArray();
        for (Wish wish : wishes) {
            wish.updateForeignId();
            gson.toJson(wish, Wish.class, writer);
        }
        writer.endArray();
    }

    public void writeWishCharges(List<WishCharge> charges) throws IOException {
        checkMode(false);
        if (charges == null || charges.size() == 0) return;
        writer.name("bk_wish_charge");
        writer.beginArray();
        for (WishCharge charge : charges) {
            charge.updateForeignId();
            gson.toJson(charge, WishCharge.class, writer);
        }
        writer.endArray();
    }

    public void writeRecycleBins(List<RecycleBin> bins) throws IOException {
        checkMode(false);
        if (bins == null || bins.size() == 0) return;
        writer.name("bk_recycle");
        writer.beginArray();
        for (RecycleBin bin : bins) {
            bin.updateForeignId();
            gson.toJson(bin, RecycleBin.class, writer);
        }
        writer.endArray();
    }

    /**
     * Follows the same pattern as the other list writers, under "bk_fixed_finance_product", the
     * key readFixedFinanceProducts looks up.
     */
    public void writeFixedFinanceProducts(List<FixedFinanceProduct> products) throws IOException {
        checkMode(false);
        if (products == null || products.size() == 0) return;
        writer.name("bk_fixed_finance_product");
        writer.beginArray();
        for (FixedFinanceProduct product : products) {
            product.updateForeignId();
            gson.toJson(product, FixedFinanceProduct.class, writer);
        }
        writer.endArray();
    }
}
