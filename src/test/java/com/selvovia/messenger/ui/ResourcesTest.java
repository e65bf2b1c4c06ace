/*
 * Checks the app's resources under Robolectric in two ways. One inflates every layout id found by
 * reflection on R.layout into a throwaway parent with the app theme, collecting the innermost
 * cause of each failure so that one run lists every broken layout. The other reads each .java file
 * under src/main/java as text and requires every ten-digit literal starting with 21 to resolve to
 * a resource. Where such a literal sits in the arguments of a known call, it also compares the
 * literal's resource type with the type that call takes.
 */
package com.selvovia.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.selvovia.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every screen's layout inflates, and each resource the code names by number is there. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Group 1 is the word before an opening parenthesis, and group 2 is a 21-prefixed ten-digit
     * literal at most 40 characters later, with no ';', '(' or ')' between them, so the literal
     * lies in that call's own argument list. In getString(format(N)) only format is matched,
     * because the inner '(' stops the getString match.
     */
    private static final Pattern LITERAL = Pattern.compile("(\\w+)\\([^;()]{0,40}?\\b(21[0-9]{8})\\b");

    @Test
    public void everyLayoutInflates() throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000; // GPUImageView checks for OpenGL ES 2
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get(); // the emoji popup needs one
        // The bare Activity carries none of the app's theme, so the wrapper supplies AppTheme for
        // layouts that resolve theme attributes.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // A fresh FrameLayout with attachToRoot true gives each root real layout params.
                // It also lets layouts whose root is <merge> inflate at all, since LayoutInflater
                // rejects a merge root that has no parent to attach to.
                inflater.inflate(field.getInt(null), new FrameLayout(inflater.getContext()), true);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(field.getName() + ": " + cause);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void numericIdsNameResourcesOfTheTypeTheirCallsTake() throws Exception {
        // Maps call names to the resource type their argument must have; literals in any other
        // call are only checked for existence.
        Map<String, String> typeOfCall = new HashMap<>();
        for (String call : new String[]{"getString", "setText", "setTitle", "broadcastToast", "showToast",
                "setMessage", "setSummary", "showProgressDialog", "setNegativeButton", "setPositiveButton"}) {
            typeOfCall.put(call, "string");
        }
        for (String call : new String[]{"getDrawable", "setImageResource", "setIcon", "setBackgroundResource"}) {
            typeOfCall.put(call, "drawable");
        }
        typeOfCall.put("setContentView", "layout");
        typeOfCall.put("findViewById", "id");
        typeOfCall.put("findItem", "id");
        typeOfCall.put("addRule", "id");
        typeOfCall.put("getDimensionPixelSize", "dimen");
        typeOfCall.put("overridePendingTransition", "anim");
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> files = new ArrayList<>();
        // The relative path is resolved against the working directory, so the test must run from
        // the module that holds src/main/java.
        collect(new File("src/main/java"), files);
        int checked = 0;
        for (String source : files) {
            Matcher any = Pattern.compile("\\b21[0-9]{8}\\b").matcher(source);
            while (any.find()) {
                // getResourceName throws Resources.NotFoundException for an id that names no
                // resource, which fails the test on any stray 21-prefixed literal.
                resources.getResourceName(Integer.parseInt(any.group()));
                checked++;
            }
            Matcher literal = LITERAL.matcher(source);
            while (literal.find()) {
                String expected = typeOfCall.get(literal.group(1));
                if (expected != null) {
                    assertEquals(literal.group(), expected,
                            resources.getResourceTypeName(Integer.parseInt(literal.group(2))));
                }
            }
        }
        // Requires more than 100 literals, counting repeats, so a source tree that yields few or
        // none cannot pass by checking nothing.
        assertTrue(checked > 100);
    }

    private static void collect(File dir, List<String> sources) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(file, sources);
            } else if (file.getName().endsWith(".java")) {
                sources.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }
}
