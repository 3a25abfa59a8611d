package com.velvivio.tallavo;

import static org.junit.Assert.assertEquals;

import com.velvivio.tallavo.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSessionTheStartShowsLogin() {
        assertEquals(LoginActivity.class, App.start().getClass());
    }
}
