/*
 * Preference switch that binds its stored boolean to a custom SwitchButton when the layout
 * provides one, otherwise to the platform Switch of the default layout. When the custom button
 * finishes its toggle animation, the preference's own click handling runs, which flips and
 * persists the value.
 */
package com.selvovia.messenger.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.selvovia.messenger.R;
import com.kyleduo.switchbutton.AnimationController;
import com.kyleduo.switchbutton.SwitchButton;

public class AnsaSwitchPreference extends SwitchPreference implements AnimationController.OnAnimateListener {

    /**
     * Default from the preference XML, captured in onGetDefaultValue and used when nothing is
     * persisted yet.
     */
    private boolean defaultValue;
    private SwitchButton mSwitch;
    private Switch platformSwitch;

    public AnsaSwitchPreference(Context context) {
        super(context);
    }

    public AnsaSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnsaSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnsaSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mSwitch = ((SwitchButton) view.findViewById(R.id.switch_button));
        if (mSwitch != null) {
            mSwitch.setChecked(getPersistedBoolean(defaultValue));
            mSwitch.setInternalListener(this);
        } else {
            // fall back to the platform switch inside the default preference layout
            platformSwitch = (Switch) ((LinearLayout)((LinearLayout) view).getChildAt(2)).getChildAt(0);
            platformSwitch.setChecked(getPersistedBoolean(defaultValue));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Object obj = super.onGetDefaultValue(a, index);
        defaultValue = (Boolean) obj;
        return obj;
    }

    @Override
    public void onAnimationStart() {

    }

    @Override
    public boolean continueAnimating() {
        return false;
    }

    @Override
    public void onFrameUpdate(int newPosition) {

    }

    @Override
    public void onAnimateComplete() {
        // Routing through onClick makes the base preference toggle and save its checked state once
        // the button's animation completes.
        onClick();
    }
}
