package com.velvivio.tallavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvivio.tallavo.view.LoginActivity;
import com.velvivio.tallavo.view.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSessionTheStartShowsLogin() {
        assertEquals(LoginActivity.class, App.start().getClass());
    }

    @Test
    public void withStoredSessionTheStartOpensMainWithItsTabs() {
        App.signIn("0600001").finish();
        assertEquals(Main.class, App.start().getClass());
        assertTrue(Main.bottomNavigationView.isShown());
        assertEquals(4, Main.bottomNavigationView.getMenu().size());
        assertEquals(R.id.drawer_home, Main.bottomNavigationView.getSelectedItemId());
    }
}
