// Stand-in for the ActionSheet library (pyxis.uzuki.live.actionsheet), which no registry serves.
// Only the members this project calls exist.
package pyxis.uzuki.live.actionsheet.model;

/** One button of an action sheet: its text and text colour. */
public class ActionButton {
    public final String title;
    public final int color;

    public ActionButton(String title, int color) {
        this.title = title;
        this.color = color;
    }
}
