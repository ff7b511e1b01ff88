// Stand-in for Knife's rich-text editor: an EditText whose HTML goes in and out through Android's Html.
package io.github.mthli.knife;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.EditText;

public class KnifeText extends EditText {

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fromHtml(String source) {
        setText(new SpannableStringBuilder(Html.fromHtml(source)));
    }

    public String toHtml() {
        return Html.toHtml(getText());
    }
}
