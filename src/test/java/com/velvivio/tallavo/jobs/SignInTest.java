package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.velvivio.tallavo.App;
import com.velvivio.tallavo.databinding.ActivityLoginMainBinding;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.LoginActivity;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.Verification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void smsCodeSignsInAndOpensMain() {
        LoginActivity login = (LoginActivity) App.start();
        ActivityLoginMainBinding b = login.mBinding;
        b.edittextCountrynumber.setText("+1");
        b.edittextNumber.setText("(555) 010-2001");
        b.login.performClick();
        Activity verification = App.next(10);
        assertEquals(Verification.class, verification.getClass());
        EditText code = App.views(verification.getWindow().getDecorView(), EditText.class).get(0);
        code.setText(App.smsCode("+15550102001"));
        ((Verification) verification).verifyButton.performClick();
        Activity main = App.next(10);
        assertEquals(Main.class, main.getClass());
        assertFalse(StorageInteractor.getInstance().readLoginToken().isEmpty());
    }
}
