/*
 * Runs when sign-up succeeds: opens the verification screen with the sign-up button as a shared
 * element and tells it which screen sent it and which number to verify; the reply message itself
 * is not read.
 */
package app.drawer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.SignUp;
import com.velvivio.tallavo.view.Verification;

public final class SignUpSuccessHandler implements Handler.Callback {
    public final SignUp activity;
    public final Resources resources;
    public final EditText[] fields;

    public SignUpSuccessHandler(SignUp activity, Resources resources, EditText[] fields) {
        this.activity = activity;
        this.resources = resources;
        this.fields = fields;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        ViewCompat.setTransitionName(activity.signUpButton, "sharedElement");
        Pair pair = Pair.create(activity.signUpButton, "sharedElement");
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair[]{pair}).toBundle();

        Intent intent = new Intent(activity, Verification.class);
        // The key is a string resource and the value this activity's class name;
        // VerificationBackListener and VerificationSubmitListener compare against class names to
        // pick their behaviour.
        intent.putExtra(resources.getString(R.string.sender), SignUp.class.getName());
        intent.putExtra("countryCallingCode", fields[0].getText().toString().trim());
        // Fields are read again at reply time and cleaned the same way as in SignUpSubmitListener,
        // but not put into E164 form.
        intent.putExtra("phoneNumber", fields[1].getText().toString().replaceAll("[^0-9]", ""));
        activity.startActivity(intent, options);
        return false;
    }
}
