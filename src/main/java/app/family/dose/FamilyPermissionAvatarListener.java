/*
 * Handles an asynchronous avatar load for the permission screen. If the view still expects that
 * image, it passes a centered square region of the bitmap to the rounding routine, then adds the
 * circular shadow background.
 */
package app.family.dose;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.flyingwing.android.graphics.ImageProcessor;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.family.FamilyPermission;

public class FamilyPermissionAvatarListener implements ImageProcessor.OnLoadImageListener {

    public final ImageView imageView;

    public FamilyPermissionAvatarListener(FamilyPermission permission, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoadImageComplete(int result, String tag, Bitmap bitmap) {
        // A tag mismatch means the view has been reassigned to another image, so this result is
        // ignored.
        if (!this.imageView.getTag(R.id.tag).equals(tag)) {

            return;
        }
        if (result != -1 && bitmap != null) {

            // Trim the longer side to a centered square before rounding
            int sideDifference = Math.abs(bitmap.getWidth() - bitmap.getHeight());
            // For a 300×200 bitmap, the difference is 100 and the inset is 50. The bounds passed
            // are then left 50, top 0, right 250, bottom 200, which is a 200×200 square. With an
            // odd difference the shift rounds down, so 301×200 gives a width of 201.
            int cropInset = sideDifference >> 1;
            this.imageView.setImageBitmap(ImageProcessor.drawBitmapRoundRect(bitmap, bitmap.getWidth() > bitmap.getHeight() ? cropInset : 0, bitmap.getHeight() > bitmap.getWidth() ? cropInset : 0, bitmap.getWidth() - (bitmap.getWidth() > bitmap.getHeight() ? cropInset : 0), bitmap.getHeight() - (bitmap.getHeight() > bitmap.getWidth() ? cropInset : 0), bitmap.getConfig(), Global.getRoundRadius(bitmap.getWidth(), bitmap.getHeight())));

            this.imageView.setBackground(ContextCompat.getDrawable(this.imageView.getContext(), R.drawable.circle_shadow_for_avatar));
        }
    }
}
