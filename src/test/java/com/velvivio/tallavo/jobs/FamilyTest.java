package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.utils.AuthHelper;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.family.FamilyAdd;
import com.velvivio.tallavo.view.family.FamilyDoseStatus;
import com.velvivio.tallavo.view.family.FamilyInvite;
import com.velvivio.tallavo.view.family.FamilyPermission;
import com.velvivio.tallavo.view.family.FamilySendMessage;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.history.HistoryCalendar;
import com.velvivio.tallavo.view.schedule.ScheduleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Family and caregivers, and reminders to a member (numbers +1555011xxxx). */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    @Test
    public void familyTabShowsEmptyStateForEachRole() {
        Main main = App.signIn("0111001");
        FragmentFamily tab = familyTab(main);
        assertEquals(0, tab.familyItems.length());
        assertTrue(shown(main, main.getString(R.string.family_family_no_member_text)));
        assertTrue(shown(main, main.getString(R.string.add)));
        tab.roleToggle.check(tab.roleToggle.getChildAt(1).getId());
        App.waitFor(10, () -> shown(main, main.getString(R.string.family_caregiver_no_member_text)));
        assertTrue(shown(main, main.getString(R.string.family_caregiver_no_member_text)));
    }

    @Test
    public void invitedMemberReviewsTheInvitationAndSeesTheCaregiver() {
        App.signInUs("2015550112");                            // the member to invite has an account
        Main main = switchTo("2015550111");
        familyTab(main);
        App.click(main, main.getString(R.string.add));
        FamilyAdd add = (FamilyAdd) App.next(0);
        add.inputFields[1].setText("(201) 555-0112");
        App.click(add, add.getString(R.string.family_add_invite));
        Activity invite = App.next(10);
        assertEquals(FamilyInvite.class, invite.getClass());
        assertTrue(shown(invite, "+12015550112"));

        main = switchTo("2015550112");
        FragmentFamily tab = familyTab(main);
        tab.roleToggle.check(tab.roleToggle.getChildAt(1).getId());
        Main m = main;
        assertTrue(App.waitFor(10, () -> shown(m, m.getString(R.string.common_review))));
        App.click(main, main.getString(R.string.common_review));
        FamilyPermission permission = (FamilyPermission) App.next(0);
        for (Switch s : App.views(permission.getWindow().getDecorView(), Switch.class)) assertTrue(s.isChecked());
        App.click(permission, permission.getString(R.string.common_done));
        assertTrue(App.waitFor(10, permission::isFinishing));
        tab.refreshListener.onRefresh();
        assertTrue(App.waitFor(10, () -> tab.caregiverMembers.length() == 1 && tab.caregiverInvitations.length() == 0));
        JSONObject carer = tab.caregiverMembers.optJSONObject(0);
        assertEquals("+12015550111", carer.optJSONObject("member").optString("phone"));
        assertTrue(carer.optJSONObject("permission").optBoolean("can_access"));
    }

    @Test
    public void caregiverGetsTheChosenPermissionsAndAcceptsTheInvitation() {
        App.signInUs("2015550122");
        Main main = switchTo("2015550121");
        FragmentFamily tab = familyTab(main);
        tab.roleToggle.check(tab.roleToggle.getChildAt(1).getId());
        App.settle(300);
        App.click(main, main.getString(R.string.add));
        FamilyAdd add = (FamilyAdd) App.next(0);
        add.inputFields[1].setText("2015550122");
        App.click(add, add.getString(R.string.family_add_invite));
        FamilyPermission permission = (FamilyPermission) App.next(10);   // POST contacts sent receive and access on
        Switch[] switches = App.views(permission.getWindow().getDecorView(), Switch.class).toArray(new Switch[0]);
        assertTrue(switches[0].isChecked() && switches[1].isChecked());
        switches[1].setChecked(false);                                     // no access to the history
        App.click(permission, permission.getString(R.string.common_done));
        assertTrue(App.waitFor(10, permission::isFinishing));

        main = switchTo("2015550122");
        FragmentFamily caregiverTab = familyTab(main);
        Main m = main;
        assertTrue(App.waitFor(10, () -> shown(m, m.getString(R.string.common_accept))));
        App.click(main, main.getString(R.string.common_accept));         // PATCH family/{id}/accept, then a refresh
        assertTrue(App.waitFor(10, () -> caregiverTab.familyItems.length() == 1));
        JSONObject rights = caregiverTab.familyItems.optJSONObject(0).optJSONObject("permission");
        assertTrue(rights.optBoolean("can_receive"));
        assertFalse(rights.optBoolean("can_access"));
    }

    @Test
    public void invalidNumberIsRejectedBeforeAnyRequest() {
        Main main = App.signIn("0111031");
        familyTab(main);
        App.click(main, main.getString(R.string.add));
        FamilyAdd add = (FamilyAdd) App.next(0);
        add.inputFields[1].setText("555");
        App.click(add, add.getString(R.string.family_add_invite));
        App.settle(500);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .contains(add.getString(R.string.sign_up_mobile_number_invalid)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(add.isFinishing());
    }

    @Test
    public void openingAMemberShowsTheDoseScheduleAndHistory() throws Exception {
        FamilyDoseStatus status = openMember("0111042", "0111041");
        assertTrue(shown(status, status.getString(R.string.family_list_label_missed)));
        status.findViewById(R.id.img_pills_info).performClick();
        Activity info = App.next(0);
        assertEquals(ScheduleInfo.class, info.getClass());
        assertTrue(shown(info, info.getString(R.string.schedule_period_everyday)));
        status.findViewById(R.id.dose_status_view_txt_dose_adherence).performClick();
        Activity history = App.next(0);
        assertEquals(HistoryCalendar.class, history.getClass());
    }

    /** The member deleted the schedule of the missed dose: the member still opens, and its pill info has nothing to show. */
    @Test
    public void openingAMemberWhoseScheduleIsGone() throws Exception {
        link("0111072", "0111071");
        switchTo("5550111072");
        App.call("DELETE", "schedules/" + App.call("GET", "schedules").getJSONArray("data").getJSONObject(0).getString("uuid"));
        FamilyDoseStatus status = openFirstMember("0111071");
        assertTrue(shown(status, status.getString(R.string.family_list_label_missed)));
        status.findViewById(R.id.img_pills_info).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void swipingAMemberAwayRemovesIt() throws Exception {
        link("0111052", "0111051");
        switchTo("5550111053");     // another account asks the carer to follow it: the invitation is the list's header row
        App.call("POST", "contacts", "phone", "+15550111051", "can_receive", "true", "can_access", "true");
        Main main = switchTo("5550111051");
        FragmentFamily tab = familyTab(main);
        assertEquals(1, tab.familyItems.length());
        RecyclerView list = App.views(main.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(App.waitFor(10, () -> list.getChildCount() == 2));
        swipe(list.getChildAt(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, () -> tab.familyItems.length() == 0));
    }

    @Test
    public void remindingAMemberByVoiceTextAndCall() throws Exception {
        FamilyDoseStatus status = openMember("0111062", "0111061");
        Application app = RuntimeEnvironment.getApplication();

        // voice: press, hold (long click starts the recorder), release (stop, then upload)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImageView record = status.findViewById(R.id.dose_status_view_img_record_audio);
        touch(record, MotionEvent.ACTION_DOWN);
        record.performLongClick();
        assertTrue(App.waitFor(10, () -> status.getRecordState() == 2));
        // the host's recorder writes nothing; put the recording where the app told it to write
        Files.write(new File(status.getPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        touch(record, MotionEvent.ACTION_UP);
        String ok = status.getString(R.string.family_popup_message_view_desctription_success);
        assertTrue(App.waitFor(10, () -> ok.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(status.getPath()).exists());

        // text
        ShadowToast.reset();
        status.findViewById(R.id.dose_status_view_img_message).performClick();
        FamilySendMessage send = (FamilySendMessage) App.next(0);
        EditText text = send.findViewById(R.id.edittext_message);
        text.setText("Time for your pills");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(App.waitFor(10, () -> ok.equals(ShadowToast.getTextOfLatestToast()) && send.isFinishing()));

        // call
        status.findViewById(R.id.dose_status_view_img_phone_call).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550111062", dial.getDataString());
    }

    @Test
    public void invitingAContactPickedFromTheContactsApp() {
        App.signInUs("2015550132");
        Main main = switchTo("2015550131");
        familyTab(main);
        App.click(main, main.getString(R.string.add));
        FamilyAdd add = (FamilyAdd) App.next(0);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);   // the host's contacts app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        for (TextView v : App.views(add.getWindow().getDecorView(), TextView.class))
            if (v.getText().toString().equals(add.getString(R.string.family_add_contacts))) v.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Contacts.ID)));
        assertEquals("(201) 555-0132", add.inputFields[1].getText().toString());
        App.click(add, add.getString(R.string.family_add_invite));
        Activity invite = App.next(10);
        assertEquals(FamilyInvite.class, invite.getClass());
        assertTrue(shown(invite, "+12015550132"));
    }

    /** One contact with one phone number, answered as the contacts provider answers the app's two queries. */
    public static class Contacts extends ContentProvider {
        static final long ID = 7;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPathSegments().get(0).equals("contacts") && ContentUris.parseId(uri) == ID)
                c.addRow(new Object[]{ID});
            else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                    && (ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + ID).equals(selection))
                c.addRow(new Object[]{"(201) 555-0132"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ---- helpers ----

    /** The member (first number) has an evening schedule with a missed dose and shares it with the carer; opens it from the carer's list. */
    private FamilyDoseStatus openMember(String member, String carer) throws Exception {
        link(member, carer);
        return openFirstMember(carer);
    }

    /** Opens the first member of the carer's list. */
    private static FamilyDoseStatus openFirstMember(String carer) {
        Main main = switchTo("555" + carer);
        FragmentFamily tab = familyTab(main);
        RecyclerView list = App.views(main.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(App.waitFor(10, () -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        return (FamilyDoseStatus) App.next(10);
    }

    /**
     * Server state the other jobs leave behind: the member's schedule and a missed dose, and an accepted
     * family link (the carer invited, the member shared both rights). Sent straight to the server stand-in.
     */
    private void link(String member, String carer) throws Exception {
        App.signIn(member);
        String memberToken = StorageInteractor.getInstance().readLoginToken();
        long at = System.currentTimeMillis() / 1000 - 3600;
        String schedule = App.call("POST", "schedules", "name", "Evening", "schedule_time", "20:00", "frequence", "1",
                "weekday", "0,1,2,3,4,5,6", "time_zone", "GMT+00:00").getJSONObject("data").getString("uuid");
        App.call("POST", "dose_histories", "status", "1", "log_time", String.valueOf(at), "schedule_time", String.valueOf(at), "schedule_id", schedule);
        switchTo("555" + carer);
        String id = App.call("POST", "family", "phone", "+1555" + member).getJSONObject("data").getString("uuid");
        App.callAs(memberToken, "PATCH", "contacts/" + id + "/review", "can_receive", "true", "can_access", "true");
    }

    /** Signs out (as a 401 or logout does) and signs in with another account. */
    private static Main switchTo(String tenDigits) {
        Application app = RuntimeEnvironment.getApplication();
        AuthHelper.INSTANCE.clearSession(app);
        while (shadowOf(app).getNextStartedActivity() != null) { /* drop screens left from the other account */ }
        return App.signInUs(tenDigits);
    }

    /** Opens Main's family tab, steps through its first-visit guide and waits for GET family. */
    private static FragmentFamily familyTab(Main main) {
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_family);
        App.settle(300);
        FragmentFamily tab = (FragmentFamily) main.getSupportFragmentManager().findFragmentByTag("Family");
        if (!StorageInteractor.getInstance().isGuideFamily()) {
            App.click(main, main.getString(R.string.common_next));
            App.click(main, main.getString(R.string.ok));
        }
        assertTrue(App.waitFor(10, () -> tab.familyItems != null));
        App.settle(200);
        return tab;
    }

    private static boolean shown(Activity a, String text) {
        for (TextView v : App.views(a.getWindow().getDecorView(), TextView.class))
            if (v.isShown() && v.getText().toString().contains(text)) return true;
        return false;
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        App.settle(200);
    }

    /** A finger drag across the row to the right, as ItemTouchHelper reads it. */
    private static void swipe(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        App.settle(1500);
    }
}
