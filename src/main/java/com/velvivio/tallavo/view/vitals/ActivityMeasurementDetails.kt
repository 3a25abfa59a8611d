/*
 * Shows the details of one measurement record passed in the launching intent. The record's type
 * picks a warning note, and the record is then handed to the data-binding layout. The action bar's
 * up arrow acts as a back press.
 */
package com.velvivio.tallavo.view.vitals

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ActivityMeasurementDetailsBinding
import com.velvivio.tallavo.model.api.response.Record

class ActivityMeasurementDetails : AppCompatActivity() {

    lateinit var mBinding: ActivityMeasurementDetailsBinding
    var mRecord: Record? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_measurement_details)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The cast to a non-null Record throws if the "record" extra is missing or holds another
        // type, so callers must always supply it.
        mRecord = intent.getSerializableExtra("record") as Record

        // Types other than the four listed leave the warning text as the layout defines it.
        when (mRecord!!.getType()) {
            Record.Type.BP -> mBinding.warningText.setText(R.string.measurement_info_note_blo)
            Record.Type.BG -> mBinding.warningText.setText(R.string.measurement_info_note_glu)
            Record.Type.Ketone -> mBinding.warningText.setText(R.string.measurement_info_note_ket)
            Record.Type.GKI -> mBinding.warningText.setText(R.string.measurement_info_note_gki)
            else -> {}
        }

        mBinding.record = mRecord
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After the back press the item still goes to the superclass, and its result is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
