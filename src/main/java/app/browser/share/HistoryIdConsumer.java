/*
 * Passes a chosen id, cast to Integer, together with the stored popup to
 * BrowserController.onIdSelected as a Kotlin one-argument callback, always returning null.
 */
package app.browser.share;

import kotlin.jvm.functions.Function1;

import app.browser.core.ChoicePopup;

public final class HistoryIdConsumer  implements  Function1<Object, Object> {
    public final ChoicePopup target;
    public HistoryIdConsumer(ChoicePopup target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object id) {
        BrowserController.onIdSelected(this.target, (Integer) id);
        return null;
    }
}
