/*
 * Shows a prompt asking whether to sync a device of the type passed in the "device_type" extra,
 * then either opens the connect instructions or closes. onCreate checks the extra and sends the
 * user to First when no device of that type is stored or the login token is empty, then binds the
 * type into the layout. Both buttons share one listener class keyed by index, and every click ends
 * by finishing this screen.
 */
package com.velvivio.tallavo.view.vitals

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ActivitySyncNotificationBinding
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.First

class ActivitySyncNotification : AppCompatActivity() {
    lateinit var mBinding: ActivitySyncNotificationBinding
    var mType: Device.Type? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_sync_notification
        )
        supportActionBar!!.setHomeButtonEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Without the type nothing can be titled or bound, so the screen finishes and the throw
        // stops onCreate.
        if (!intent.hasExtra("device_type")) {
            finish()
            throw Exception("should init with device type")
        }
        mType = intent.getSerializableExtra("device_type") as Device.Type
        if (mType == Device.Type.BP) {
            setTitle(R.string.vitas_title_blood_pressure)
        } else if (mType == Device.Type.BG) {
            setTitle(R.string.vitas_title_blood_glucose)
        }
        // Storage.getDevice is looked up with the type just read; finish here only marks the
        // activity to close, so the lines below still run and bind the layout.
        if (Storage.getDevice(mType) == null || TextUtils.isEmpty(StorageInteractor.getInstance().readLoginToken())) {
            finish()
            startActivity(Intent(this, First::class.java))
        }
        mBinding.type = mType
        mBinding.yes.setOnClickListener(ButtonClickListener(0, this))
        mBinding.no.setOnClickListener(ButtonClickListener(1, this))
    }

    // index 0: "yes" opens the connect instructions, index 1: "no" just closes
    private class ButtonClickListener(
        private val index: Int,
        private val target: Any
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (index) {
                // Passes the same type along, so the instruction screen receives the type this
                // prompt was opened with.
                0 -> (target as ActivitySyncNotification).startActivity(
                    Intent(
                        target,
                        VitasMachineConnectInstructionActivity::class.java
                    ).putExtra("device_type", target.mType)
                )
                1 -> {
                }
            }
            (target as ActivitySyncNotification).finish()
        }
    }
}
