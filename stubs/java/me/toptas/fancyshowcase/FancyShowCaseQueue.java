// Part of the small replacement for the FancyShowCaseView library, which is not served here:
// shows its showcases one after another, each once the previous one is dismissed or skipped.
package me.toptas.fancyshowcase;

import java.util.ArrayDeque;
import java.util.Queue;

public class FancyShowCaseQueue {

    private final Queue<FancyShowCaseView> queue = new ArrayDeque<>();
    private FancyShowCaseView current;

    public FancyShowCaseQueue add(FancyShowCaseView showCase) {
        queue.add(showCase);
        return this;
    }

    /** Starts showing the queued showcases, unless one of them is already shown. */
    public void show() {
        if (current == null) {
            showNext();
        }
    }

    /** Drops the showcases not yet shown and, when hideCurrent, removes the shown one (no listener is told). */
    public void cancel(boolean hideCurrent) {
        queue.clear();
        FancyShowCaseView shown = current;
        current = null;
        if (shown != null) {
            shown.onFinished = null;
            if (hideCurrent) {
                shown.removeOverlay();
            }
        }
    }

    private void showNext() {
        current = queue.poll();
        if (current != null) {
            current.onFinished = this::showNext;
            current.show();
        }
    }
}
