/*
 * Developer settings screen that chooses the XMPP server, port and JID key the app connects to,
 * saves them in the default SharedPreferences under dev_ keys and then moves on to
 * LoginSelectionFragment. onCreate restores the saved values and the StrictMode choice, and skips
 * straight ahead when "don't ask" is stored or a user is already logged in. onCreateView builds a
 * three-entry environment spinner, two checkboxes and a button that copies the app's databases
 * folder to external storage; onViewCreated restores the spinner and address field. The Next
 * action closes the XMPP connection in the background, parses the address field when it is
 * enabled, then calls nextStep, which applies the values to Constants.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.TutorialActivity;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeveloperFragment extends BaseFragment {

    /**
     * Spinner position last chosen, persisted as dev_selected; -1 means nothing saved yet.
     */
    private int selected;
    private EditText address;
    private Spinner spinner;
    private SharedPreferences sp;
    /**
     * server, port and getJidKey are what nextStep copies into Constants; a null or empty server
     * or a port of -1 means no environment is chosen and nextStep refuses to continue.
     */
    private String server;
    private String getJidKey;
    private int port;
    /**
     * Mirrors the hint checkbox and the dev_strict preference; updateStrictMode reads it.
     */
    private boolean isStrictMode;

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        server = sp.getString("dev_server", null);
        getJidKey = sp.getString("dev_jid_key", null);
        port = sp.getInt("dev_port", -1);
        selected = sp.getInt("dev_selected", -1);
        isStrictMode = sp.getBoolean("dev_strict", false);

        // Applied here so the saved StrictMode choice takes effect before the screen is used.
        updateStrictMode();

        boolean dontAsk = sp.getBoolean("dev_dont_ask", false);
        // nextStep can run here before any view exists, because it only reads fields and replaces
        // the fragment.
        if (dontAsk || AnsaApplication.isLoggedIn()) {
            nextStep();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            onNextPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard, then closes any current XMPP connection off the main thread before the
     * new server settings are applied.
     */
    private void onNextPressed() {
        KeyboardHelper.hideKeyboard(getActivity(), address);
        new AsyncTaskEx<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                XmppConnector.closeConnection();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // isAdded guards against the fragment being gone when the background task
                // finishes.
                if (isAdded()) {
                    // The field is parsed only while enabled, that is for the third spinner entry
                    // or when onViewCreated restored a saved server; otherwise the spinner's
                    // values stand.
                    if (address.isEnabled()) {
                        // For "host:5222" server becomes "host" and port 5222; "host" or "host:"
                        // yields one element and keeps the previous port; an empty field or
                        // ":5222" leaves adr[0] empty and shows the invalid-server toast;
                        // "host:abc" shows the invalid-port toast and stops.
                        String[] adr = address.getText().toString().split(":");
                        if (adr.length == 0 || TextUtils.isEmpty(adr[0])) {
                            ThreadSafeHelper.broadcastToast(R.string.err_invalid_server, Toast.LENGTH_SHORT);
                            return;
                        }
                        server = adr[0];
                        if (adr.length > 1) {
                            try {
                                port = Integer.parseInt(adr[1]);
                            } catch (NumberFormatException e) {
                                ThreadSafeHelper.broadcastToast(R.string.err_invalid_port, Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                    }

                    nextStep();
                }
            }
        }.executeEx();
    }

    /**
     * When on, all thread and VM violations are detected and only logged; when off, the thread
     * policy permits everything and the VM policy is LAX. The thread policy is set on the calling
     * thread, the main thread here.
     */
    private void updateStrictMode() {
        if (isStrictMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } else {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll()
                    .build());
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    private void nextStep() {
        // Reached both from onCreate and from Next, so an unset server or port only produces a
        // toast and the screen stays.
        if (TextUtils.isEmpty(server) || port == -1) {
            ThreadSafeHelper.broadcastToast(R.string.error_login_select_env, Toast.LENGTH_SHORT);
        } else {
            // Constants are overwritten and AnsaApplication.init runs only when no user is logged
            // in, so an active session keeps its settings; the preferences are saved in both
            // cases.
            if (!AnsaApplication.isLoggedIn()) {
                Constants.XMPP_SERVER = server;
                Constants.XMPP_PORT = port;
                Constants.GET_JID_KEY = getJidKey;
                AnsaApplication.init();
            }
            sp.edit().putString("dev_server", server)
                    .putInt("dev_port", port)
                    .putString("dev_jid_key", getJidKey)
                    .apply();
            replaceFragment(new LoginSelectionFragment(), null, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_developer, container, false);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        address = (EditText) view.findViewById(R.id.edtAddress);
        CheckBox chkDontAsk = (CheckBox) view.findViewById(R.id.chkDontAsk);
        CheckBox chkHint = (CheckBox) view.findViewById(R.id.chkHint);
        Button btnDbs = (Button) view.findViewById(R.id.btnDbs);
        view.findViewById(R.id.btnManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TutorialActivity.class));
            }
        });
        address.setEnabled(false);
        // onItemSelected depends on this order: 0 and 1 are fixed environments with built-in
        // values, and 2 is the only entry that enables the address field.
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{getString(R.string.env_dev), getString(R.string.env_aly1), getString(R.string.env_local)}));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                address.setEnabled(position == 2);
                if (position == 0) {
                    server = "xmpp-dev.example";
                    getJidKey = "123456789";
                    port = Constants.XMPP_PORT;
                } else if (position == 1) {
                    server = "service.example";
                    port = Constants.XMPP_PORT;
                    getJidKey = "5550100000";
                } else if (position == 2) {
                    // A default local address is written only when switching to entry 2 from
                    // another entry or when the field is empty, so an address restored by
                    // onViewCreated is not overwritten.
                    if (position != selected || address.length() == 0) {
                        address.setText("192.168.1.17");
                    }
                }
                selected = position;

                // For entry 2 the server and port saved here are the values already held, since
                // the address field is parsed only when Next is pressed.
                sp.edit().putInt("dev_selected", position)
                        .putString("dev_server", server)
                        .putInt("dev_port", port)
                        .apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Persisted immediately; onCreate reads it on the next launch to skip this screen.
        chkDontAsk.setChecked(sp.getBoolean("dev_dont_ask", false));
        chkDontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("dev_dont_ask", isChecked).apply();
            }
        });

        // Toggling applies the StrictMode policy at once and persists it for onCreate.
        chkHint.setChecked(isStrictMode);
        chkHint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isStrictMode = isChecked;
                updateStrictMode();
                sp.edit().putBoolean("dev_strict", isChecked).apply();
            }
        });

        btnDbs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File external = Environment.getExternalStorageDirectory();
                if (external == null) {
                    ThreadSafeHelper.broadcastToast(R.string.err_no_external, Toast.LENGTH_SHORT);
                } else {
                    // The databases folder is located as a sibling of the files directory inside
                    // the app's data directory.
                    File dbs = new File(getActivity().getFilesDir().getParentFile(), "databases");
                    if (!dbs.exists()) {
                        ThreadSafeHelper.broadcastToast(R.string.err_json_dbs_not_found, Toast.LENGTH_SHORT);
                    } else {
                        final File[] files = dbs.listFiles();
                        // listFiles returns null when the path is not a readable directory; an
                        // empty array passes this check and nothing is copied.
                        if (files == null) {
                            ThreadSafeHelper.broadcastToast(R.string.err_no_files_in_dbs, Toast.LENGTH_SHORT);
                        } else {
                            final File dir = new File(external, "ansa_db");
                            dir.mkdirs();
                            // Copies each file under its own name into ansa_db on external storage
                            // on a background thread, toasting once per copied file; an
                            // IOException on one file is logged and the loop moves on.
                            ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                                @Override
                                public void runImpl() {
                                    for (File file : files) {
                                        InputStream in = null;
                                        OutputStream out = null;
                                        try {
                                            in = new FileInputStream(file);
                                            out = new FileOutputStream(new File(dir, file.getName()));
                                            Helper.copyStream(in, out);
                                            ThreadSafeHelper.broadcastToast(R.string.res_saved, Toast.LENGTH_SHORT);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (in != null) {
                                                try {
                                                    in.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (out != null) {
                                                try {
                                                    out.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            hideProgressDialog();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getSupportActionBar().show();
        // Restoring the selection makes the spinner report that position to onItemSelected.
        if (selected > -1) {
            spinner.setSelection(selected);
        }

        // A saved server is shown as "server:port" (or without the port when it is -1), and the
        // field is enabled so Next parses it again.
        if (!TextUtils.isEmpty(server)) {
            address.setText(server);
            if (port != -1) {
                address.append(":" + port);
            }

            address.setEnabled(true);
        }
    }
}
