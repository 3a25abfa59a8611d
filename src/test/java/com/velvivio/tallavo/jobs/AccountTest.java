package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.First;
import com.velvivio.tallavo.view.Login;
import com.velvivio.tallavo.view.LoginActivity;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.PasswordChange;
import com.velvivio.tallavo.view.PasswordForgot;
import com.velvivio.tallavo.view.SignUp;
import com.velvivio.tallavo.view.Verification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Account jobs: sign up, password sign-in, forgot and change password, log out, delete account, 401. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpVerifiesBySmsCodeAndOpensMain() {
        Verification verification = signUp("2080801", "secret8");
        EditText code = App.views(verification.getWindow().getDecorView(), EditText.class).get(0);
        String sent = App.smsCode("+12012080801");
        code.setText(sent.equals("0000") ? "1111" : "0000");
        verification.verifyButton.performClick();
        assertTrue(App.waitFor(10, () -> getString(R.string.verify_account_failed).equals(alert())));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        int sms = App.served("[SMS] to +12012080801");     // resend: confirmed, a new code is sent, the button waits
        Button resend = App.views(verification.getWindow().getDecorView(), Button.class).get(1);
        resend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, () -> App.served("[SMS] to +12012080801") == sms + 1 && !resend.isEnabled()));
        code.setText(App.smsCode("+12012080801"));
        verification.verifyButton.performClick();
        assertEquals(Main.class, App.next(10).getClass());
        assertEquals("+12012080801", StorageInteractor.getInstance().readLoginAccount());
    }

    @Test
    public void signUpChecksFieldsAndNumberBeforeSending() {
        int before = App.served("POST api.tallavo.example/tallavo/v2/registration");
        SignUp signUp = openSignUp("5550108002");
        List<EditText> f = App.views(signUp.getWindow().getDecorView(), EditText.class);
        f.get(3).setText("secret8");
        f.get(4).setText("secret8");
        signUp.signUpButton.performClick();
        assertEquals(getString(R.string.name_hint), alert());
        f.get(2).setText("Ann");
        f.get(4).setText("secret9");
        signUp.signUpButton.performClick();
        assertEquals(getString(R.string.password_no_match), alert());
        f.get(4).setText("secret8");
        signUp.signUpButton.performClick();             // +1 555 010 8002 is no valid number for libphonenumber
        assertEquals(getString(R.string.sign_up_mobile_number_invalid), alert());
        App.settle(500);
        assertEquals(before, App.served("POST api.tallavo.example/tallavo/v2/registration"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void passwordSignInOfVerifiedAccountOpensMain() {
        Main main = App.signIn("0108003");
        changePassword(main, "secret83");
        Login login = openLogin(logOut(main));
        List<EditText> f = App.views(login.getWindow().getDecorView(), EditText.class);
        f.get(1).setText("5550108003");
        f.get(2).setText("secret83");
        App.views(login.getWindow().getDecorView(), Button.class).get(0).performClick();
        Activity next = delayedScreen();
        assertEquals(Main.class, next.getClass());
        assertTrue(next.getIntent().getBooleanExtra("isAfterLogin", false));
        assertEquals("+15550108003", StorageInteractor.getInstance().readLoginAccount());
    }

    @Test
    public void passwordSignInChecksPasswordAndSendsUnverifiedAccountToVerification() {
        signUp("2080804", "secret84");                  // registered, SMS code not entered yet
        Login login = openLogin((LoginActivity) App.start());
        List<EditText> f = App.views(login.getWindow().getDecorView(), EditText.class);
        f.get(1).setText("2012080804");
        Button button = App.views(login.getWindow().getDecorView(), Button.class).get(0);
        int before = App.served("POST api.tallavo.example/tallavo/v2/login");
        f.get(2).setText("short");
        button.performClick();
        assertEquals(getString(R.string.password_hint), alert());
        App.settle(300);
        assertEquals(before, App.served("POST api.tallavo.example/tallavo/v2/login"));
        f.get(2).setText("wrong-pw");
        button.performClick();
        assertTrue(App.waitFor(10, () -> getString(R.string.login_failed).equals(alert())));
        f.get(2).setText("secret84");
        button.performClick();
        Activity verification = delayedScreen();
        assertEquals(Verification.class, verification.getClass());
        assertEquals("", StorageInteractor.getInstance().readLoginToken());
        assertEquals("2012080804", verification.getIntent().getStringExtra("phoneNumber"));
    }

    @Test
    public void forgotPasswordSignsInBySmsCode() {
        signUp("2080805", "secret85");                  // an account made earlier; the user starts the app again
        Login login = openLogin((LoginActivity) App.start());
        App.views(login.getWindow().getDecorView(), EditText.class).get(0).setText("");
        App.views(login.getWindow().getDecorView(), EditText.class).get(1).setText("2012080805");
        // Login.java keeps its forgot-password button INVISIBLE (a user cannot tap it); its listener is clicked here
        App.views(login.getWindow().getDecorView(), Button.class).get(1).performClick();
        PasswordForgot forgot = (PasswordForgot) App.next(0);
        // no calling code came along: the phone's own is filled in
        assertEquals("+1", App.views(forgot.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        App.views(forgot.getWindow().getDecorView(), Button.class).get(0).performClick();
        Verification verification = (Verification) App.next(10);
        App.views(verification.getWindow().getDecorView(), EditText.class).get(0).setText(App.smsCode("+12012080805"));
        verification.verifyButton.performClick();
        assertEquals(Main.class, App.next(10).getClass());
        assertFalse(StorageInteractor.getInstance().readLoginToken().isEmpty());
    }

    @Test
    public void changePasswordFromDrawerChecksLengthAndMatch() {
        Main main = App.signIn("0108006");
        int before = App.served("POST api.tallavo.example/tallavo/v2/resetpassword");
        drawer(main, R.id.drawer_password);
        PasswordChange change = (PasswordChange) App.next(0);
        List<EditText> f = App.views(change.getWindow().getDecorView(), EditText.class);
        Button button = App.views(change.getWindow().getDecorView(), Button.class).get(0);
        f.get(0).setText("12345");
        button.performClick();
        assertEquals(getString(R.string.password_hint), alert());
        f.get(0).setText("12345678901234567");
        button.performClick();
        assertEquals(getString(R.string.password_hint), alert());
        f.get(0).setText("secret86");
        f.get(1).setText("secret87");
        button.performClick();
        assertEquals(getString(R.string.password_no_match), alert());
        App.settle(300);
        assertEquals(before, App.served("POST api.tallavo.example/tallavo/v2/resetpassword"));
        f.get(1).setText("secret86");
        button.performClick();
        assertTrue(App.waitFor(10, () -> getString(R.string.password_change_ok).equals(alert())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(change.isFinishing());
    }

    @Test
    public void logOutFromDrawerClearsSessionAndReturnsToFirst() {
        Main main = App.signIn("0108007");
        int before = App.served("POST api.tallavo.example/tallavo/v2/logout -> 200");
        logOut(main);
        assertEquals(before + 1, App.served("POST api.tallavo.example/tallavo/v2/logout -> 200"));
        assertEquals("", StorageInteractor.getInstance().readLoginToken());
        assertEquals("", StorageInteractor.getInstance().readLoginAccount());
        boolean stopped = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            stopped |= "STOP".equals(i.getAction());
        assertTrue(stopped);
    }

    @Test
    public void deleteAccountFromDrawerNeedsTypedConfirmation() {
        Main main = App.signIn("0108008");
        int before = App.served("DELETE production.tallavo.example/api/v1/profile -> 200");
        drawer(main, R.id.drawer_delete_account);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText typed = App.views(dialog.getWindow().getDecorView(), EditText.class).get(0);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        typed.setText("delete");
        assertFalse(ok.isEnabled());
        typed.setText(getString(R.string.settings_delete_account_confirm_text));
        ok.performClick();
        assertEquals(First.class, App.next(10).getClass());
        assertEquals(before + 1, App.served("DELETE production.tallavo.example/api/v1/profile -> 200"));
        assertTrue(App.waitFor(5, () -> StorageInteractor.getInstance().readLoginToken().isEmpty()));
    }

    @Test
    public void unauthorizedReplyClearsStoredSessionAndReturnsToFirst() {
        Main main = App.signIn("0108009");
        App.settle(1000);
        // the server no longer knows the stored session (ended elsewhere)
        StorageInteractor.getInstance().writeLoginTokenSync("a-session-the-server-ended");
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_family);     // the family tab loads GET family
        assertEquals(First.class, App.next(10).getClass());
        assertEquals("", StorageInteractor.getInstance().readLoginToken());
        assertEquals("1", StorageInteractor.getInstance().readLoginTokenExpiredSync());
    }

    // ---- helpers: the user's steps through the app's screens ----

    /** From the start: login screen, "sign up", the EULA accepted → SignUp with the number typed on the login screen. */
    private static SignUp openSignUp(String number) {
        LoginActivity start = (LoginActivity) App.start();
        start.mBinding.edittextCountrynumber.setText("+1");
        start.mBinding.edittextNumber.setText(number);
        start.mBinding.signUp.performClick();
        shadowOf(Looper.getMainLooper()).idle();        // the dialog's buttons get their actions once it has shown
        assertTrue(alert().startsWith("Tallavo End-User Licence Agreement"));     // the agreement text from the app's assets
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return (SignUp) App.next(0);
    }

    /** Signs up +1 201 + the 7 digits with a name and password; returns Verification. */
    private static Verification signUp(String sevenDigits, String password) {
        SignUp signUp = openSignUp("201" + sevenDigits);
        List<EditText> f = App.views(signUp.getWindow().getDecorView(), EditText.class);
        f.get(2).setText("Ann");
        f.get(3).setText(password);
        f.get(4).setText(password);
        signUp.signUpButton.performClick();
        return (Verification) App.next(10);
    }

    private static Login openLogin(LoginActivity start) {
        start.mBinding.passwordLogin.performClick();
        return (Login) App.next(0);
    }

    /** Selects a drawer item as the NavigationView does. */
    private static void drawer(Main main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(item));
    }

    private static void changePassword(Main main, String password) {
        drawer(main, R.id.drawer_password);
        PasswordChange change = (PasswordChange) App.next(0);
        List<EditText> f = App.views(change.getWindow().getDecorView(), EditText.class);
        f.get(0).setText(password);
        f.get(1).setText(password);
        App.views(change.getWindow().getDecorView(), Button.class).get(0).performClick();
        App.waitFor(10, () -> getString(R.string.password_change_ok).equals(alert()));
    }

    /** Drawer → log out → confirm; First opens and routes to the login screen. */
    private static LoginActivity logOut(Main main) {
        drawer(main, R.id.drawer_logout);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(First.class, App.next(10).getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));    // the logo fades before the router runs
        return (LoginActivity) App.next(0);
    }

    /** The next screen when the app opens it after a delay (LoginResultCallback waits 3.5 s after the reply). */
    private static Activity delayedScreen() {
        App.waitFor(15, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        return App.next(0);
    }

    /** The message of the newest alert dialog, if it is showing. */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
