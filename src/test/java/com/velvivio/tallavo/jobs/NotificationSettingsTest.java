package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import com.google.android.material.navigation.NavigationView;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.settings.SettingNotificationSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Test
    public void switchSavesOnServer_offlineChangeIsKeptLocallyAndTheSyncLoopSendsIt() throws Exception {
        Main main = App.signIn("1400002");
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_notification, 0);
        SettingNotificationSetup screen = (SettingNotificationSetup) App.next(0);
        App.settle(100);
        Switch sound = App.views(screen.notificationSetupRecyclerView, Switch.class).get(0);
        StorageInteractor storage = StorageInteractor.getInstance();

        // online: the server's answer becomes the stored settings
        boolean wanted = !sound.isChecked();
        sound.performClick();
        assertTrue(App.waitFor(10, () -> storage.readUserSettingSync().length() > 0
                && storage.optUserSettingHas_Sound(storage.readUserSettingSync()) == wanted));

        // server unreachable: the change is kept in the local copy only
        OkHttpClient online = ConnectEvent.getInstance().httpClient;
        setClient(online.newBuilder().connectionPool(new ConnectionPool())
                .dns(host -> { throw new UnknownHostException(host); }).build());
        sound.performClick();
        assertTrue(App.waitFor(10, () -> storage.readUserSettingLocalSync().length() > 0));
        assertEquals(!wanted, storage.optUserSettingHas_Sound(storage.readUserSettingLocalSync()));
        assertEquals(wanted, storage.optUserSettingHas_Sound(storage.readUserSettingSync()));

        // back online, a pass of the schedule service's sync loop sends the local copy
        setClient(online);
        ServiceController<ScheduleService> service =
                Robolectric.buildService(ScheduleService.class, new Intent().setAction("START")).create().startCommand(0, 1);
        assertTrue(App.waitFor(20, () -> storage.readUserSettingLocalSync().length() == 0));
        assertEquals(!wanted, storage.optUserSettingHas_Sound(storage.readUserSettingSync()));
        service.destroy();
    }

    private static void setClient(OkHttpClient client) throws Exception {
        Field field = ConnectEvent.class.getField("httpClient");
        field.setAccessible(true);
        field.set(ConnectEvent.getInstance(), client);
    }
}
