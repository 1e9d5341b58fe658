// Part of the small replacement for the FancyShowCaseView library, which is not served here:
// told when a showcase is dismissed, or skipped because its showOnce id was shown before.
package me.toptas.fancyshowcase.listener;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
