/*
 * Converts HTML to styled text and swaps every URLSpan for a ClickableSpan over the same range and
 * flags, so a tap sends the link's URL through AppUriResolver instead of the default link
 * handling. The LinkMovementMethod is what makes those spans react to taps.
 */
package com.belveria.utils;

import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * View helpers.
 */
public class UIUtils {

    /**
     * Shows HTML in a text view, with its links clickable: each link is opened through
     * AppUriResolver, so app links open the matching screen and web links the browser.
     */
    public static void setTextViewHTML(TextView textView, String html) {
        // A null html is shown as empty text instead of being passed to Html.fromHtml.
        Spanned sequence = Html.fromHtml(html == null ? "" : html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Start, end and flags are read before the old span is removed, because they can no longer be
     * read once it is gone.
     */
    private static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                new AppUriResolver(Uri.parse(span.getURL())).exec(view.getContext());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
