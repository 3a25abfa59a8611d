/*
 * Receives the result of an asynchronous avatar load for the invite screen. It shows the bitmap
 * rounded with a circular shadow background, but only if the image view is still waiting for that
 * same load.
 */
package app.family.dose;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.flyingwing.android.graphics.ImageProcessor;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.family.FamilyInvite;

public class FamilyInviteAvatarListener implements ImageProcessor.OnLoadImageListener {

    public final ImageView imageView;

    public FamilyInviteAvatarListener(FamilyInvite invite, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoadImageComplete(int result, String tag, Bitmap bitmap) {
        // The view must carry a tag under R.id.tag. A mismatch means the view now expects a
        // different image, so a late result is dropped instead of overwriting the newer one.
        if (!this.imageView.getTag(R.id.tag).equals(tag)) {

            return;
        }
        // A result of -1 or a null bitmap leaves the view's current image and background
        // untouched. The rounding radius comes from Global.getRoundRadius with the bitmap's size.
        if (result != -1 && bitmap != null) {

            this.imageView.setImageBitmap(ImageProcessor.drawBitmapRoundRect(bitmap, Global.getRoundRadius(bitmap.getWidth(), bitmap.getHeight())));

            this.imageView.setBackground(ContextCompat.getDrawable(this.imageView.getContext(), R.drawable.circle_shadow_for_avatar));
        }
    }
}
