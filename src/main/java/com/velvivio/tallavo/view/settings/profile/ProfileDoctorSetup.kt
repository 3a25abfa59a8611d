/*
 * Collects a doctor's name, phone country code and phone number for a profile that arrives as a
 * JSON string in the "profile" extra, and either passes it on or saves it. onCreate parses that
 * extra twice: profile takes the edits, and orgProfile stays untouched so Skip can restore the
 * stored values. Done runs onClickedBtnNext, which validates the number with libphonenumber,
 * writes the fields into profile and calls continueProfileSetup. That method either forwards the
 * profile to ProfileDetailsList ("add") or sends it through ConnectEvent and finishes ("edit"). A
 * keyboard toolbar follows the keyboard height reported by KeyboardHeightProvider, whose observer
 * is attached in onResume and detached in onPause.
 */
package com.velvivio.tallavo.view.settings.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.profile.nav.DoctorPhoneItemClickListener

import com.flyingwing.android.util.Utils
import com.flyingwing.android.widget.CustomItemDecoration
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.widget.ExternalWindow
import com.velvivio.tallavo.view.widget.KeyPreImeEditText
import com.velvivio.tallavo.view.widget.KeyboardHeightProvider
import com.velvivio.tallavo.view.widget.RecyclerAdapterSheet

import org.json.JSONArray
import org.json.JSONObject

class ProfileDoctorSetup : AppCompatActivity(), KeyboardHeightProvider.KeyboardHeightObserver {

  /**
   * The permission request uses 401 and the contact picker uses 402, but onActivityResult only
   * reacts to 402; a granted 401 is handled in onRequestPermissionsResult.
   */
  val REQUEST_CODE_READ_CONTACTS_PERMISSIONS = 401
  val REQUEST_CODE_SELECTED_CONTACT = 402

  /**
   * Set from the required "edit_type" extra in onCreate; only "add" and "edit" lead anywhere, so
   * any other value makes continueProfileSetup do nothing.
   */
  var editType = ""
  // Keyboard events
  private var keyboardHeightProvider: KeyboardHeightProvider? = null
  /**
   * The toolbar's y after the first layout, captured by a post in onCreate;
   * onKeyboardHeightChanged offsets from it and restores it.
   */
  private var initialY = 0f
  private var imm: InputMethodManager? = null
  /**
   * Both are set in onCreate before any listener can fire; profile collects edits, while
   * orgProfile keeps the values as received for onClickedBtnSkip.
   */
  lateinit var profile: JSONObject
  lateinit var orgProfile: JSONObject

  /**
   * Reached only from Done or Skip, after they have written the doctor fields into profile; in
   * "add" mode the whole profile moves on as a string extra with the same edit_type.
   */
  fun continueProfileSetup(v: View?) {
    if (editType == "add") {
      val intent = Intent(v?.context, ProfileDetailsList::class.java)
      intent.putExtra("edit_type", this.intent.getStringExtra("edit_type"))
      intent.putExtra("profile", profile.toString())
      startActivity(intent)
    } else if (editType == "edit") {
      // A JSON null and the literal text "null" both become "", so the update never sends the word
      // "null" as a name, phone or code.
      val doctor = if (profile.optString("doctor") != "null" && !profile.isNull("doctor")) profile.optString("doctor") else ""
      val doctor_phone = if (profile.optString("doctor_phone") != "null" && !profile.isNull("doctor_phone")) profile.optString("doctor_phone") else ""
      val doctor_phone_country_code = if (profile.optString("doctor_phone_country_code") != "null" && !profile.isNull("doctor_phone_country_code")) profile.optString("doctor_phone_country_code") else ""
      StorageInteractor.getInstance().apply {
        // The Handler is created on the UI thread that handles the click, so its callback runs
        // there and may safely touch the activity.
        ConnectEvent.getInstance().updateProfile(this@ProfileDoctorSetup, readLoginToken(), null,null,null,null,null,
          doctor,null,null,null,doctor_phone,doctor_phone_country_code,Handler(Handler.Callback { msg ->
            if (msg.what == 1) {
              // Only a message with what == 1 closes the page with RESULT_OK; any other reply
              // leaves the user on this screen to try again.
              setResult(RESULT_OK, Intent())
              goBackToPreviousPage()
            }
            false
          }))
      }
    }
  }

  /**
   * Sets the slide-right animation used by every exit path before finishing, so leaving looks the
   * same as pressing back.
   */
  private fun goBackToPreviousPage() {
    overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    ActivityCompat.finishAfterTransition(this@ProfileDoctorSetup)
  }

  /**
   * Toggles between VISIBLE and GONE, so the layout reflows and the fields get the image's space
   * while typing.
   */
  private fun showImage(status:Boolean) {
    if (status) { findViewById<ImageView>(R.id.profile_doctor_setup_image).visibility = View.VISIBLE }
    else { findViewById<ImageView>(R.id.profile_doctor_setup_image).visibility = View.GONE }
  }

  /**
   * Runs two queries: first the picked contact's id and display name, then that contact's phone
   * numbers.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == REQUEST_CODE_SELECTED_CONTACT && resultCode == RESULT_OK) {
      val contactData = data?.data
      // With no returned URI the query covers all contacts, and the loop below leaves the name and
      // id of the last row.
      val cursor = contentResolver.query(contactData ?: ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
      var contactId:String? = null
      // Each row overwrites the name field and contactId; a picked contact URI normally gives one
      // row, so one name is set.
      while (cursor!!.count > 0 && cursor.moveToNext()) {
        contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
        findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)))
      }
      cursor.close()
      // The phone query is limited to rows whose contact id equals the id read above.
      val selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId
      val cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), selection, null, null)
      if (cursorPhone == null) return
      val mobileArray = JSONArray()
      // The first number goes straight into the phone field after Utils.trimAndMergeLines; later
      // numbers are only added to mobileArray for the chooser.
      if (cursorPhone.moveToFirst()) {
        try {
          mobileArray.put(JSONObject().put("name",cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))))
          findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setText(Utils.trimAndMergeLines((Utils.getJSONObjectInJA(mobileArray, 0)).optString("name")))
        } catch (e: Exception) { e.localizedMessage }
        while (cursorPhone.moveToNext()) {
          try {
            mobileArray.put(JSONObject().put("name",cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))))
          } catch (e: Exception) {
          }
        }
      }
      cursorPhone.close()
      // A contact with one number needs no choice; for example, with three numbers the field shows
      // the first and a dropdown lists all three, and DoctorPhoneItemClickListener handles the
      // pick.
      if (mobileArray.length() > 1) {
        val myRecyclerAdapter = RecyclerAdapterSheet(this@ProfileDoctorSetup)
        myRecyclerAdapter.setItemWidth(WindowManager.LayoutParams.WRAP_CONTENT)
        myRecyclerAdapter.setJSONArray(mobileArray)
        val inflater = LayoutInflater.from(this@ProfileDoctorSetup)
        // The field's parent is passed only to give the inflated list layout params; attachToRoot
        // is false, so the popup owns the view.
        val rootViewGroup = findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).parent as ViewGroup
        val recyclerViewSearchNumber = inflater.inflate(R.layout.view_recycler_vertical_scrollbar, rootViewGroup, false) as RecyclerView
        recyclerViewSearchNumber.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this@ProfileDoctorSetup, RecyclerView.VERTICAL, false)
        recyclerViewSearchNumber.setLayoutManager(mLayoutManager)
        val drawable = ColorDrawable(ContextCompat.getColor(this@ProfileDoctorSetup, R.color.Gray))
        // A 1dp divider in pixels, truncated: density 2.0 gives 2 px and 2.625 also gives 2 px.
        val dividerHeightPixels = (1 * resources.displayMetrics.density).toInt()
        recyclerViewSearchNumber.addItemDecoration(CustomItemDecoration(drawable, dividerHeightPixels))
        recyclerViewSearchNumber.setItemAnimator(DefaultItemAnimator())
        recyclerViewSearchNumber.setAdapter(myRecyclerAdapter)
        val popupSearchNumberWindow = ExternalWindow.getPopupSheet(this@ProfileDoctorSetup,recyclerViewSearchNumber,findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone),null)
        popupSearchNumberWindow.showAsDropDown(findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone))
        myRecyclerAdapter.setOnItemClickListener(DoctorPhoneItemClickListener(this@ProfileDoctorSetup, popupSearchNumberWindow))
      }
    }
  }

  /**
   * The transition is overridden after super so the exit slide replaces the default back
   * animation.
   */
  override fun onBackPressed() {
    super.onBackPressed()
    overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
  }

  /**
   * Checks name, then country code, then phone; the first empty one shows its own toast and stops,
   * so only one message appears per tap.
   */
  fun onClickedBtnNext(v: View?) {
    if (findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).text.toString().isNotEmpty()) {
      if (findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).text.toString().isNotEmpty()) {
        if (findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).text.toString().isNotEmpty()) {
          // Trimming every char <= ' ' removes spaces, tabs and line breaks around the code.
          val cCode = findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).text.toString().trim { it <= ' ' }
          // Drops everything but digits, e.g. "(555) 123-4567" becomes "5551234567".
          val numberPhone = Regex("[^0-9]").replace(findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).text.toString(), "")
          // The code and the digits are joined with no separator; if the result has no leading
          // "+", libphonenumber reads it with the default region "US" passed below.
          val number = cCode + numberPhone
          val numberPhoneUtil = PhoneNumberUtil.getInstance()
          try {
            // An unparseable string throws NumberParseException and gets the same "invalid" toast
            // as a parsed but invalid number.
            val phoneNumber = numberPhoneUtil.parse(number, "US")
            val isValid = numberPhoneUtil.isValidNumber(phoneNumber)
            if (isValid) {
              val phoneNumberE164 = numberPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
              profile.put("doctor", findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).text)
              // The digits-only number and the trimmed country code are stored separately, which
              // is the split onCreate reads back in edit mode.
              profile.put("doctor_phone", numberPhone)
              profile.put("doctor_phone_country_code", cCode)
              this.continueProfileSetup(v)
            } else Toast.makeText(applicationContext, getString(R.string.profile_doctor_phone_errormsg_invalid), Toast.LENGTH_SHORT).show()
          } catch (e: NumberParseException) {
            Toast.makeText(applicationContext, getString(R.string.profile_doctor_phone_errormsg_invalid), Toast.LENGTH_SHORT).show()
          }
        } else Toast.makeText(applicationContext, getString(R.string.profile_doctor_phone_errormsg_empty), Toast.LENGTH_SHORT).show()
      } else Toast.makeText(applicationContext, getString(R.string.profile_doctor_phone_country_code_errormsg_empty), Toast.LENGTH_SHORT).show()
    } else Toast.makeText(applicationContext, getString(R.string.profile_doctor_name_errormsg_empty), Toast.LENGTH_SHORT).show()
  }

  /**
   * Drops any typing and copies the three doctor fields back from orgProfile, turning a null or
   * "null" value into a null put, then continues as Done would.
   */
  fun onClickedBtnSkip(v: View?) {
    // Doctor
    if (!orgProfile.isNull("doctor") && orgProfile.optString("doctor") != "null") profile.put("doctor", orgProfile.optString("doctor"))
    else profile.put("doctor", null)
    // Doctor phone
    if (!orgProfile.isNull("doctor_phone") && orgProfile.optString("doctor_phone") != "null") profile.put("doctor_phone", orgProfile.optString("doctor_phone"))
    else profile.put("doctor_phone", null)
    // Doctor country code
    if (!orgProfile.isNull("doctor_phone_country_code") && orgProfile.optString("doctor_phone_country_code") != "null") profile.put("doctor_phone_country_code", orgProfile.optString("doctor_phone_country_code"))
    else profile.put("doctor_phone_country_code", null)
    // In edit mode this sends the original values; a null entry is read as "" by
    // continueProfileSetup's null check.
    this.continueProfileSetup(v)
  }

  /**
   * Builds the screen, fills the fields from the extras and wires every listener; the fields must
   * be filled before the focus listeners below run.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_profile_doctor_setup)
    overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)
    Global.requestOrientation(this)
    // Keyboard events
    keyboardHeightProvider = KeyboardHeightProvider(this)
    // Posted so y is read after layout; before that the toolbar's y is still 0.
    findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).post { initialY = findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).y }
    // The provider starts only after the root view is attached and laid out.
    findViewById<ConstraintLayout>(R.id.profile_doctor_setup).post { keyboardHeightProvider!!.start() }
    // Back button
    findViewById<Toolbar>(R.id.profile_doctor_setup_toolbar).setNavigationOnClickListener { onBackPressed() }
    // Changing special text color
    val colorTheme = "#"+Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)
    // Html.fromHtml ignores plain newlines, so they are turned into <br /> to keep the resource's
    // line breaks.
    val specialDescription = getString(R.string.profile_doctor_view_description, colorTheme).replace("\n", "<br />")
    // The flag-taking fromHtml exists only from API 24 (N); older devices use the one-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) findViewById<TextView>(R.id.profile_doctor_setup_description).text = Html.fromHtml(specialDescription, Html.FROM_HTML_MODE_LEGACY) else findViewById<TextView>(R.id.profile_doctor_setup_description).text = Html.fromHtml(specialDescription)
    // Doctor information
    profile = JSONObject(intent.getStringExtra("profile"))
    orgProfile = JSONObject(intent.getStringExtra("profile"))
    // The !! makes a missing edit_type extra fail here, at launch.
    editType = this.intent.getStringExtra("edit_type")!!
    if (editType == "add") {
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).setText("")
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setText("")
      // Add mode starts with empty name and phone and a default country code from
      // Global.getCountryCode.
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).setText(Global.getCountryCode(this@ProfileDoctorSetup, "1"))
    } else if (editType == "edit") {
      val doctor = if (profile.optString("doctor") != "null" && !profile.isNull("doctor")) profile.optString("doctor") else ""
      val doctorPhone = if (profile.optString("doctor_phone") != "null" && !profile.isNull("doctor_phone")) profile.optString("doctor_phone") else ""
      val doctorPhoneCC = if (profile.optString("doctor_phone_country_code") != "null" && !profile.isNull("doctor_phone_country_code")) profile.optString("doctor_phone_country_code") else ""
      // Edit mode falls back to the same default code when none was stored, so the code field is
      // never blank at start.
      val finalDoctorPhoneCC = if (doctorPhoneCC.isEmpty()) Global.getCountryCode(this@ProfileDoctorSetup, "1") else doctorPhoneCC
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).setText(doctor)
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setText(doctorPhone)
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).setText(finalDoctorPhoneCC)
    }
    // Keyboard shows
    imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Puts the cursor at the end of the text whenever the field gains focus.
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).onFocusChangeListener = View.OnFocusChangeListener { _, haveFocus ->
      if (haveFocus) {
        findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).setSelection(findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).text!!.length)
      }
    }
    // Tapping shows the keyboard and the toolbar and hides the image; the onKeyIme listener below
    // undoes this.
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).setOnClickListener { view ->
      imm!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
      findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.VISIBLE
      showImage(false)
    }
    // Undoes the click handler: hides the toolbar and brings the image back.
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).setKeyImeChangeListener(object : KeyPreImeEditText.KeyImeChange {
      override fun onKeyIme(keyCode: Int, event: KeyEvent?) {
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.INVISIBLE
        showImage(true)
      }
    })
    // Unlike the name field, gaining focus here also shows the keyboard and the toolbar.
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).onFocusChangeListener = View.OnFocusChangeListener { view, haveFocus ->
      if (haveFocus) {
        findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).setSelection(findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).text!!.length)
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.VISIBLE
        imm!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        showImage(false)
      }
    }
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).setOnClickListener(object : View.OnClickListener {
      override fun onClick(b: View) {
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.VISIBLE
        // The keyboard request runs 100 ms later on the main looper, after the click has been
        // handled.
        Handler(Looper.getMainLooper()).postDelayed({
          imm!!.showSoftInput(b, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
        showImage(false)
      }
    })
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_country_code).setKeyImeChangeListener(object : KeyPreImeEditText.KeyImeChange {
      override fun onKeyIme(keyCode: Int, event: KeyEvent?) {
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.INVISIBLE
        showImage(true)
      }
    })
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).onFocusChangeListener = View.OnFocusChangeListener { view, haveFocus ->
      if (haveFocus) {
        findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setSelection(findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).text!!.length)
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.VISIBLE
        imm!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        showImage(false)
      }
    }
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setOnClickListener(object : View.OnClickListener {
      override fun onClick(b: View) {
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
          imm!!.showSoftInput(b, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
        showImage(false)
      }
    })
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setKeyImeChangeListener(object : KeyPreImeEditText.KeyImeChange {
      override fun onKeyIme(keyCode: Int, event: KeyEvent?) {
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.INVISIBLE
        showImage(true)
      }
    })
    // The keyboard's Done action clicks the toolbar's Done button, so it runs the same checks as
    // onClickedBtnNext; returning false keeps the default IME handling.
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_phone).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).findViewById<Button>(R.id.btn_done).performClick()
      false
    })
    // Skip and Done button in keyboard
    findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).findViewById<Button>(R.id.btn_skip).setOnClickListener { v: View? -> onClickedBtnSkip(v) }
    // The toolbar buttons are the only controls on this screen that call Skip and Next.
    findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).findViewById<Button>(R.id.btn_done).setOnClickListener { v: View? -> onClickedBtnNext(v) }
    // Add a contact button
    findViewById<Button>(R.id.profile_doctor_setup_btn_add_contact).setOnClickListener(object : View.OnClickListener {
      // Hides the image and toolbar, then opens the contact picker, asking for READ_CONTACTS first
      // when needed.
      override fun onClick(view: View) {
        // Open contacts
        imm!!.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        findViewById<ImageView>(R.id.profile_doctor_setup_image).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.INVISIBLE
        val startContacts = Runnable {
          val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          startActivityForResult(intent, REQUEST_CODE_SELECTED_CONTACT)
        }
        // A null result from Utils.checkNeedRequestPermissions is taken as permission already held
        // and opens the picker at once; otherwise the request goes out with 401 and
        // onRequestPermissionsResult opens it.
        if (Utils.checkNeedRequestPermissions(applicationContext, Manifest.permission.READ_CONTACTS) == null) startContacts.run() else ActivityCompat.requestPermissions(this@ProfileDoctorSetup, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CODE_READ_CONTACTS_PERMISSIONS)
      }
    })
  }

  /**
   * Closes the provider started in onCreate; the null check covers a destroy before onCreate set
   * it.
   */
  override fun onDestroy() {
    super.onDestroy()
    if (keyboardHeightProvider != null) keyboardHeightProvider!!.close()
  }

  /**
   * A height of 0 puts the toolbar back; any other height lifts it by that much, e.g. initialY
   * 1800 and height 700 give y 1100.
   */
  override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
    if (height == 0)
    {
      // Keyboard was closed
      findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).y = initialY
      findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).requestLayout()
    }
    else
    {
      // Keyboard was opened
      findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).y = initialY - height
      findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).requestLayout()
    }
  }

  /**
   * Detaching here and reattaching in onResume means height changes while paused move nothing.
   */
  override fun onPause() {
    super.onPause()
    if (keyboardHeightProvider != null) keyboardHeightProvider!!.setKeyboardHeightObserver(null)
  }

  /**
   * Stops at the first denied result and opens the picker only when the last entry is GRANTED;
   * e.g. [GRANTED] opens it, while [DENIED] or an empty array from a cancelled dialog does
   * nothing; the request code is not checked.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    for (num in grantResults.indices) {
      if (grantResults[num] != PackageManager.PERMISSION_DENIED) {
        if (num == grantResults.size-1 && grantResults[num] == PackageManager.PERMISSION_GRANTED) {
          // All permissions are granted
          startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CODE_SELECTED_CONTACT)
        }
      } else break
    }
  }

  /**
   * On each resume the toolbar starts hidden and the name field gets focus; 500 ms later its click
   * listener is triggered, which shows the keyboard and toolbar and hides the image.
   */
  override fun onResume() {
    super.onResume()
    if (keyboardHeightProvider != null) keyboardHeightProvider!!.setKeyboardHeightObserver(this)
    // Hide keyboard toolbar buttons initially
    findViewById<ConstraintLayout>(R.id.profile_doctor_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.INVISIBLE
    // Show the keyboard
    findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).post { findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).requestFocus() }
    Handler(Looper.getMainLooper()).postDelayed({
      findViewById<KeyPreImeEditText>(R.id.profile_doctor_setup_edt_name).performClick()
    }, 500)
  }
}
