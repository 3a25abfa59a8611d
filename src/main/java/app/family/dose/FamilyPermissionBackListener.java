/*
 * Treats a click as the Back key by calling the permission activity's onBackPressed.
 */
package app.family.dose;

import android.view.View;

import com.velvivio.tallavo.view.family.FamilyPermission;

public class FamilyPermissionBackListener implements View.OnClickListener {
    public final FamilyPermission permission;

    public FamilyPermissionBackListener(FamilyPermission permission) {
        this.permission = permission;
    }

    @Override
    public void onClick(View v) {
        this.permission.onBackPressed();
    }
}
