/*
 * Lets the user choose between adding a smart or a traditional tallavo, and passes the traditional
 * flow's result back to its own caller. One ClickListener class serves the toolbar and both choice
 * panels. Its integer action decides whether to finish, to start TallavoBattery with the launching
 * intent's extras, or to start TallavoAddTraditionalTallavoView for a result under request code
 * 11. When that result arrives, onActivityResult wraps it and finishes this screen, so this
 * screen's caller receives the outcome.
 */
package com.velvivio.tallavo.view.pillboxes

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R

class TallavoAddRootView: AppCompatActivity() {


    /**
     * Only request code 11, which ClickListener action 2 sets, is handled. The reply is always
     * RESULT_OK and carries request_code 11 plus the child's "device" string, which is null when
     * data or that extra is absent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 11) {
            val intent = Intent()
            intent.putExtra("request_code", 11)
            intent.putExtra("device", data?.getStringExtra("device"))
            setResult(RESULT_OK,intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tallavo_add_root_view)
        Global.requestOrientation(this)

        // Setup the toolbar
        val toolbar = findViewById<Toolbar>(R.id.tallavo_add_root_view_toolbar)
        toolbar.setNavigationIcon(R.drawable.common_icon_back)
        // Action codes: 0 goes back, 1 opens the smart tallavo flow, 2 opens the traditional one.
        // Any other code throws when clicked.
        toolbar.setNavigationOnClickListener(TallavoAddRootView.ClickListener(0, this))

        // white status bar with dark icons on top
        val sdkVersion = Build.VERSION.SDK_INT
        // The translucent flag is cleared and system bar backgrounds are enabled so that the
        // window paints the status bar with statusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.White)
        // The light status bar flag exists only from API 23, so older devices keep light icons on
        // the white bar.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        // OnClick handler to the components
        findViewById<ConstraintLayout>(R.id.constraintsLayout_add_smart_tallavo).setOnClickListener(TallavoAddRootView.ClickListener(1, this))
        findViewById<ConstraintLayout>(R.id.constraintsLayout_add_traditional_tallavo).setOnClickListener(TallavoAddRootView.ClickListener(2, this))
    }

    /**
     * target is typed Any and cast to TallavoAddRootView inside each branch, so passing any other
     * object throws ClassCastException on click.
     */
    class ClickListener (private val action: Int, private val target: Any): View.OnClickListener {
        override fun onClick(v: View?) {
            when(action) {
                0-> ActivityCompat.finishAfterTransition(target as TallavoAddRootView)          // Go back
                1-> {
                        val intent = Intent(target as TallavoAddRootView,TallavoBattery::class.java)
                        val original = target.intent
                        // The launching intent must carry extras. They are passed on to
                        // TallavoBattery, and !! throws if there are none.
                        intent.putExtras(original.extras!!)
                        target.startActivity(intent)
                }
                2-> {
                    val intent = Intent(target as TallavoAddRootView,TallavoAddTraditionalTallavoView::class.java)
                    target.startActivityForResult(intent, 11)
                }
                else-> throw NullPointerException()
            }
        }
    }
}
