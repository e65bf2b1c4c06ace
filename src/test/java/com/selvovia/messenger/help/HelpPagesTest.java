package com.selvovia.messenger.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.fragments.HelpFragment;
import com.selvovia.messenger.ui.fragments.MainHelpFragment;
import com.selvovia.messenger.ui.fragments.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

/** Help, terms and privacy pages from the bundled assets. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @After
    public void tearDown() {
        // Needed mainly after the first test, which registers and logs in.
        AppTestSupport.closeSession();
    }

    private static Fragment shown(BaseActivity activity) {
        // Idling first lets pending fragment transactions commit before the lookup.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** The asset page the fragment's web view loaded; it must exist and be a page. */
    private static String loadedPage(Fragment fragment) throws Exception {
        // The web view's shadow records the last URL it was asked to load.
        String url = shadowOf((WebView) fragment.getView().findViewById(R.id.helperWebView)).getLastLoadedUrl();
        assertPageExists(url);
        return url;
    }

    private static void assertPageExists(String url) throws Exception {
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        try (InputStream in = AnsaApplication.getInstance().getAssets().open(url.substring(prefix.length()))) {
            // The \A delimiter makes the scanner return the whole stream as one token.
            assertTrue(url, new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<html"));
        }
    }

    @Test
    public void helpFromTheConversationListOpensPrivacyAndTerms() throws Exception {
        String me = AppTestSupport.uniqueName("hl");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.getToolbar().getMenu().performIdentifierAction(R.id.menu_help, 0);
        // Robolectric only records started activities, so the test takes the intent and builds
        // ManagerActivity from it itself.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ManagerActivity.class.getName(), help.getComponent().getClassName());

        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, help).setup().get();
        assertTrue(shown(manager) instanceof MainHelpFragment);
        manager.findViewById(R.id.item_privacy).performClick();
        Fragment page = shown(manager);
        assertTrue(page instanceof HelpFragment);
        assertEquals("file:///android_asset/privacy.html", loadedPage(page));

        // Back returns from the page to the help list.
        manager.onBackPressed();
        assertTrue(shown(manager) instanceof MainHelpFragment);
        manager.findViewById(R.id.item_terms).performClick();
        assertEquals("file:///android_asset/terms.html", loadedPage(shown(manager)));
    }

    @Test
    public void anAnsaLinkOpensThePageItNamesElseTheStartedMode() throws Exception {
        // The extra marks the intent as coming from a browser.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ansa://android_asset/privacy.html"))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, link).setup().get();
        assertEquals("file:///android_asset/privacy.html", loadedPage(shown(manager)));

        // This link names no .html page, and the test expects it to open privacy when mode_key is
        // 7.
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("ansa://android_asset/help"))
                .putExtra("mode_key", 7);
        manager = Robolectric.buildActivity(ManagerActivity.class, link).setup().get();
        assertEquals("file:///android_asset/privacy.html", loadedPage(shown(manager)));

        // With the same mode, a link that names a page opens that page.
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("ansa://android_asset/terms.html")).putExtra("mode_key", 7);
        manager = Robolectric.buildActivity(ManagerActivity.class, link).setup().get();
        assertEquals("file:///android_asset/terms.html", loadedPage(shown(manager)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap point maps into the link
    public void registrationLinksOpenTheBundledPagesInAWebView() throws Exception {
        // Without a stored password, the login activity shows its screens instead of logging in on
        // its own.
        AnsaApplication.getSecurePreferences().edit().remove("password").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shown(login).getView().findViewById(R.id.btn_create_account).performClick();
        TextView service = (TextView) shown(login).getView().findViewById(R.id.tv_service_text);

        for (String page : new String[]{"privacy.html", "terms.html"}) {
            tapLink(service, "file:///android_asset/" + page);
            Fragment web = shown(login);
            assertTrue(String.valueOf(web), web instanceof WebViewFragment);
            String url = shadowOf((WebView) web.getView()).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + page, url);
            assertPageExists(url);
            // Goes back to the registration screen and idles so the next tap finds the text view
            // again.
            login.onBackPressed();
            shown(login);
        }
    }

    /** A finger tap on the link with this url in the text view (at a point the layout maps into the link). */
    private static void tapLink(TextView view, String url) {
        Spanned text = (Spanned) view.getText();
        URLSpan link = null;
        // If several spans carry the URL, the last one is used; none fails the assertion.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().equals(url)) {
                link = span;
            }
        }
        assertTrue(url, link != null);
        int start = text.getSpanStart(link);
        int end = text.getSpanEnd(link);
        Layout layout = view.getLayout();
        // The link's middle offset picks the line to tap, which matters if the link wraps.
        int line = layout.getLineForOffset((start + end) / 2);
        int x = 0;
        // Scans one pixel at a time for the first x whose offset falls strictly inside the link.
        // For a link over offsets 10 to 20, it stops at an offset from 11 to 19, away from the
        // link's edges.
        while (x < layout.getWidth() && !(layout.getOffsetForHorizontal(line, x) > start
                && layout.getOffsetForHorizontal(line, x) < end)) {
            x++;
        }
        // Layout coordinates leave out padding, so it is added back to get view coordinates.
        float tapX = view.getTotalPaddingLeft() + x;
        // Taps at the vertical middle of the chosen line.
        float tapY = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tapX, tapY, 0));
        // A down and an up at the same point, 10 ms apart, make one tap.
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, tapX, tapY, 0));
    }
}
