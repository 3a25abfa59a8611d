/*
 * Lets the user pick a profile height in feet and inches or in centimetres with two wheel pickers,
 * then either passes the profile on or sends the height to the server. onCreate reads the profile
 * and edit_type extras, builds the option lists and both pickers, and sets and displays a starting
 * height; onResume later opens the picker for the current unit. The picker listeners and the unit
 * toggle keep heightFeet, heightCm and the height field in step. onClickedBtnNext writes the
 * chosen height into profile, onClickedBtnSkip restores the incoming one, and both end in
 * saveProfile.
 */
package com.velvivio.tallavo.view.settings.profile

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.profile.nav.HeightSetupResultHandler
import app.profile.nav.HeightToEmailNavigator

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor

import org.json.JSONObject

import java.util.Locale

import kotlin.math.roundToInt

class ProfileHeightSetup : AppCompatActivity()
{
    /**
     * Read from the edit_type extra: "add" and "edit" choose the starting height and what
     * saveProfile does. Any other value leaves the height at zero and makes saveProfile do
     * nothing.
     */
    var editType = ""
    /**
     * 1 means feet and inches, and any other value is handled as centimetres; the unit toggle sets
     * 2. Taken from tall_unit when that is above zero, otherwise 1.
     */
    private var unitType = 0
    // Inches are kept as tenths of the feet value
    private var heightFeet = 0.0
    /**
     * Always updated together with heightFeet, so both hold the same height in their own unit;
     * both at zero means no height has been set or picked.
     */
    private var heightCm = 0.0

    /**
     * Working copy that the buttons edit and saveProfile reads.
     */
    lateinit var profile: JSONObject
    /**
     * Parsed separately from the same extra, so it keeps the incoming values; skipping restores
     * tall and tall_unit from it.
     */
    lateinit var orgProfile: JSONObject

    /**
     * Filled in onCreate with "0" to "7" feet, "0" to "11" inches and "150" to "243" centimetres.
     * Because the feet and inch lists start at zero, a value doubles as its wheel index, while a
     * centimetre value needs 150 subtracted.
     */
    private val feetOptions = ArrayList<String>()
    private val inchOptions = ArrayList<String>()
    private val cmOptions = ArrayList<String>()

    lateinit var inchOptionsPickerBuilder: OptionsPickerBuilder
    lateinit var cmOptionsPickerBuilder: OptionsPickerBuilder

    /**
     * Built in onCreate and used by the listeners and onResume, so none of those may run before
     * onCreate has set them.
     */
    lateinit var pvInchHeight: OptionsPickerView<Any>
    lateinit var pvCmHeight: OptionsPickerView<Any>

    private class HeightOptionsSelectListener(private val owner: ProfileHeightSetup): OnOptionsSelectListener
    {
        // Runs when Done is pressed. options1 indexes the feet or centimetre list and options2 the
        // inch list, and the chosen text is read back as numbers. For example, 5 feet and 6 inches
        // give heightFeet 5.6, and heightCm then comes from Global.convertFeetToCm.
        override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, view: View?)
        {
            var text = ""

            if (owner.unitType == 1)
            {
                text = "${owner.feetOptions[options1]} ${owner.getString(R.string.profile_unit_feet)} " +
                       "${owner.inchOptions[options2]} ${owner.getString(R.string.profile_unit_inch)}"
                owner.heightFeet = owner.feetOptions[options1].toDouble() + (0.1 * owner.inchOptions[options2].toDouble())
                owner.heightCm = Global.convertFeetToCm(owner.heightFeet)
            }
            else
            {
                text = "${owner.cmOptions[options1]} ${owner.getString(R.string.profile_unit_cm)}"
                owner.heightCm = owner.cmOptions[options1].toDouble()
                owner.heightFeet = Global.convertCmToFeet(owner.heightCm)
            }

            owner.findViewById<EditText>(R.id.profile_height_setup_edt_height).setText(text)

            // Clicks the next button in code, so submitting the picker also runs whatever that
            // button does, without a second tap.
            owner.findViewById<Button>(R.id.profile_height_setup_btn_next).performClick()
        }
    }

    private class HeightOptionsSelectChangeListener(private val owner: ProfileHeightSetup): OnOptionsSelectChangeListener
    {
        // Runs while the wheels scroll and does the same work as onOptionsSelect, so the field and
        // both heights follow the wheel, but it does not move on.
        override fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int)
        {
            var text = ""

            if (owner.unitType == 1)
            {
                text = "${owner.feetOptions[options1]} ${owner.getString(R.string.profile_unit_feet)} " +
                       "${owner.inchOptions[options2]} ${owner.getString(R.string.profile_unit_inch)}"
                owner.heightFeet = owner.feetOptions[options1].toDouble() + (0.1 * owner.inchOptions[options2].toDouble())
                owner.heightCm = Global.convertFeetToCm(owner.heightFeet)
            }
            else
            {
                text = "${owner.cmOptions[options1]} ${owner.getString(R.string.profile_unit_cm)}"
                owner.heightCm = owner.cmOptions[options1].toDouble()
                owner.heightFeet = Global.convertCmToFeet(owner.heightCm)
            }

            owner.findViewById<EditText>(R.id.profile_height_setup_edt_height).setText(text)
        }
    }

    // Modes: 0 toolbar back, 1 and 2 picker cancel, 3 height field, 4 unit toggle
    private class HeightSetupClickListener(private val mode: Int, private val owner: ProfileHeightSetup): View.OnClickListener
    {
        // The mode is fixed when the listener is attached in onCreate or on a picker builder, and
        // selects the action.
        override fun onClick(v: View?)
        {
            when (mode)
            {
                0 ->
                {
                    owner.onBackPressed()
                }
                1, 2 ->
                {
                    // Skip on either picker acts exactly like the skip button, so both paths
                    // restore the incoming height.
                    owner.findViewById<Button>(R.id.profile_height_setup_btn_skip).performClick()
                }
                3 ->
                {
                    if (owner.unitType == 1)
                    {
                        // The isShowing check keeps another tap from showing an already open
                        // picker again.
                        if (!owner.pvInchHeight.isShowing)
                        {
                            owner.pvInchHeight.show()
                        }
                    }
                    else
                    {
                        if (!owner.pvCmHeight.isShowing)
                        {
                            owner.pvCmHeight.show()
                        }
                    }
                }
                4 ->
                {
                    var edtHeight = owner.findViewById<EditText>(R.id.profile_height_setup_edt_height)

                    if (owner.unitType == 1)
                    {
                        if (owner.heightFeet == 0.0 && owner.heightCm == 0.0)
                        {
                            if (edtHeight.text.toString().toDoubleOrNull() != null)
                            {
                                owner.heightFeet = edtHeight.text.toString().toDouble()
                                owner.heightCm = Global.convertFeetToCm(edtHeight.text.toString().toDouble())
                            }
                        }

                        // From here on the unit has flipped, so the formatting below uses the new
                        // unit.
                        owner.unitType = 2

                        owner.findViewById<Button>(R.id.profile_height_setup_btn_unit).setText(R.string.profile_unit_cm)

                        owner.pvInchHeight.dismiss()
                        owner.pvCmHeight.show()
                    }
                    else
                    {
                        if (owner.heightFeet == 0.0 && owner.heightCm == 0.0)
                        {
                            if (edtHeight.text.toString().toDoubleOrNull() != null)
                            {
                                owner.heightFeet = Global.convertCmToFeet(edtHeight.text.toString().toDouble())
                                owner.heightCm = edtHeight.text.toString().toDouble()
                            }
                        }

                        owner.unitType = 1

                        owner.findViewById<Button>(R.id.profile_height_setup_btn_unit).setText(R.string.profile_unit_inch)

                        owner.pvCmHeight.dismiss()
                        owner.pvInchHeight.show()
                    }

                    edtHeight = owner.findViewById<EditText>(R.id.profile_height_setup_edt_height)

                    // An empty field stays empty after the switch; otherwise it is rewritten from
                    // the stored height in the new unit.
                    if (edtHeight.text.toString().isNotEmpty())
                    {
                        if (owner.unitType == 1)
                        {
                            // Splits the feet-plus-tenths value back into wheel indexes. For
                            // example, heightFeet 5.6 gives targetFeet 5 and targetInch 6 (0.6 ×
                            // 10, rounded), which match the lists where index equals value.
                            var targetFeet = Math.floor(owner.heightFeet).toInt()
                            var targetInch = ((owner.heightFeet - targetFeet) * 10).roundToInt()

                            val text = "$targetFeet ${owner.getString(R.string.profile_unit_feet)} " +
                                       "$targetInch ${owner.getString(R.string.profile_unit_inch)}"

                            edtHeight.setText(text)

                            owner.pvInchHeight.setSelectOptions(targetFeet, targetInch)
                        }
                        else
                        {
                            // Multiplying and dividing by 10 leaves the value unchanged, so this
                            // is heightCm rounded to whole centimetres; for example, 170.4 becomes
                            // 170.
                            var targetCm = (owner.heightCm * 10.0 / 10.0).roundToInt()
                            val text = "$targetCm ${owner.getString(R.string.profile_unit_cm)}"

                            edtHeight.setText(text)

                            // The centimetre picker's first entry is 150, so the index is the
                            // height minus 150. For example, 170 cm selects index 20. Heights
                            // outside 150–243 cm select the nearest end entry.
                            targetCm = (targetCm - 150).coerceIn(0, owner.cmOptions.size - 1)

                            owner.pvCmHeight.setSelectOptions(targetCm)
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the slide-out-to-the-right animation, the reverse of the one onCreate starts with.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()

        overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_height_setup)

        overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)

        Global.requestOrientation(this@ProfileHeightSetup)

        findViewById<Toolbar>(R.id.profile_height_setup_toolbar).setNavigationOnClickListener(
            HeightSetupClickListener(0, this@ProfileHeightSetup))

        // getColor returns an ARGB int, so an opaque colour gives eight hex digits. Dropping the
        // first two removes the alpha byte and leaves RRGGBB; for example, ff3366cc becomes
        // 3366cc.
        var color = Integer.toHexString(ContextCompat.getColor(this@ProfileHeightSetup, R.color.ThemeColor))
        color = color.substring(2)

        var text = getString(R.string.profile_height_view_description, "\u0023${color}")
        // Newlines become <br /> because Html.fromHtml treats plain newlines as whitespace.
        text = text.replace("\n", "<br />")

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N); older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            findViewById<TextView>(R.id.profile_height_setup_description).text = Html.fromHtml(text,
                Html.FROM_HTML_MODE_LEGACY)
        }
        else
        {
            findViewById<TextView>(R.id.profile_height_setup_description).text = Html.fromHtml(text)
        }

        // Both objects are parsed from the same extra, so later put calls on profile leave
        // orgProfile untouched.
        profile = JSONObject(intent.getStringExtra("profile"))
        orgProfile = JSONObject(intent.getStringExtra("profile"))
        // edit_type must be present, because !! throws when the extra is missing.
        editType = intent.getStringExtra("edit_type")!!

        // optInt gives 0 for a missing or non-numeric tall_unit, so such profiles fall back to
        // feet and inches.
        if (profile.optInt("tall_unit") > 0)
        {
            unitType = profile.optInt("tall_unit")
        }
        else
        {
            unitType = 1
        }

        if (unitType == 1)
        {
            findViewById<Button>(R.id.profile_height_setup_btn_unit).setText(R.string.profile_unit_inch)
        }
        else
        {
            findViewById<Button>(R.id.profile_height_setup_btn_unit).setText(R.string.profile_unit_cm)
        }

        for (i in 0..7)
        {
            feetOptions.add("${String.format(Locale.getDefault(), "%d", i)}")
        }

        for (i in 0..11)
        {
            inchOptions.add("${String.format(Locale.getDefault(), "%d", i)}")
        }

        for (i in 150..243)
        {
            cmOptions.add("${String.format(Locale.getDefault(), "%d", i)}")
        }

        // The two builders share the listener types and differ only in the cancel mode (1 or 2)
        // and the wheel labels. Both pickers attach to the activity's content view.
        inchOptionsPickerBuilder = OptionsPickerBuilder(this@ProfileHeightSetup, HeightOptionsSelectListener(this@ProfileHeightSetup))
            .setOptionsSelectChangeListener(HeightOptionsSelectChangeListener(this@ProfileHeightSetup))
            .addOnCancelClickListener(HeightSetupClickListener(1, this@ProfileHeightSetup))
            .setSubmitText(getString(R.string.common_done))
            .setCancelText(getString(R.string.common_skip))
            .setSubmitColor(ContextCompat.getColor(this@ProfileHeightSetup, R.color.ThemeColorDark))
            .setCancelColor(ContextCompat.getColor(this@ProfileHeightSetup, R.color.ThemeColorDark))
            .setOutSideColor(ContextCompat.getColor(this@ProfileHeightSetup, R.color.app_color_transparent))
            .isCenterLabel(true)
            .setDecorView(this@ProfileHeightSetup.window.decorView.findViewById(android.R.id.content))
            .setLabels(getString(R.string.profile_unit_feet), getString(R.string.profile_unit_inch), "")

        cmOptionsPickerBuilder = OptionsPickerBuilder(this@ProfileHeightSetup, HeightOptionsSelectListener(this@ProfileHeightSetup))
            .setOptionsSelectChangeListener(HeightOptionsSelectChangeListener(this@ProfileHeightSetup))
            .addOnCancelClickListener(HeightSetupClickListener(2, this@ProfileHeightSetup))
            .setSubmitText(getString(R.string.common_done))
            .setCancelText(getString(R.string.common_skip))
            .setSubmitColor(ContextCompat.getColor(this@ProfileHeightSetup, R.color.ThemeColorDark))
            .setCancelColor(ContextCompat.getColor(this@ProfileHeightSetup, R.color.ThemeColorDark))
            .setOutSideColor(ContextCompat.getColor(this@ProfileHeightSetup, R.color.app_color_transparent))
            .isCenterLabel(true)
            .setDecorView(this@ProfileHeightSetup.window.decorView.findViewById(android.R.id.content))
            .setLabels(getString(R.string.profile_unit_cm), "", "")

        pvInchHeight = inchOptionsPickerBuilder.build()
        // Two linked wheels for feet and inches; the centimetre picker below gets a single wheel.
        pvInchHeight.setNPicker(feetOptions.toList(), inchOptions.toList(), null)

        pvCmHeight = cmOptionsPickerBuilder.build()
        pvCmHeight.setNPicker(cmOptions.toList(), null, null)

        findViewById<EditText>(R.id.profile_height_setup_edt_height).setOnClickListener(
            HeightSetupClickListener(3, this@ProfileHeightSetup))

        // Reset here, so only the branches below set a height; for an editType other than add or
        // edit, both stay zero.
        heightFeet = 0.0
        heightCm = 0.0

        if (editType == "add")
        {
            // New profiles start at 5.5, which the feet-plus-tenths form shows as 5 ft 5 in.
            heightFeet = 5.5
            heightCm = Global.convertFeetToCm(5.5)
        }
        else if (editType == "edit")
        {
            // isNull is true both for a missing key and for JSON null, so either reads as zero
            // here.
            val profileHeight = if (profile.isNull("tall")) 0.0 else profile.optDouble("tall")
            val profileHeightUnit = if (profile.isNull("tall_unit")) 0 else profile.optInt("tall_unit")

            // A stored height is used only when both the value and the unit are non-zero. It then
            // also overrides unitType, and the value is read in that unit.
            if (profileHeightUnit != 0 && profileHeight != 0.0)
            {
                unitType = profileHeightUnit

                if (profileHeightUnit == 1)
                {
                    heightFeet = profileHeight
                    heightCm = Global.convertFeetToCm(heightFeet)
                }
                else
                {
                    heightCm = profileHeight
                    heightFeet = Global.convertCmToFeet(heightCm)
                }
            }
            else
            {
                // Same default as for a new profile.
                heightFeet = 5.5
                heightCm = Global.convertFeetToCm(5.5)
            }
        }

        if (unitType == 1)
        {
            val targetFeet = Math.floor(heightFeet).toInt()
            // Math.rint rounds the tenths to the nearest whole inch; for example, 5.5 gives 5 feet
            // and 5 inches.
            val targetInch = Math.rint((heightFeet - targetFeet) * 10).toInt()
            val text = "%d %s %d %s".format(targetFeet, getString(R.string.profile_unit_feet),
                targetInch, getString(R.string.profile_unit_inch))

            findViewById<EditText>(R.id.profile_height_setup_edt_height).setText(text)
            pvInchHeight.setSelectOptions(targetFeet, targetInch)

            findViewById<Button>(R.id.profile_height_setup_btn_unit).setText(R.string.profile_unit_inch)
        }
        else
        {
            val targetCm = "%d".format((heightCm * 10.0 / 10.0).roundToInt())
            val text = "$targetCm" + " ${getString(R.string.profile_unit_cm)}"

            findViewById<EditText>(R.id.profile_height_setup_edt_height).setText(text)

            pvCmHeight.setSelectOptions(targetCm.toInt())
            // This index uses the same offset as the option list, which starts at 150 cm. Heights
            // outside 150–243 cm select the nearest end entry.
            pvCmHeight.setSelectOptions((targetCm.toInt() - 150).coerceIn(0, cmOptions.size - 1))

            findViewById<Button>(R.id.profile_height_setup_btn_unit).setText(R.string.profile_unit_cm)
        }

        // The toggle reads heightFeet, heightCm and both pickers, and all of these are set by this
        // point.
        findViewById<Button>(R.id.profile_height_setup_btn_unit).setOnClickListener(
            HeightSetupClickListener(4, this@ProfileHeightSetup))
    }

    override fun onResume()
    {
        super.onResume()

        // Opens the picker for the current unit 500 ms after every resume, so it appears without a
        // tap; the isShowing checks prevent a second show.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable
        {
            override fun run()
            {
                if (unitType == 1)
                {
                    if (!pvInchHeight.isShowing)
                    {
                        pvInchHeight.show()
                    }
                }
                else
                {
                    if (!pvCmHeight.isShowing)
                    {
                        pvCmHeight.show()
                    }
                }
            }
        }, 500)
    }

    fun onClickedBtnSkip(view: View?)
    {
        // Reset current details before proceed
        if (orgProfile.isNull("tall_unit"))
        {
            // With org.json, put with a null value removes the key, so a profile that arrived
            // without tall_unit leaves without one.
            profile.put("tall_unit", null)
        }
        else
        {
            profile.put("tall_unit", orgProfile.optInt("tall_unit"))
        }

        // Reset current details before proceed
        if (orgProfile.isNull("tall"))
        {
            // Same rule for tall: a missing or null incoming height removes the key again.
            profile.put("tall", null)
        }
        else
        {
            profile.put("tall", orgProfile.optDouble("tall"))
        }

        // profile now holds the incoming height and unit, so saving passes on or sends the
        // unchanged values.
        saveProfile()
    }

    fun onClickedBtnNext(view: View?)
    {
        // The unit is always written, even when no height is.
        profile.put("tall_unit", unitType)

        val edtHeight = findViewById<EditText>(R.id.profile_height_setup_edt_height)

        // With an empty field, tall keeps whatever profile already held. The stored value is in
        // the current unit: feet-plus-tenths such as 5.6 for unit 1, and centimetres for any other
        // unit.
        if (edtHeight.text.isNotEmpty())
        {
            if (unitType == 1)
            {
                profile.put("tall", heightFeet)
            }
            else
            {
                profile.put("tall", heightCm)
            }
        }

        saveProfile()
    }

    fun goBackToPreviousPage()
    {
        // Sets the closing animation, then finishes through ActivityCompat.finishAfterTransition,
        // which waits for any shared-element exit transition.
        overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)

        ActivityCompat.finishAfterTransition(this@ProfileHeightSetup)
    }

    private fun saveProfile()
    {
        // For "add" nothing is sent: HeightToEmailNavigator is posted to the main thread after 300
        // ms. For "edit" the height is sent to the server, and any other editType does nothing.
        if (editType == "add")
        {
            Handler(Looper.getMainLooper()).postDelayed(HeightToEmailNavigator(this@ProfileHeightSetup), 300)
        }
        else if (editType == "edit")
        {
            // A missing value becomes null here and is sent as null, which leaves the field out.
            val profileHeight = if (profile.isNull("tall")) null else profile.optDouble("tall")
            val profileHeightUnit = if (profile.isNull("tall_unit")) null else profile.optInt("tall_unit")

            // Apart from the login token, only the seventh (height) and tenth (unit) positional
            // fields are filled, and every other field is null. For example, 170 cm with unit 2
            // sends "170.0" and "2". The reply goes to HeightSetupResultHandler through a Handler
            // on the calling thread's looper.
            ConnectEvent.getInstance().updateProfile(this@ProfileHeightSetup,
                                                     StorageInteractor.getInstance().readLoginToken(),
                                                     null,
                                                     null,
                                                     null,
                                                     null,
                                                     profileHeight?.toString(),
                                                     null,
                                                     null,
                                                     profileHeightUnit?.toString(),
                                                     null,
                                                     null,
                                                     null,
                                                     Handler(HeightSetupResultHandler(this@ProfileHeightSetup)))
        }
    }
}
