/*
 * Shows a settings screen with two switches, one for sound and one for the wrong-pill alert, each
 * drawn as a one-row section of a sectioned RecyclerView. onCreate reads the stored user settings
 * and copies both values into Global before the sections are built, so each section starts from
 * those values. Flipping a switch writes the new value back to Global and sends it through
 * ConnectEvent.updateUserSettings. A section's settingType number decides which of the two
 * settings its switch controls.
 */
package com.velvivio.tallavo.view.settings

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SettingNotificationSetup: AppCompatActivity() {

    /**
     * Nullable, but assigned in onCreate before any use, so the later non-null assertions depend
     * on that order.
     */
    private var adapter: SectionedRecyclerViewAdapter? = null
    lateinit var notificationSetupRecyclerView: RecyclerView

    // Lifecycle Functions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_notification_setup)
        Global.requestOrientation(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar_setting_notification_setup)
        // Used to setup the back button navigation
        toolbar.setNavigationOnClickListener {
            ActivityCompat.finishAfterTransition(this)
        }

        // Sets the status bar color to transparent
        val api = Build.VERSION.SDK_INT
        // The status bar color is set on every API level, but the light-status-bar flag below is
        // only applied from API 23 (M), where that flag was introduced.
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)

        if (api >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val storage = StorageInteractor.getInstance()
        val localSettingsJSON = storage.readUserSettingLocalSync()
        val remoteSettingsJSON = storage.readUserSettingSync()
        // A local settings object with at least one key takes priority; if it has none, both
        // values come from the remote copy instead.
        if (localSettingsJSON.length() > 0) {
            Global.hasSound = storage.optUserSettingHas_Sound(localSettingsJSON)
            Global.wrongPillAlert = storage.optUserSettingUse_Wrong_Pill_Alert(localSettingsJSON)
        } else {
            Global.hasSound = storage.optUserSettingHas_Sound(remoteSettingsJSON)
            Global.wrongPillAlert = storage.optUserSettingUse_Wrong_Pill_Alert(remoteSettingsJSON)
        }

        // Create an instance of SectionedRecyclerViewAdapter
        adapter = SectionedRecyclerViewAdapter()

        // The section is registered under the tag "0" so it can be fetched back by that tag on the
        // next line; the second argument becomes the section's initialValue.
        adapter!!.addSection("0", NotificationSetupSection(getString(R.string.settings_notification_reminder_ismute), true))
        // getSection returns the library's base section type, so it must be cast to reach this
        // class's fields.
        val notificationSetupMuteSection = adapter!!.getSection("0") as NotificationSetupSection
        notificationSetupMuteSection.showBeta = false
        // settingType 0 makes this switch write Global.hasSound; the wrong-pill section below uses
        // 1.
        notificationSetupMuteSection.settingType = 0
        notificationSetupMuteSection.isChecked = Global.hasSound

        adapter!!.addSection("1", NotificationSetupSection(getString(R.string.settings_notification_wrong_pill_alert), false))
        val notificationSetupWrongPillAlertSection = adapter!!.getSection("1") as NotificationSetupSection
        notificationSetupWrongPillAlertSection.showBeta = true
        notificationSetupWrongPillAlertSection.settingType = 1
        notificationSetupWrongPillAlertSection.isChecked = Global.wrongPillAlert

        notificationSetupRecyclerView = findViewById<RecyclerView>(R.id.recyclerview_setting_notification_setup)
        notificationSetupRecyclerView.layoutManager = LinearLayoutManager(baseContext)
        notificationSetupRecyclerView.adapter = adapter
        // Called after the adapter is attached so the list draws both sections right away.
        adapter!!.notifyDataSetChanged()
    }

    // Internal Classes

    private inner class NotificationSetupSection (passedInTitle: String?, passedInValue: Boolean?): StatelessSection(SectionParameters.Builder(R.layout.setting_notification_setup_section_item).build()) {
        /**
         * These fields are filled in by onCreate after construction and are only read when rows
         * are bound.
         */
        var title: String? = null
        var initialValue: Boolean? = null
        var showBeta: Boolean = false
        var isChecked: Boolean = false
        /**
         * Each section contributes exactly one row, the switch row.
         */
        var itemCount = 1
        var settingType = 0

        init {
            title = passedInTitle
            initialValue = passedInValue
        }

        override fun getContentItemsTotal(): Int {
            return itemCount
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val storage = StorageInteractor.getInstance()

            itemHolder.rootView.findViewById<TextView>(R.id.textview_setting_notification_setup).text = title
            itemHolder.rootView.findViewById<Switch>(R.id.switch_setting_notification_setup).isChecked = initialValue!!


            // The beta label is only shown for sections whose showBeta is true, which here is the
            // wrong-pill alert.
            if (showBeta) {
                itemHolder.rootView.findViewById<TextView>(R.id.textview_beta_setting_notification_setup).visibility = TextView.VISIBLE
            } else {
                itemHolder.rootView.findViewById<TextView>(R.id.textview_beta_setting_notification_setup).visibility = TextView.GONE
            }

            // The switch ends up showing isChecked, the value taken from Global in onCreate.
            itemHolder.rootView.findViewById<Switch>(R.id.switch_setting_notification_setup).isChecked = isChecked

            // The listener is attached after the switch state is set, so setting that state here
            // does not trigger this listener and cause an update request.
            itemHolder.rootView.findViewById<Switch>(R.id.switch_setting_notification_setup).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    // Any settingType other than 0 or 1 changes nothing and sends no request.
                    when (settingType) {
                        0 -> {
                            Global.hasSound = isChecked
                            // Passes this activity, the stored login token, and the sound value as
                            // the string "true" or "false" in the first value slot. The other
                            // value slots get empty strings, and the last argument is null.
                            ConnectEvent.getInstance().updateUserSettings(this@SettingNotificationSetup,
                                                                          storage.readLoginToken(),
                                                                          Global.hasSound.toString(),
                                                                          "",
                                                                          "",
                                                                          "",
                                                                          "",
                                                                          null)
                        }
                        1 -> {
                            Global.wrongPillAlert = isChecked
                            // The wrong-pill value goes in the fourth value slot instead, and the
                            // other value slots get empty strings.
                            ConnectEvent.getInstance().updateUserSettings(this@SettingNotificationSetup,
                                                                          storage.readLoginToken(),
                                                                          "",
                                                                          "",
                                                                          "",
                                                                          Global.wrongPillAlert.toString(),
                                                                          "",
                                                                          null)
                        }
                    }
                }
            })

            // Tapping the row outside the switch is handled by a listener that does nothing, so
            // only the switch itself reacts.
            itemHolder.rootView.setOnClickListener(EmptyClickListener())
        }

        private inner class EmptyClickListener : View.OnClickListener {

            override fun onClick(view: View?) {
            }
        }
    }

    /**
     * Holds the row's root view so binding can look up its child views by id each time.
     */
    private class ItemViewHolder(val rootView: View): RecyclerView.ViewHolder(rootView) {

    }

}
