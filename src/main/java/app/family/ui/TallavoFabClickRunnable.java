/*
 * Clicks the refresh listener's floating action button when run; onLoadStepDone posts it with a
 * 500 ms delay when the refreshed list is empty.
 */
package app.family.ui;

public class TallavoFabClickRunnable implements Runnable {

    public final TallavoRefreshListener refresher;

    public TallavoFabClickRunnable(TallavoRefreshListener refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        this.refresher.fab.performClick();
    }

}
