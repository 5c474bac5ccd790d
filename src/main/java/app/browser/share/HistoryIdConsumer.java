package app.browser.share;

import h.f.a.a_2;

import app.browser.core.ChoicePopup;

public final class HistoryIdConsumer  implements  a_2 {
    public final ChoicePopup target;
    public HistoryIdConsumer(ChoicePopup target) {
        this.target = target;
    }

    @Override
    public final Object a(Object obj) {
        BrowserController.onIdSelected(this.target, (Integer) obj);
        return null;
    }
}
