/*
 * Drives the friend screens under Robolectric against a cloud folder that CloudTesting creates for
 * each test, and checks both the widgets and the rows in the FriendInfo bucket. Each test signs in
 * through CloudTesting and starts FriendsActivity. It then builds each screen that gets started
 * from the recorded intent and hands that screen's result back with receiveResult. Per-user lists
 * are rows whose type is the user name followed by _InviteToList, _InviteFromList or _FriendList,
 * each holding a JSON object "list" that maps names to ints. Asynchronous cloud work is awaited by
 * polling with waitFor, and tearDown clears the rows.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.kiicloud.CloudTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Friends through the screens, with the cloud stand-in's folder as the cloud. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * The Robolectric application, used for sign-in, resource strings and clearing the rows after
     * each test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh folder per test holds the two accounts that both tests sign in with, all using
        // the same password that signIn passes.
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        CloudTesting.addAccount(cloud, "Bob", "secret", "bob@example.org");
    }

    @After
    public void tearDown() {
        CloudTesting.clearRows(mApp);
    }

    private void signIn(String name) throws Exception {
        CloudTesting.signIn(mApp, name, "secret");
    }

    /**
     * Takes the first FriendInfo row whose type matches and returns its "list" object, so it
     * assumes that row already exists.
     */
    private static JSONObject list(String type) throws Exception {
        return Kii.bucket("FriendInfo").query(new KiiQuery(KiiClause.equals("type", type))).getResult().get(0)
                .getJSONObject("list");
    }

    /**
     * Polling form of list: any failure, such as the row not being saved yet, counts as false so
     * waitFor keeps trying until the JSON text matches exactly, key order included.
     */
    private static boolean listIs(String type, String json) {
        try {
            return list(type).toString().equals(json);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves a new FriendInfo row with a one-entry list, e.g. putList("alice_FriendList", "carol",
     * 0) stores {"carol":0}; rows for another user are written under whichever account is signed
     * in.
     */
    private static void putList(String type, String name, int value) throws Exception {
        KiiObject object = Kii.bucket("FriendInfo").object();
        object.set("type", type);
        object.set("list", new JSONObject().put(name, value));
        object.save();
    }

    /** The grid cell of this position, as the grid shows it. */
    private static View cell(FriendsActivity friends, int position) {
        // Asks the adapter for a fresh view with no recycled view, so the check sees exactly what
        // getView builds for that position.
        GridView grid = (GridView) friends.findViewById(R.id.gridview);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void inviteAFriendFoundByEmail() throws Exception {
        signIn("Alice");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        GridView grid = (GridView) friends.findViewById(R.id.gridview);
        // the first visit creates her empty lists
        waitFor(() -> listIs("alice_InviteToList", "{}"));
        // With no friends yet the grid holds one cell, at position 0, and clicking it opens the
        // add screen.
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        // The recorded intent is kept to build AddFriendsActivity and later to return its result
        // to the grid.
        ShadowActivity.IntentForResult add = shadowOf(friends).getNextStartedActivityForResult();
        assertEquals(AddFriendsActivity.class.getName(), add.intent.getComponent().getClassName());
        AddFriendsActivity search = Robolectric.buildActivity(AddFriendsActivity.class, add.intent).setup().get();
        ((EditText) search.findViewById(R.id.friend_search)).setText("bob@example.org");
        search.findViewById(R.id.friend_icon).performClick();
        ListView hits = (ListView) search.findViewById(R.id.friend_list);
        // The search by email runs asynchronously and must find one hit; populateItems then lays
        // the rows out so getChildAt(0) exists.
        waitFor(() -> hits.getAdapter().getCount() == 1);
        shadowOf(hits).populateItems();
        hits.getChildAt(0).findViewById(R.id.add).performClick();
        // The add screen sets UPDATEDATA as its result once the invitation is stored, and it is
        // written on both sides: bob with 1 in Alice's InviteToList, alice with 1 in Bob's
        // InviteFromList.
        waitFor(() -> shadowOf(search).getResultCode() == FriendsActivity.UPDATEDATA);
        assertEquals(mApp.getString(R.string.friend_add_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("{\"bob\":1}", list("alice_InviteToList").toString());
        assertEquals("{\"alice\":1}", list("bob_InviteFromList").toString());

        // back on the grid, Bob waits for an answer
        shadowOf(friends).receiveResult(add.intent, FriendsActivity.UPDATEDATA, null);
        // Returning UPDATEDATA makes the grid reload: bob is added at position 1 with the waiting
        // mark visible.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("bob", text(cell(friends, 1), R.id.friend_name));
        assertEquals(View.VISIBLE, cell(friends, 1).findViewById(R.id.friend_waiting).getVisibility());
    }

    @Test
    public void acceptARequestThenTheFriendIsInBothLists() throws Exception {
        signIn("Alice");
        // Seeds a pending invitation from Alice to Bob plus one existing friend on each side,
        // carol at 0 for Alice and dave at 1 for Bob, so the cell counts after acceptance can be
        // checked.
        putList("alice_InviteToList", "bob", 1);
        putList("bob_InviteFromList", "alice", 1);
        putList("alice_FriendList", "carol", 0);
        putList("bob_FriendList", "dave", 1);
        signIn("Bob");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        TextView badge = (TextView) friends.findViewById(R.id.friend_invite_num);
        // Signed in as Bob, the one unread invitation shows as a visible badge reading 1.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        friends.findViewById(R.id.friend_request).performClick();
        Intent request = shadowOf(friends).getNextStartedActivityForResult().intent;
        // opening the inbox marks the invitation read
        waitFor(() -> badge.getVisibility() == View.GONE);
        // Built from the intent the request button started; it lists one invitation whose text is
        // the sender's name followed by the friend_request_name string.
        FriendRequestActivity inbox = Robolectric.buildActivity(FriendRequestActivity.class, request).setup().get();
        ListView invitations = (ListView) inbox.findViewById(R.id.friend_request_list);
        waitFor(() -> invitations.getAdapter().getCount() == 1);
        shadowOf(invitations).populateItems();
        assertEquals("alice " + mApp.getString(R.string.friend_request_name),
                text(invitations.getChildAt(0), R.id.friend_request_name));
        // Accepting shows the success toast, empties the inbox, sets UPDATEDATA as its result and
        // clears Alice's InviteToList back to {}.
        invitations.getChildAt(0).findViewById(R.id.friend_request_accept).performClick();
        waitFor(() -> mApp.getString(R.string.friend_request_accept_succes).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> invitations.getAdapter().getCount() == 0);
        assertEquals(FriendsActivity.UPDATEDATA, shadowOf(inbox).getResultCode());
        waitFor(() -> listIs("alice_InviteToList", "{}"));

        shadowOf(friends).receiveResult(request, FriendsActivity.UPDATEDATA, null);
        // After the result Bob's grid holds three cells, with alice at position 1 showing the team
        // mark.
        waitFor(() -> ((GridView) friends.findViewById(R.id.gridview)).getAdapter().getCount() == 3);
        assertEquals("alice", text(cell(friends, 1), R.id.friend_name));
        assertEquals(View.VISIBLE, cell(friends, 1).findViewById(R.id.friend_team).getVisibility());

        // Alice sees Bob among her friends, in her team; a tap takes him out of it
        signIn("Alice");
        // Alice's grid also has three cells: bob at 1 with the team mark, and carol at 2 without
        // it, which matches carol's stored value 0.
        FriendsActivity hers = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        GridView grid = (GridView) hers.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals("bob", text(cell(hers, 1), R.id.friend_name));
        assertEquals(View.VISIBLE, cell(hers, 1).findViewById(R.id.friend_team).getVisibility());
        assertEquals("carol", text(cell(hers, 2), R.id.friend_name));
        assertEquals(View.GONE, cell(hers, 2).findViewById(R.id.friend_team).getVisibility());
        // Tapping a team member's cell takes them out of the team: the toast confirms it and bob's
        // value in Alice's FriendList drops from 1 to 0.
        grid.performItemClick(null, 1, 1);
        waitFor(() -> mApp.getString(R.string.delete_team_member_sucessful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list("alice_FriendList").getInt("bob"));
    }
}
