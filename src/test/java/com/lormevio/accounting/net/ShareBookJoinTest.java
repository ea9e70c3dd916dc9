/*
 * Checks the shared-book join flow against the test server, using the app's ApiService directly. A
 * logged-in creator makes a book and sets its code. A second account, registered and logged in
 * only through the API, joins with that code and gets the book and both member ids back. A second
 * join by the same user is refused with the already-a-member message.
 */
package com.lormevio.accounting.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.net.data.BookSyncData;
import com.lormevio.accounting.net.data.ShareBookData;
import com.lormevio.accounting.net.data.ShareBookDetail;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The network test base supplies login, password hashing and the test server.
 */
public class ShareBookJoinTest extends NetTestSupport {

    /** User A creates a share book and sets its code; user B joins with the code and becomes a member. */
    @Test
    public void codeOfOneUserLetsAnotherJoin() {
        MainActivity main = launchToMain();
        String creator = loginAs(main, "13900000021", "abc123");
        ApiService api = JZApp.getApiService();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        ApiResponse<ShareBookDetail> created = api.addShareBook(creator, "家庭账本", "#FF6E6E", "0", now, "0").blockingGet();
        // Code 1 is what the server returns when the book is created.
        assertEquals(1, created.getCode());
        String bookId = created.getData().getShareBook().getBooksId();
        assertTrue(api.saveSecretKey(creator, bookId, "8866").blockingGet().isSuccess());

        // The joiner exists only on the server; the app's current user is still the creator.
        String joinerId = server.registerAccount("13900000022", sent("xyz789"));
        Map<String, String> login = new HashMap<>();
        login.put("mobileNo", "13900000022");
        login.put("pwd", sent("xyz789"));
        // The joiner logs in through the API with the same salted hash used at registration, which
        // must return the joiner's id.
        ApiResponse<BookSyncData> loggedIn = api.login(login).blockingGet();
        assertTrue(loggedIn.isSuccess());
        assertEquals(joinerId, loggedIn.getData().getUser().getUserId());

        // Joining with the creator's code returns the book and its member list.
        ApiResponse<ShareBookData> joined = api.joinBook(joinerId, "8866").blockingGet();
        assertTrue(joined.getMessage(), joined.isSuccess());
        assertEquals(bookId, joined.getData().getShareBook().getBooksId());
        assertEquals("家庭账本", joined.getData().getShareBook().getName());
        // Member ids are gathered into a set, so the check does not depend on their order.
        Set<String> members = new HashSet<>();
        for (ShareBooksMember m : joined.getData().getShareMember()) members.add(m.getMemberId());
        assertTrue(members.contains(creator));
        assertTrue(members.contains(joinerId));

        // Joining again with the same code is refused with the already-a-member message instead of
        // being added twice.
        ApiResponse<ShareBookData> again = api.joinBook(joinerId, "8866").blockingGet();
        assertEquals("你已经是该账本的成员", again.getMessage());
    }
}
