/*
 * Shows the stored user profile as a seven-row list with an avatar, and lets the user open a setup
 * screen for each field. onCreate picks the profile source from the edit_type extra. refreshList
 * then turns the profile JSON into parallel title, value and status arrays, which ProfileSection
 * binds row by row. Every setup screen is started with editRequestCode, and onActivityResult
 * reloads the profile from StorageInteractor and rebuilds the list when one returns RESULT_OK.
 * onResume loads the avatar from its remote URL, and in add mode the OK button sends the collected
 * fields to ConnectEvent.updateProfile before opening Main.
 */
package com.velvivio.tallavo.view.settings.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.layout.UiHelpers
import com.flyingwing.android.graphics.ImageProcessor
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.Main
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.roundToInt
import org.json.JSONObject

class ProfileDetailsList : AppCompatActivity() {

    /**
     * Created in onCreate before the first refreshList, and attached to the RecyclerView again on
     * every refresh.
     */
    lateinit var sectionAdapter: SectionedRecyclerViewAdapter

    /**
     * Working copy of the profile that every row, the avatar and the OK button read. It comes from
     * storage in edit mode and from the profile extra in add mode, and it is replaced from storage
     * after any successful edit.
     */
    lateinit var profile: JSONObject
    lateinit var orgProfile: JSONObject
    /**
     * Either "add" or "edit", taken from the launching intent. Only "edit" makes the rows
     * clickable, and it also hides the OK button.
     */
    var editType: String = ""
    /**
     * One request code shared by every setup screen started here, so onActivityResult treats a
     * result from any of them the same way.
     */
    val editRequestCode = 20011

    inner class ItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView)

    /**
     * A single section holding all seven rows. The three arrays are index-aligned, so entry i of
     * titles, values and status describes the same field, and that index also picks the setup
     * screen opened on click.
     */
    inner class ProfileSection(profileTitleArray: Array<String>,
                               profileValueArray: Array<String>,
                               profileStatus: Array<Boolean>)
            : StatelessSection(SectionParameters.Builder(R.layout.profile_details_list_section_item).build()) {
        var titleArray = profileTitleArray
        /**
         * Drives the row count, so the section shows exactly as many rows as there are titles; the
         * values and status arrays must be at least as long.
         */
        var titleItems = profileTitleArray
        var valueArray = profileValueArray
        var statusArray = profileStatus

        override fun getContentItemsTotal(): Int {
            return titleItems.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        /**
         * Binds a row by indexing into the three arrays. It chooses a background by position,
         * colours the value by its status and, in edit mode, wires a click that opens the matching
         * setup screen.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val storage = StorageInteractor.getInstance()
            val isLastItem = (position == titleItems.size - 1)
            // The first row gets the header shape and the others the item shape. In a one-row list
            // the footer check below overrides the header.
            if (position == 0) {
                itemHolder.itemView.background = this@ProfileDetailsList.getDrawable(R.drawable.history_details_header)
            } else {
                itemHolder.itemView.background = this@ProfileDetailsList.getDrawable(R.drawable.history_details_item)
            }
            // Applied after the header/item choice so that the last row always ends with the
            // footer shape.
            if (isLastItem) {
                itemHolder.itemView.background = this@ProfileDetailsList.getDrawable(R.drawable.history_details_footer)
            }
            itemHolder.itemView.findViewById<TextView>(R.id.profile_details_list_section_item_name).text = (titleItems[position])
            itemHolder.itemView.findViewById<TextView>(R.id.profile_details_list_section_item_content).text = valueArray[position]
            // A false status means the value is the add placeholder, shown in the light colour;
            // filled values are shown in black.
            if (statusArray[position] == false) {
                itemHolder.itemView.findViewById<TextView>(R.id.profile_details_list_section_item_content).setTextColor(
                        ContextCompat.getColor(this@ProfileDetailsList, R.color.ProfileDetailsListDetailsLight))
            } else {
                itemHolder.itemView.findViewById<TextView>(R.id.profile_details_list_section_item_content).setTextColor(Color.BLACK)
            }

            if (editType == "edit") {
                itemHolder.itemView.setOnClickListener {
                    // The position is read at click time. With a single section that has no
                    // header, it equals the array index: 0 name, 1 gender, 2 height, 3 weight, 4
                    // birthday, 5 email, 6 doctor.
                    when (itemHolder.adapterPosition) {
                        0 -> {
                            // The name screen gets only the name string, left null when the
                            // profile holds JSON null. The other screens get the whole profile
                            // serialized, plus edit_type "edit".
                            var name: String? = null
                            if (!profile.isNull("name"))
                                name = profile.optString("name")
                            val intent = Intent(this@ProfileDetailsList, ProfileNameSetup::class.java)
                            intent.putExtra("name", name)
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }

                        1 -> {
                            val intent = Intent(this@ProfileDetailsList, ProfileGenderSetup::class.java)
                            intent.putExtra("profile", profile.toString())
                            intent.putExtra("edit_type", "edit")
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }

                        2 -> {
                            val intent = Intent(this@ProfileDetailsList, ProfileHeightSetup::class.java)
                            intent.putExtra("profile", profile.toString())
                            intent.putExtra("edit_type", "edit")
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }

                        3 -> {
                            val intent = Intent(this@ProfileDetailsList, ProfileWeightSetup::class.java)
                            intent.putExtra("profile", profile.toString())
                            intent.putExtra("edit_type", "edit")
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }

                        4 -> {
                            val intent = Intent(this@ProfileDetailsList, ProfileBirthdaySetup::class.java)
                            intent.putExtra("profile", profile.toString())
                            intent.putExtra("edit_type", "edit")
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }

                        5 -> {
                            val intent = Intent(this@ProfileDetailsList, ProfileEmailSetup::class.java)
                            intent.putExtra("profile", profile.toString())
                            intent.putExtra("edit_type", "edit")
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }

                        6 -> {
                            val intent = Intent(this@ProfileDetailsList, ProfileDoctorSetup::class.java)
                            intent.putExtra("profile", profile.toString())
                            intent.putExtra("edit_type", "edit")
                            this@ProfileDetailsList.startActivityForResult(intent, editRequestCode)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list from profile. Missing or null fields fall back to zero or empty, and each
     * field becomes a display string plus a status flag. Unset fields show the add text with
     * status false. The method also writes the name into the header view and reattaches the
     * adapter with a new section.
     */
    fun refreshList() {
        var gender = 0
        var weight = 0.0
        var tall = 0.0
        var birthday = 0L
        var email = ""
        var doctor = ""
        var doctor_phone = ""
        var doctor_phone_country_code = ""
        var tallUnit = 0
        var weightUnit = 0

        // This order fixes the row order, which must match the click indices in ProfileSection.
        var titles: Array<String> = arrayOf(getString(R.string.profile_list_setup_view_tableitem_name),
                getString(R.string.profile_list_setup_view_tableitem_gender),
                getString(R.string.profile_list_setup_view_tableitem_height),
                getString(R.string.profile_list_setup_view_tableitem_weight),
                getString(R.string.profile_list_setup_view_tableitem_birthday),
                getString(R.string.profile_list_setup_view_tableitem_email),
                getString(R.string.profile_list_setup_view_tableitem_doctor))

        var values: Array<String>

        var status: Array<Boolean>

        if (!profile.isNull("gender")) gender = profile.optInt("gender")
        if (!profile.isNull("birthday")) birthday = profile.optLong("birthday")
        if (!profile.isNull("weight")) weight = profile.optDouble("weight")
        if (!profile.isNull("tall")) tall = profile.optDouble("tall")
        // Strings are also rejected when they hold the literal text "null", so such a value shows
        // as unset.
        if (!profile.isNull("doctor") && profile.optString("doctor") != "null") {
            doctor = profile.optString("doctor")
        }
        if (!profile.isNull("doctor_phone") && profile.optString("doctor_phone") != "null") {
            doctor_phone = profile.optString("doctor_phone")
        }
        if (!profile.isNull("doctor_phone_country_code") && profile.optString("doctor_phone_country_code") != "null") {
            doctor_phone_country_code = profile.optString("doctor_phone_country_code")
        }
        if (!profile.isNull("email") && profile.optString("email") != "null") {
            email = profile.optString("email")
        }
        if (!profile.isNull("weight_unit")) {
            weightUnit = profile.optInt("weight_unit")
        }
        if (!profile.isNull("tall_unit")) {
            tallUnit = profile.optInt("tall_unit")
        }
        // The name is taken only when it is neither JSON null nor the text "null"; otherwise it
        // stays empty and is replaced by the add text.
        var name: String = ""
        if (profile.optString("name") != "null") {
            if (!profile.isNull("name")) {
                name = profile.optString("name")
            }
        }

        val nameStatus: Boolean = name.length > 0
        if (!nameStatus) {
            name = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }
        // The header name view shows the same text as row 0, including the add placeholder.
        findViewById<TextView>(R.id.profile_details_list_name).text = name

        val genderStatus: Boolean
        val genderText: String
        // Only the two gender constants from Global count as set; any other value shows the add
        // text.
        if (gender == Global.PBSUserGenderFemale) {
            genderStatus = true
            genderText = getString(R.string.profile_gender_view_button_female)
        } else if (gender == Global.PBSUserGenderMale) {
            genderStatus = true
            genderText = getString(R.string.profile_gender_view_button_male)
        } else {
            genderStatus = false
            genderText = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }

        val heightStatus: Boolean
        val heightText: String
        var feet = 0.0
        var inches = 0L
        // A height of zero or less counts as unset.
        if (tall > 0.0f) {
            heightStatus = true
            // With tall_unit 1 the value is read as feet, with the inches in the first decimal
            // digit. For example, 5.7 gives feet 5.0 and inches round(0.7 * 10) = 7, printed as 5
            // and 7 with the feet and inch unit strings.
            if (tallUnit == 1) {
                Global.convertFeetToCm(tall)
                feet = floor(tall)
                inches = Math.round((tall - feet) * 10)
                heightText = String.format(Locale.getDefault(), "%.0f %s %d %s", feet, getString(R.string.profile_unit_feet), inches, getString(R.string.profile_unit_inch))
            } else {
                // Any other tall_unit prints the value as whole centimetres.
                Global.convertCmToFeet(tall)
                heightText = String.format(Locale.getDefault(), "%.0f %s", tall, getString(R.string.profile_unit_cm))
            }
        } else {
            heightStatus = false
            heightText = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }

        val weightStatus: Boolean
        val weightText: String
        if (weight > 0.0f) {
            weightStatus = true
            // weight_unit 1 selects the pound label and any other value the kilogram label. The
            // number is rounded to one decimal and then printed with no decimals, so 72.3 becomes
            // 723, then 72.3, then 72.
            if (weightUnit == 1) {
                Global.convertLbToKg(weight)
                weightText = String.format(Locale.getDefault(), "%.0f %s", (weight * 10).roundToInt() / 10.0, getString(R.string.profile_list_setup_view_tabledetailsitem_lbs))
            } else {
                Global.convertKgToLb(weight)
                weightText = String.format(Locale.getDefault(), "%.0f %s", (weight * 10).roundToInt() / 10.0, getString(R.string.profile_list_setup_view_tabledetailsitem_kg))
            }
        } else {
            weightStatus = false
            weightText = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }

        val birthdayStatus: Boolean
        val birthdayText: String
        // The birthday is stored in seconds and multiplied by 1000 for Calendar, so 86400 becomes
        // 86400000 ms. It is then formatted as month/day/year in the device time zone. Zero or
        // negative counts as unset.
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getDefault()
        val formatter = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        calendar.timeInMillis = birthday * 1000
        if (birthday > 0) {
            birthdayStatus = true
            birthdayText = formatter.format(calendar.time)
        } else {
            birthdayStatus = false
            birthdayText = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }

        // Email and doctor treat an empty string as unset and show the add text in its place.
        val emailStatus: Boolean = email.length > 0
        if (!emailStatus) {
            email = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }
        val doctorStatus: Boolean = doctor.length > 0
        if (!doctorStatus) {
            doctor = getString(R.string.profile_list_setup_view_tabledetailsitem_add)
        }

        values = arrayOf(name, genderText, heightText, weightText,
                birthdayText, email, doctor)

        status = arrayOf(nameStatus, genderStatus, heightStatus, weightStatus, birthdayStatus,
                emailStatus, doctorStatus)

        // The section is registered under tag "0". refreshList runs again after each successful
        // edit.
        sectionAdapter.addSection("0", ProfileSection(titles, values, status))

        // The layout manager and adapter are set on every call, and notifyDataSetChanged makes
        // every visible row rebind with the new arrays.
        findViewById<RecyclerView>(R.id.profile_details_list_recyclerview).layoutManager = LinearLayoutManager(baseContext)
        findViewById<RecyclerView>(R.id.profile_details_list_recyclerview).adapter = sectionAdapter
        sectionAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any screen started with editRequestCode that returns RESULT_OK triggers a reload from
        // storage, in add mode too. After that the list reflects the stored profile rather than
        // the intent extra. Other results leave profile unchanged.
        if (requestCode == editRequestCode && resultCode == Activity.RESULT_OK) {
            // Plays the backward slide when coming back from a setup screen, the same one
            // onBackPressed uses.
            overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
            val storage = StorageInteractor.getInstance()
            profile = storage.readProfileSync()
            orgProfile = storage.readProfileSync()
            refreshList()
        }
    }

    /**
     * Finishes with the slide toward the right, the reverse of the entry animation set in
     * onCreate.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_details_list)
        overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)
        Global.requestOrientation(this)
        var intent: Intent = getIntent()
        // The extra must be present and must be "add" or "edit", because refreshList below reads
        // profile and only those two branches assign it.
        editType = intent.getStringExtra("edit_type")!!

        if (editType == "add") {
            // In add mode the profile comes only from the intent extra, which must be valid JSON.
            profile = JSONObject(intent.getStringExtra("profile"))
            orgProfile = JSONObject(intent.getStringExtra("profile"))
        } else if (editType == "edit") {
            // Edit mode hides OK; changes made there come back through onActivityResult, which
            // rereads storage.
            findViewById<Button>(R.id.profile_details_list_btn_ok).visibility = View.GONE
            val storage = StorageInteractor.getInstance()
            profile = storage.readProfileSync()
            orgProfile = storage.readProfileSync()
        }

        findViewById<Toolbar>(R.id.profile_details_list_toolbar).setNavigationOnClickListener {
            this@ProfileDetailsList.onBackPressed()
        }

        // Tapping the avatar opens the camera setup screen with the same request code, so a
        // successful result there also reloads the profile.
        findViewById<ImageView>(R.id.profile_details_list_image).setOnClickListener {
            val intent = Intent(this, ProfileCameraSetup::class.java)
            intent.putExtra("profile", profile.toString())
            intent.putExtra("edit_type", "edit")
            this.startActivityForResult(intent, editRequestCode)
        }

        // The adapter must exist before refreshList runs, because refreshList adds a section to
        // it.
        sectionAdapter = SectionedRecyclerViewAdapter()
        refreshList()

        // In add mode, OK sends the profile fields to updateProfile as strings. Each one stays
        // null when the field is missing or JSON null, and the name argument is passed as null.
        findViewById<Button>(R.id.profile_details_list_btn_ok).setOnClickListener {
            var gender: String? = null
            var dob: String? = null
            var weight: String? = null
            var height: String? = null
            var doctor: String? = null
            var doctor_phone: String? = null
            var doctor_phone_code: String? = null
            var email: String? = null
            var weightUnit: String? = null
            var heightUnit: String? = null

            if (!profile.isNull("gender"))
                gender = profile.optInt("gender").toString()
            if (!profile.isNull("birthday"))
                dob = profile.optLong("birthday").toString()
            if (!profile.isNull("weight"))
                weight = profile.optDouble("weight").toString()
            if (!profile.isNull("tall"))
                height = profile.optDouble("tall").toString()
            if (!profile.isNull("doctor") && profile.optString("doctor") != "null")
                doctor = profile.optString("doctor")
            if (!profile.isNull("doctor_phone") && profile.optString("doctor_phone") != "null")
                doctor_phone = profile.optString("doctor_phone")
            if (!profile.isNull("doctor_phone_country_code") && profile.optString("doctor_phone_country_code") != "null")
                doctor_phone_code = profile.optString("doctor_phone_country_code")
            if (!profile.isNull("email") && profile.optString("email") != "null")
                email = profile.optString("email")
            if (!profile.isNull("weight_unit"))
                weightUnit = profile.optInt("weight_unit").toString()
            if (!profile.isNull("tall_unit"))
                heightUnit = profile.optInt("tall_unit").toString()

            val storage = StorageInteractor.getInstance()
            // Uses the stored login token. The callback returns false, so the message is not
            // marked as handled by the callback.
            ConnectEvent.getInstance().updateProfile(this, storage.readLoginToken(), null,
                    gender, dob, weight, height, doctor, weightUnit, heightUnit,
                    email, doctor_phone, doctor_phone_code,
                    Handler(Handler.Callback {
                        // A message with what 1 opens Main with FLAG_ACTIVITY_CLEAR_TOP; any other
                        // value does nothing here.
                        if (it.what == 1) {
                            val intent = Intent(this, Main::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            this.startActivity(intent)
                        }
                        false
                    }))
        }

        // Tapping the header name opens the same name screen as row 0. Unlike the rows, it is not
        // gated on editType, so it works in add mode too.
        findViewById<TextView>(R.id.profile_details_list_name).setOnClickListener {
            var name: String? = null
            if (!profile.isNull("name"))
                name = profile.optString("name")
            val intent = Intent(this, ProfileNameSetup::class.java)
            intent.putExtra("name", name)
            this.startActivityForResult(intent, editRequestCode)
        }
    }

    /**
     * Reloads the avatar on every resume, so an avatar URL that onActivityResult changed is shown
     * when the screen comes back.
     */
    override fun onResume() {
        super.onResume()

        // A url holding the text "null" becomes an empty string before loading.
        var url: String = if (Utils.getJSONObjectInJO(profile, "avatar").optString("url") == "null") {
            ""
        } else {
            Utils.getJSONObjectInJO(profile, "avatar").optString("url")
        }
        // Clears any earlier background; the shadow background is set again only after an image
        // loads.
        findViewById<ImageView>(R.id.profile_details_list_image).setBackgroundResource(0)
        // Fetches the image remotely only, sized to the image view's layout height.
        ImageProcessor.getImageAsyncRemoteOnly(
                findViewById<ImageView>(R.id.profile_details_list_image).context,
                url,
                findViewById<ImageView>(R.id.profile_details_list_image).layoutParams.height,
                object : ImageProcessor.OnLoadImageListener {
                    override fun onLoadImageComplete(status: Int, url: String?, image: Bitmap?) {
                        // A status of -1 or a null bitmap leaves the view without an image or a
                        // shadow.
                        if (status != -1 && image != null) {
                            // Half of the UiHelpers result is cut from each end of the longer side
                            // to centre the crop. For a 400 by 300 image and a result of 100, the
                            // offset is 50 and the rectangle runs from x 50 to 350, 300 wide. A
                            // square image uses no offset, and Global.getRoundRadius picks the
                            // corner radius from the full image size.
                            @SuppressLint("DrawAllocation")
                            val offsetHeight = UiHelpers.heightDifference(image, image.width) shr 1
                            findViewById<ImageView>(R.id.profile_details_list_image).setImageBitmap(
                                    ImageProcessor.drawBitmapRoundRect(image,
                                            if (image.width > image.height)
                                                offsetHeight
                                            else
                                                0,
                                            if (image.height > image.width)
                                                offsetHeight
                                            else
                                                0,
                                            image.width - if (image.width > image.height)
                                                offsetHeight
                                            else
                                                0,
                                            image.height - if (image.height > image.width)
                                                offsetHeight
                                            else
                                                0,
                                            image.config,
                                            Global.getRoundRadius(image.width, image.height)))
                            // The shadow drawable is set as the background only after a successful
                            // load.
                            findViewById<ImageView>(R.id.profile_details_list_image).setBackground(
                                    ContextCompat.getDrawable(findViewById<ImageView>(R.id.profile_details_list_image).context, R.drawable.circle_shadow_for_avatar))
                        }
                    }
                })
    }
}
