/*
 * Runnable, posted to a view's queue, that replays a tap on the device row at a fixed position
 * through the fragment's item listener as view itemView.
 */
package app.family.ui;

import com.velvivio.tallavo.view.fragment.FragmentSchedule;

public class ItemClickRunnable implements Runnable {
    public final FragmentSchedule fragment;
    public final int position;

    public ItemClickRunnable(FragmentSchedule fragment, int position){
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        fragment.onItemClickListener.onItemClick(fragment.sheetAdapter, null, "itemView", position);
    }
}
