/*
 * Shows a queue of tutorial overlays whose text can hold clickable, colored link phrases. Each
 * Slide is built first, and its links are fixed when it is built. The constructor points each
 * slide back to the helper, builds one showcase per slide in array order and shows the queue at
 * once. A link marked cancelOnClick runs its action and then cancels the whole queue through that
 * back-pointer.
 */
package io.valralor.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import io.valralor.android.R;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class TutorialHelper {

    public static class Slide {

        private final Spanned text;
        /**
         * Set by the TutorialHelper constructor before any slide is shown; cancelOnClick links
         * need it.
         */
        private TutorialHelper instance;

        public void setParentInstance(TutorialHelper instance) {
            this.instance = instance;
        }

        /**
         * One clickable phrase: the text to find, its color, its action and whether clicking it
         * ends the tutorial.
         */
        public static class Link {
            String linkText;
            Runnable clickAction;
            int linkColor;
            boolean cancelOnClick;

            public Link(String linkText, int linkColor, boolean cancelOnClick, Runnable clickAction) {
                this.linkText = linkText;
                this.clickAction = clickAction;
                this.linkColor = linkColor;
                this.cancelOnClick = cancelOnClick;
            }
        }

        /**
         * Only the first occurrence of each linkText is marked, and a phrase not found is skipped.
         * Example: text "Tap here to start" with link "here" gives index 4, so spans cover 4 to 8.
         */
        @SuppressLint("ResourceType")
        public Slide(String text, Link[] links) {
            SpannableString ss = new SpannableString(text);

            if (links != null && links.length > 0) {
                for (Link link : links) {
                    int aIndex = text.indexOf(link.linkText);
                    if (aIndex < 0)
                        continue;
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // With no action, a click does nothing, even when cancelOnClick is
                            // set.
                            if (link.clickAction != null) {
                                link.clickAction.run();
                                if (link.cancelOnClick)
                                    instance.cancel();
                            }
                        }

                    }, aIndex, aIndex + link.linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(link.linkColor), aIndex, aIndex + link.linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            this.text = ss;
        }
    }

    /**
     * Cancelling the queue closes the current overlay and drops the slides still queued.
     */
    private void cancel() {
        if (fancyShowCaseQueue != null) {
            fancyShowCaseQueue.cancel(true);
        }
    }

    /**
     * The queue field is initialised before this body runs, although it is declared below, so it
     * is ready to use here.
     */
    public TutorialHelper(Activity activity, Slide[] slides) {
        for (int i = 0; i < slides.length; i++) {
            slides[i].setParentInstance(this);
            final int finalI = i;
            fancyShowCaseQueue.add(new FancyShowCaseView.Builder(activity)
                    .showOnce("com.intellex.pcpresstut" + finalI)
                    .customView(R.layout.tutorial_view, view -> {
                        TextView tv = ((TextView) view);
                        // LinkMovementMethod is what lets the ClickableSpans receive taps.
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(slides[finalI].text);
                        // A tap on the overlay hides the current slide, which lets the queue move
                        // to the next one.
                        view.setOnClickListener(view1 -> FancyShowCaseView.hideCurrent(activity));
                    })
                    .build());
        }

        fancyShowCaseQueue.show();
    }

    private final FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue();
}
