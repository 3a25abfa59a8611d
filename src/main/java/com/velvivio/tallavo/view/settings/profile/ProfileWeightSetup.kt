package com.velvivio.tallavo.view.settings.profile

import android.content.Intent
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
import androidx.core.content.ContextCompat

import app.profile.nav.WeightSetupResultHandler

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

/**
 * Weight step of the profile flow, between birthday and height. weight_unit 1 is pounds, 2 is
 * kilograms; weight is stored in the chosen unit.
 */
class ProfileWeightSetup : AppCompatActivity()
{
    var editType = ""
    private var unitType = 0
    private var weightLb = 0.0
    private var weightKg = 0.0

    lateinit var profile: JSONObject
    lateinit var orgProfile: JSONObject

    private val lbOptions = ArrayList<String>()
    private val kgOptions = ArrayList<String>()

    lateinit var pvLbWeight: OptionsPickerView<Any>
    lateinit var pvKgWeight: OptionsPickerView<Any>

    /**
     * "add" flow: the height step follows, with the same edit_type and the profile as a string.
     */
    private class WeightToHeightNavigator(private val owner: ProfileWeightSetup): Runnable
    {
        override fun run()
        {
            val intent = Intent(owner, ProfileHeightSetup::class.java)
            intent.putExtra("edit_type", owner.intent.getStringExtra("edit_type"))
            intent.putExtra("profile", owner.profile.toString())
            owner.startActivity(intent)
        }
    }

    /**
     * Shared by both pickers. The index is read against the option list of the current unit.
     */
    private class WeightOptionsSelectListener(private val owner: ProfileWeightSetup, private val submit: Boolean):
        OnOptionsSelectListener, OnOptionsSelectChangeListener
    {
        override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, view: View?)
        {
            onOptionsSelectChanged(options1, options2, options3)
        }

        override fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int)
        {
            owner.selectWeight(options1)

            // Confirming the picker saves at once, through the Next button.
            if (submit)
            {
                owner.findViewById<Button>(R.id.profile_weight_setup_btn_next).performClick()
            }
        }
    }

    // Modes: 0 toolbar back, 1 picker cancel, 2 weight field, 3 unit toggle
    private class WeightSetupClickListener(private val mode: Int, private val owner: ProfileWeightSetup): View.OnClickListener
    {
        override fun onClick(v: View?)
        {
            when (mode)
            {
                0 -> owner.onBackPressed()
                // Cancel is labelled "skip" and routes to the Skip button.
                1 -> owner.findViewById<Button>(R.id.profile_weight_setup_btn_skip).performClick()
                2 -> owner.showPicker()
                3 ->
                {
                    if (owner.unitType == 1)
                    {
                        owner.unitType = 2
                        owner.pvLbWeight.dismiss()
                    }
                    else
                    {
                        owner.unitType = 1
                        owner.pvKgWeight.dismiss()
                    }
                    owner.showWeight()
                    owner.showPicker()
                }
            }
        }
    }

    override fun onBackPressed()
    {
        super.onBackPressed()

        overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_weight_setup)

        overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)

        Global.requestOrientation(this@ProfileWeightSetup)

        findViewById<Toolbar>(R.id.profile_weight_setup_toolbar).setNavigationOnClickListener(
            WeightSetupClickListener(0, this@ProfileWeightSetup))

        // The theme colour goes into the description as "#RRGGBB".
        val color = Integer.toHexString(ContextCompat.getColor(this@ProfileWeightSetup, R.color.ThemeColor)).substring(2)
        val text = getString(R.string.profile_weight_view_description, "\u0023${color}").replace("\n", "<br />")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            findViewById<TextView>(R.id.profile_weight_setup_description).text = Html.fromHtml(text,
                Html.FROM_HTML_MODE_LEGACY)
        }
        else
        {
            findViewById<TextView>(R.id.profile_weight_setup_description).text = Html.fromHtml(text)
        }

        profile = JSONObject(intent.getStringExtra("profile"))
        orgProfile = JSONObject(intent.getStringExtra("profile"))
        editType = intent.getStringExtra("edit_type")!!

        // A missing, zero or negative unit falls back to pounds.
        unitType = if (profile.optInt("weight_unit") > 0) profile.optInt("weight_unit") else 1

        for (i in 40..500)
        {
            lbOptions.add(String.format(Locale.getDefault(), "%d", i))
        }

        for (i in 20..230)
        {
            kgOptions.add(String.format(Locale.getDefault(), "%d", i))
        }

        pvLbWeight = buildPicker(getString(R.string.profile_list_setup_view_tabledetailsitem_lbs))
        pvLbWeight.setNPicker(lbOptions.toList(), null, null)

        pvKgWeight = buildPicker(getString(R.string.profile_list_setup_view_tabledetailsitem_kg))
        pvKgWeight.setNPicker(kgOptions.toList(), null, null)

        findViewById<EditText>(R.id.profile_weight_setup_edt_weight).setOnClickListener(
            WeightSetupClickListener(2, this@ProfileWeightSetup))
        findViewById<Button>(R.id.profile_weight_setup_btn_unit).setOnClickListener(
            WeightSetupClickListener(3, this@ProfileWeightSetup))

        // The stored weight is used only in "edit" mode with both a unit and a weight; otherwise
        // 150 lb is the default.
        weightLb = 150.0
        weightKg = Global.convertLbToKg(weightLb)

        if (editType == "edit")
        {
            val profileWeight = if (profile.isNull("weight")) 0.0 else profile.optDouble("weight")
            val profileWeightUnit = if (profile.isNull("weight_unit")) 0 else profile.optInt("weight_unit")

            if (profileWeightUnit != 0 && profileWeight != 0.0)
            {
                unitType = profileWeightUnit

                if (profileWeightUnit == 1)
                {
                    weightLb = profileWeight
                    weightKg = Global.convertLbToKg(weightLb)
                }
                else
                {
                    weightKg = profileWeight
                    weightLb = Global.convertKgToLb(weightKg)
                }
            }
        }

        showWeight()
    }

    override fun onResume()
    {
        super.onResume()

        Handler(Looper.getMainLooper()).postDelayed(object : Runnable
        {
            override fun run()
            {
                showPicker()
            }
        }, 500)
    }

    private fun buildPicker(label: String): OptionsPickerView<Any>
    {
        return OptionsPickerBuilder(this@ProfileWeightSetup, WeightOptionsSelectListener(this@ProfileWeightSetup, true))
            .setOptionsSelectChangeListener(WeightOptionsSelectListener(this@ProfileWeightSetup, false))
            .addOnCancelClickListener(WeightSetupClickListener(1, this@ProfileWeightSetup))
            .setSubmitText(getString(R.string.common_done))
            .setCancelText(getString(R.string.common_skip))
            .setSubmitColor(ContextCompat.getColor(this@ProfileWeightSetup, R.color.ThemeColorDark))
            .setCancelColor(ContextCompat.getColor(this@ProfileWeightSetup, R.color.ThemeColorDark))
            .setOutSideColor(ContextCompat.getColor(this@ProfileWeightSetup, R.color.app_color_transparent))
            .isCenterLabel(true)
            .setDecorView(this@ProfileWeightSetup.window.decorView.findViewById(android.R.id.content))
            .setLabels(label, "", "")
            .build()
    }

    /**
     * Opens the picker of the current unit, never a second copy of it.
     */
    private fun showPicker()
    {
        val picker = if (unitType == 1) pvLbWeight else pvKgWeight
        if (!picker.isShowing)
        {
            picker.show()
        }
    }

    /**
     * Takes the picked option of the current unit as the weight, and updates the field.
     */
    private fun selectWeight(index: Int)
    {
        if (unitType == 1)
        {
            weightLb = lbOptions[index].toDouble()
            weightKg = Global.convertLbToKg(weightLb)
        }
        else
        {
            weightKg = kgOptions[index].toDouble()
            weightLb = Global.convertKgToLb(weightKg)
        }
        findViewById<EditText>(R.id.profile_weight_setup_edt_weight).setText(getWeightText())
    }

    /**
     * Writes the weight in the current unit into the field, unit button and picker selection.
     * Each option list starts at its first value (40 lb, 20 kg), so the index is the offset from it.
     */
    private fun showWeight()
    {
        findViewById<EditText>(R.id.profile_weight_setup_edt_weight).setText(getWeightText())

        if (unitType == 1)
        {
            findViewById<Button>(R.id.profile_weight_setup_btn_unit).setText(R.string.profile_list_setup_view_tabledetailsitem_lbs)
            pvLbWeight.setSelectOptions(weightLb.roundToInt() - 40)
        }
        else
        {
            findViewById<Button>(R.id.profile_weight_setup_btn_unit).setText(R.string.profile_list_setup_view_tabledetailsitem_kg)
            pvKgWeight.setSelectOptions(weightKg.roundToInt() - 20)
        }
    }

    private fun getWeightText(): String
    {
        return if (unitType == 1)
            "%d %s".format(weightLb.roundToInt(), getString(R.string.profile_list_setup_view_tabledetailsitem_lbs))
        else
            "%d %s".format(weightKg.roundToInt(), getString(R.string.profile_list_setup_view_tabledetailsitem_kg))
    }

    /**
     * Puts weight and weight_unit back to their values on entry, then goes on.
     */
    fun onClickedBtnSkip(view: View?)
    {
        if (orgProfile.isNull("weight_unit"))
        {
            profile.put("weight_unit", null)
        }
        else
        {
            profile.put("weight_unit", orgProfile.optInt("weight_unit"))
        }

        if (orgProfile.isNull("weight"))
        {
            profile.put("weight", null)
        }
        else
        {
            profile.put("weight", orgProfile.optDouble("weight"))
        }

        saveProfile()
    }

    fun onClickedBtnNext(view: View?)
    {
        profile.put("weight_unit", unitType)
        profile.put("weight", if (unitType == 1) weightLb.roundToInt().toDouble() else weightKg.roundToInt().toDouble())

        saveProfile()
    }

    /**
     * The "add" flow moves on to the height step without sending anything. The "edit" flow sends
     * the weight and its unit now; WeightSetupResultHandler closes the screen on success.
     */
    private fun saveProfile()
    {
        if (editType == "add")
        {
            Handler(Looper.getMainLooper()).postDelayed(WeightToHeightNavigator(this@ProfileWeightSetup), 300)
        }
        else if (editType == "edit")
        {
            val profileWeight = if (profile.isNull("weight")) null else profile.optDouble("weight")
            val profileWeightUnit = if (profile.isNull("weight_unit")) null else profile.optInt("weight_unit")

            // Only the weight and unit positions carry values. All other fields are passed as
            // null.
            ConnectEvent.getInstance().updateProfile(this@ProfileWeightSetup,
                                                     StorageInteractor.getInstance().readLoginToken(),
                                                     null,
                                                     null,
                                                     null,
                                                     profileWeight?.toString(),
                                                     null,
                                                     null,
                                                     profileWeightUnit?.toString(),
                                                     null,
                                                     null,
                                                     null,
                                                     null,
                                                     Handler(WeightSetupResultHandler(this@ProfileWeightSetup)))
        }
    }
}
