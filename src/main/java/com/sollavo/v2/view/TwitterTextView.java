/*
 * Adds Linkify link spans to every text set on the view and handles touches on those spans itself.
 * setText keeps the unformatted text, so setSuppressFormatting can apply it again in the other
 * mode. onTouchEvent uses linkAt to map a touch to a span and leaves all other touches to the
 * normal TextView handling.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Pattern;

/**
 * A text view for tweets: unless formatting is suppressed, it links the text's web addresses,
 * its @mentions and its #tags (to their Twitter pages). A tap on a link opens it; a tap elsewhere
 * goes to the views around it.
 */
public class TwitterTextView extends AppCompatTextView {

    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@(\\w{1,15})");
    /**
     * A # that follows a word character, #, & or / is skipped, which leaves "a#b" and "/#top"
     * unlinked.
     */
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w#&/])#(\\w+)");
    private static final String PROFILE_URL = "https://twitter.com/";
    private static final String HASHTAG_URL = "https://twitter.com/hashtag/";
    /**
     * Builds the link from group 1, the name without its @ or #; for example, "#news" becomes
     * HASHTAG_URL followed by news.
     */
    private static final Linkify.TransformFilter FIRST_GROUP = (match, url) -> match.group(1);

    private boolean suppressFormatting;
    private CharSequence rawText;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSuppressFormatting(boolean suppress) {
        if (suppress != suppressFormatting) {
            suppressFormatting = suppress;
            // Runs setText again on the kept raw text, so spans are added or dropped to match the
            // new mode.
            setText(rawText);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The raw text is kept before any formatting, so toggling suppression never formats an
        // already formatted text.
        rawText = text;
        if (suppressFormatting || text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString formatted = new SpannableString(text);
        // Web addresses go first: the mask form of addLinks removes URL spans already on the text,
        // so running it later would erase the mention and hashtag links.
        Linkify.addLinks(formatted, Linkify.WEB_URLS);
        Linkify.addLinks(formatted, MENTION, PROFILE_URL, null, FIRST_GROUP);
        Linkify.addLinks(formatted, HASHTAG, HASHTAG_URL, null, FIRST_GROUP);
        super.setText(formatted, BufferType.SPANNABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The link is looked up on every event but clicked only on ACTION_UP. Returning true for
        // the whole gesture keeps the following events coming to this view.
        ClickableSpan link = suppressFormatting ? null : linkAt(event);
        if (link == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            link.onClick(this);
        }
        return true;
    }

    private ClickableSpan linkAt(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        // Touch coordinates become layout coordinates by removing the padding and adding the
        // scroll offset.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // Without this bounds check, a tap past the end of a short line would map to its last
        // character and could open that character's link.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
