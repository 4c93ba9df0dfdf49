/*
 * Turns announcement text into clickable text: format replaces Markdown-style [label](url) links
 * with their label carrying a URLSpan. apply then adds web, email and phone links found by
 * Linkify, and installs LinkMovementMethod so taps on those spans open them.
 */
package com.ralbeto.announcements;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkifiedText {

    /**
     * Group 1 is a label with no ']' and group 2 a URL with no ')', so a URL containing ')' is cut
     * short; "see [docs](x)" becomes "see docs" with "docs" linked to x.
     */
    private static final Pattern MD_LINK = Pattern.compile(
            "\\[([^\\]]+)\\]\\(([^)]+)\\)");

    private LinkifiedText() {
    }

    public static void apply(TextView tv, String body) {
        if (tv == null) return;
        // The cast holds because format always builds and returns a SpannableStringBuilder.
        SpannableStringBuilder cs = (SpannableStringBuilder) format(body != null ? body : "");
        // Linkify drops every URLSpan already present, so it runs on a copy and only its links
        // are added to the Markdown ones.
        SpannableString auto = new SpannableString(cs);
        Linkify.addLinks(auto, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        for (URLSpan span : auto.getSpans(0, auto.length(), URLSpan.class)) {
            // The copy has the same text as cs, so each span's start and end offsets from the copy
            // fit cs unchanged.
            cs.setSpan(span, auto.getSpanStart(span), auto.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(cs);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static CharSequence format(String body) {
        if (body == null) body = "";
        Matcher m = MD_LINK.matcher(body);
        SpannableStringBuilder b = new SpannableStringBuilder();
        int last = 0;
        // Text between matches is copied as is, and each match is replaced by its label alone, so
        // the URL text never appears in the output.
        while (m.find()) {
            b.append(body, last, m.start());
            String label = m.group(1);
            String url = m.group(2);
            int start = b.length();
            b.append(label);
            int end = b.length();
            b.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = m.end();
        }
        // Appends the tail after the last match; with no matches, the whole body is copied with no
        // spans.
        b.append(body, last, body.length());
        return b;
    }
}
