// Stand-in for github.ankushsachdeva.emojicon.emoji.Emojicon (the emojicon library, served by no
// registry). Written from the app's callers: one emoji as the text it is written with.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String mEmoji;

    private Emojicon(String emoji) {
        mEmoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return mEmoji;
    }
}
