package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.settings.profile.ProfileCameraSetup;
import com.velvivio.tallavo.view.settings.profile.ProfileDetailsList;
import com.velvivio.tallavo.view.settings.profile.ProfileEmailSetup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import pyxis.uzuki.live.actionsheet.ActionSheet;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileFromDrawerSavesEveryStepThenTheListEditsOneField() throws Exception {
        Main main = App.signIn("1400001");
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_profile, 0);
        Activity intro = App.next(0);
        intro.findViewById(R.id.profile_setup_intro_btn_ok).performClick();
        ProfileCameraSetup camera = (ProfileCameraSetup) App.next(0);

        // photo: the action sheet's camera item opens PictureSelector's camera with crop and compression
        camera.findViewById(R.id.profile_camera_setup_btn_ok).performClick();
        App.settle(100);
        ActionSheet sheet = (ActionSheet) camera.getSupportFragmentManager().findFragmentByTag(ActionSheet.class.getName());
        App.views(sheet.getDialog().getWindow().getDecorView(), TextView.class).get(0).performClick();
        Intent cameraRequest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        assertTrue(config.enableCrop && config.isCompress);
        assertEquals(400, config.cropWidth);
        // the camera and PictureSelector's crop step hand back the cropped, compressed photo
        File photo = new File(camera.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        LocalMedia media = new LocalMedia();
        media.setCut(true);
        media.setCompressed(true);
        media.setCompressPath(photo.getPath());
        shadowOf(camera).receiveResult(cameraRequest, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));

        Activity gender = App.next(10);
        gender.findViewById(R.id.profile_gender_setup_btn_female).performClick();
        Activity birthday = App.next(0);
        ((EditText) birthday.findViewById(R.id.profile_birthday_setup_edt_birthday)).setText("03/04/1980");
        birthday.findViewById(R.id.profile_birthday_setup_btn_next).performClick();
        Activity weight = later();
        weight.findViewById(R.id.profile_weight_setup_btn_next).performClick();   // 150 lb
        Activity height = later();
        // 170 cm: the unit button turns to centimetres, and the wheel's Done saves it and moves on
        height.findViewById(R.id.profile_height_setup_btn_unit).performClick();
        for (NumberPicker wheel : App.views(height.getWindow().getDecorView(), NumberPicker.class))
            if (wheel.isShown()) wheel.setValue(20);
        for (TextView button : App.views(height.getWindow().getDecorView(), TextView.class))
            if (button.isShown() && button.getText().toString().equals(height.getString(R.string.common_done))) button.performClick();
        Activity email = later();
        ((EditText) email.findViewById(R.id.profile_email_setup_edt_email)).setText("ann@example.org");
        email.findViewById(R.id.kb_toolbar).findViewById(R.id.btn_done).performClick();
        Activity doctor = App.next(0);
        ((EditText) doctor.findViewById(R.id.profile_doctor_setup_edt_name)).setText("Dr Lee");
        ((EditText) doctor.findViewById(R.id.profile_doctor_setup_edt_country_code)).setText("+1");
        ((EditText) doctor.findViewById(R.id.profile_doctor_setup_edt_phone)).setText("(650) 253-0000");
        doctor.findViewById(R.id.kb_toolbar).findViewById(R.id.btn_done).performClick();
        ProfileDetailsList list = (ProfileDetailsList) App.next(0);
        list.findViewById(R.id.profile_details_list_btn_ok).performClick();
        main = (Main) App.next(10);

        // the server's answer is stored
        StorageInteractor storage = StorageInteractor.getInstance();
        JSONObject profile = storage.readProfileSync();
        assertEquals(1, profile.optInt("gender"));
        assertEquals(150.0, profile.optDouble("weight"), 0);
        assertEquals(1, profile.optInt("weight_unit"));
        assertEquals(170.0, profile.optDouble("tall"), 0);
        assertEquals(2, profile.optInt("tall_unit"));
        assertTrue(profile.optLong("birthday") > 0);
        assertEquals("ann@example.org", profile.optString("email"));
        assertEquals("Dr Lee", profile.optString("doctor"));
        assertEquals("6502530000", profile.optString("doctor_phone"));
        assertFalse(profile.optJSONObject("avatar").optString("url").isEmpty());
        assertFalse("the uploaded photo is deleted", photo.exists());

        // the details list edits one field: the email row
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_profile, 0);
        ProfileDetailsList details = (ProfileDetailsList) App.next(0);
        // scroll to the email row (rows: name, gender, height, weight, birthday, email, doctor) and tap it
        RecyclerView rows = details.findViewById(R.id.profile_details_list_recyclerview);
        rows.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        ProfileEmailSetup emailEdit = (ProfileEmailSetup) App.next(0);
        EditText field = emailEdit.findViewById(R.id.profile_email_setup_edt_email);
        View done = emailEdit.findViewById(R.id.kb_toolbar).findViewById(R.id.btn_done);
        field.setText("not-an-address");
        done.performClick();
        assertFalse(emailEdit.isFinishing());
        field.setText("bo@example.org");
        done.performClick();
        assertTrue(App.waitFor(10, emailEdit::isFinishing));
        profile = storage.readProfileSync();
        assertEquals("bo@example.org", profile.optString("email"));
        assertEquals("Dr Lee", profile.optString("doctor"));

        // the height row shown in feet and inches: 170 cm is 5 ft 7 in
        rows.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity heightEdit = App.next(0);
        heightEdit.findViewById(R.id.profile_height_setup_btn_unit).performClick();
        assertEquals("5 ft 7 in", ((EditText) heightEdit.findViewById(R.id.profile_height_setup_edt_height)).getText().toString());
    }

    /** The add steps move on 300 ms after a choice. */
    private static Activity later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return App.next(0);
    }
}
