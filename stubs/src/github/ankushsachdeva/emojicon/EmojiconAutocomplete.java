// Stand-in for github.ankushsachdeva.emojicon.EmojiconAutocomplete (the emojicon library, served by
// no registry). Written from the app's subclass TypefacedEmojiconsAutocomplete: an
// AutoCompleteTextView; the emoji it holds are drawn by the platform's emoji font.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EmojiconAutocomplete extends AutoCompleteTextView {

    public EmojiconAutocomplete(Context context) {
        super(context);
    }

    public EmojiconAutocomplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconAutocomplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
