/*
 * A plain ScrollView that can only be built from code, as it has no constructor taking XML
 * attributes.
 */
package lib.ui.view.scroll;

import android.content.Context;
import android.widget.ScrollView;

/** The app's vertical scroll container for a page's content. */
public class AppScrollView extends ScrollView {

    public AppScrollView(Context context) {
        super(context);
    }
}
