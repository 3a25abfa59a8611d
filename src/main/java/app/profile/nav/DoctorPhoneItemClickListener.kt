/*
 * Fills the doctor setup screen's phone field with the name from a clicked row of a popup list,
 * then closes the popup.
 */
package app.profile.nav

import android.widget.PopupWindow

import androidx.recyclerview.widget.RecyclerView

import com.flyingwing.android.util.Utils
import com.flyingwing.android.widget.CustomRecyclerAdapter
import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.settings.profile.ProfileDoctorSetup
import com.velvivio.tallavo.view.widget.KeyPreImeEditText

class DoctorPhoneItemClickListener(private val doctorSetup: ProfileDoctorSetup, private val popupWindow: PopupWindow) :
    CustomRecyclerAdapter.OnItemClickListener<Any> {
    /**
     * Only position selects the row; holder and clickViewName are not used.
     */
    override fun onItemClick(
        adapter: CustomRecyclerAdapter<Any>,
        holder: RecyclerView.ViewHolder,
        clickViewName: String?,
        position: Int
    ) {
        // Position indexes adapter.jsonArray directly, so the array must stay in row order.
        val item = Utils.getJSONObjectInJA(adapter.jsonArray, position)
        // The row's name field, passed through Utils.trimAndMergeLines, replaces whatever text the
        // phone field held.
        doctorSetup.findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone)
            .setText(Utils.trimAndMergeLines(item.optString("name")))
        // Dismissal comes after the text update, so each click both fills the field and closes the
        // list.
        popupWindow.dismiss()
    }
}
