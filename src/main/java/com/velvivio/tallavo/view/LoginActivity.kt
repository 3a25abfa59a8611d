/*
 * Shows the login screen: it animates the logo in, fills in the country code and wires four
 * buttons. Sign-up shows the EULA from assets and, once confirmed, opens SignUp with the entered
 * country code and number. Login sends an SMS through ConnectEvent, and its handler then opens
 * Verification with cleaned-up values. Privacy policy and password login go through
 * LoginNavigationListener, which reads mBinding back from this activity, so mBinding must be set
 * before any click.
 */
package com.velvivio.tallavo.view

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.databinding.DataBindingUtil
import com.flyingwing.android.util.Utils
import com.flyingwing.android.widget.SubWindow
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ActivityLoginMainBinding
import com.velvivio.tallavo.model.connect.ConnectEvent
import java.io.IOException
import java.nio.charset.Charset

class LoginActivity: AppCompatActivity()
{
    /**
     * Set in onCreate before any listener is attached; LoginNavigationListener and the click
     * callbacks read the input fields through it.
     */
    lateinit var mBinding: ActivityLoginMainBinding

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val binding = DataBindingUtil.setContentView<ActivityLoginMainBinding>(this, R.layout.activity_login_main)
        binding.also {
            mBinding = it
            // Slides the logo from 100 px above its place down to its layout position over one
            // second, slowing toward the end.
            ObjectAnimator.ofFloat(it.logo, "translationY", -100.0f, 0.0f).apply {
                duration = 1000
                interpolator = DecelerateInterpolator(0.5f)
                start()
            }
            // Passes "+1" to Global.getCountryCode and shows whatever it returns as the country
            // code.
            it.edittextCountrynumber.setText(Global.getCountryCode(applicationContext, "+1"))
            it.edittextNumber.requestFocus()

            it.signUp.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View)
                {
                    var content: String? = null
                    try
                    {
                        // If EULA.txt can't be opened, the IOException is swallowed and content
                        // stays null, which is passed to the dialog as is.
                        content = Utils.inputStreamToString(assets.open("EULA.txt"), Charset.forName("UTF-8"))
                    }
                    catch (e: IOException) {}

                    SubWindow.alertBuilderConfirm(
                        this@LoginActivity, getString(R.string.common_eula), content,
                        object : SubWindow.ClickAction
                        {
                            override fun action(view: View, id: Int, extra: Bundle?)
                            {
                                // Any button other than the positive one does nothing here.
                                if (id != DialogInterface.BUTTON_POSITIVE)
                                    return

                                // The values are read when the user confirms and are passed
                                // unmodified, unlike the login path, which trims and strips them;
                                // signUp is the shared element named buttonSignUp.
                                startActivity(
                                    Intent()
                                        .putExtra("countryCallingCode", mBinding.edittextCountrynumber.editableText.toString())
                                        .putExtra("phoneNumber", mBinding.edittextNumber.editableText.toString())
                                        .setClass(this@LoginActivity, SignUp::class.java),
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(this@LoginActivity, mBinding.signUp, "buttonSignUp").toBundle())
                            }
                        })
                }
            })

            // 0: open the privacy policy page
            it.privacyPolicy.setOnClickListener(LoginNavigationListener(
                0, this@LoginActivity))

            it.login.setOnClickListener(object : View.OnClickListener
            {
                // Builds the number sent by SMS by joining the trimmed country code and the digits
                // of the number, e.g. " +1 " and "(555) 123-4567" give "+15551234567".
                override fun onClick(v: View)
                {
                    // Remove non digit characters from the phone number
                    ConnectEvent.getInstance()
                        .sendSms(
                            this@LoginActivity,
                            StringBuilder()
                                .append(mBinding.edittextCountrynumber.text.toString().trim { c -> c <= ' ' })
                                .append(mBinding.edittextNumber.text.toString().replace("[^0-9]".toRegex(), ""))
                                .toString(),
                                Handler(
                                    object : Handler.Callback
                                    {
                                        // Ignores the message's contents: any message delivered to
                                        // this handler opens Verification, and the fields are read
                                        // again at that moment, so edits made while waiting are
                                        // what get passed.
                                        override fun handleMessage(msg: Message): Boolean
                                        {
                                            startActivity(
                                                Intent(this@LoginActivity, Verification::class.java).apply {
                                                    putExtra(getString(R.string.sender), Login::class.java.name)
                                                    // The trim removes every leading and trailing
                                                    // character at or below space, control characters
                                                    // included.
                                                    putExtra("countryCallingCode", mBinding.edittextCountrynumber.text.toString().trim { c -> c <= ' ' })
                                                    putExtra("phoneNumber", mBinding.edittextNumber.text.toString().replace("[^0-9]".toRegex(), ""))
                                                },
                                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                                    this@LoginActivity, Pair.create<View, String>(mBinding.login, "sharedElement")).toBundle())

                                            // Returning false lets the Handler's own handleMessage
                                            // run as well, per the Handler.Callback contract.
                                            return false
                                        }

                                    }))
                }
            })

            // 1: open the password login screen
            it.passwordLogin.setOnClickListener(LoginNavigationListener(1, this))
        }
    }
}
