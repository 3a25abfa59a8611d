package app.family.dose;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.view.family.FamilyAdd;

public class ContactPickClickListener implements View.OnClickListener {
    public final FamilyAdd add;

    public ContactPickClickListener(FamilyAdd add) {
        this.add = add;
    }

    @Override
    public void onClick(View v) {
        final Runnable pick = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // REQUEST_CODE_SELECTED_CONTACT must match the one the activity checks when the
                // picked contact comes back.
                add.startActivityForResult(i, FamilyAdd.REQUEST_CODE_SELECTED_CONTACT);
            }
        };

        // Without READ_CONTACTS, only the permission is requested, with code
        // REQUEST_CODE_READ_CONTACTS_PERMISSIONS. The picker is not opened on this click.
        if (Utils.checkNeedRequestPermissions(add.getApplicationContext(), Manifest.permission.READ_CONTACTS) == null) {
            pick.run();
        } else {

            ActivityCompat.requestPermissions(add, new String[]{Manifest.permission.READ_CONTACTS}, FamilyAdd.REQUEST_CODE_READ_CONTACTS_PERMISSIONS);
        }
    }
}
