/*
 * Edits a server address in a dialog with an IP field and a port field, and stores it under the
 * preference key as "ip" or "ip:port". Building the dialog view adds a digit filter and an
 * auto-dot watcher to the IP field, a Done action to the port field, and fills both fields from
 * the stored value. OK is rebound to onClick, which saves and closes only for a valid IP and
 * otherwise shows a toast. In the preference row, an icon offers to clear the stored address.
 */
package it.gear.mobilereplica.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

import org.apache.commons.lang3.StringUtils;

public class ServerAddressPreference extends DialogPreference implements View.OnClickListener
{

    private EditText mPortEditText;
    private EditText mIpEditText;

    public ServerAddressPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView()
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.server_address_preference, null);
        mIpEditText = (EditText)view.findViewById(R.id.ip_address);
        mPortEditText = (EditText)view.findViewById(R.id.port_number);
        addIpFilter();

        addDoneAction();
        initFields();

        return view;
    }

    @Override
    protected void onBindView(View view)
    {
        if(view instanceof LinearLayout)
        {
            LinearLayout l = (LinearLayout)view;
            // Finds the icon's place by position: a LinearLayout row with more than two children
            // whose second child is a RelativeLayout. The icon is inflated only if it is missing,
            // so rebinding a row adds no second copy.
            if(l.getChildCount() > 2)
            {
                View widgetFrameParent = l.getChildAt(1);
                if(widgetFrameParent instanceof RelativeLayout)
                {
                    RelativeLayout parent = (RelativeLayout)widgetFrameParent;
                    if(parent.findViewById(R.id.preference_icon) == null) LayoutInflater.from(getContext()).inflate(R.layout.preference_icon, parent);
                    widgetFrameParent.findViewById(R.id.preference_icon).setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // With no summary there is nothing to clear.
                            if(TextUtils.isEmpty(getSummary())) return;
                            new MobileReplicaDialog(getContext(), getContext().getString(R.string.delete_ip_address), getContext().getString(R.string.yes), new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    // A cleared address is stored as an empty string rather than a
                                    // removed key, and initFields then leaves both fields blank.
                                    getPreferenceManager().getSharedPreferences().edit().putString(getKey(), "").commit();
                                }
                            }, getContext().getString(R.string.cancel), null).show();
                        }
                    });
                    widgetFrameParent.findViewById(R.id.preference_icon).setVisibility(TextUtils.isEmpty(getSummary()) ? View.GONE : View.VISIBLE);
                }
            }
        }
        super.onBindView(view);
    }

    @Override
    protected void showDialog(Bundle state)
    {
        // The positive button exists only after the dialog has been shown, so its listener is
        // swapped after the base call.
        super.showDialog(state);

        // Take over the positive button so the dialog only closes on valid input
        Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        String ipAddress = mIpEditText.getText().toString();
        String port = mPortEditText.getText().toString();

        if(Patterns.IP_ADDRESS.matcher(ipAddress).matches() || ipAddress.equals("0.0.0.0"))
        {
            String address = StringUtils.isNotEmpty(port) ? ipAddress + ":" + port : ipAddress;
            getPreferenceManager().getSharedPreferences().edit().putString(getKey(), address).commit();
            getDialog().dismiss();
        }
        else
        {
            Toast.makeText(getContext(), R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
        }
    }

    private void addIpFilter()
    {
        mIpEditText.requestFocus();
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start,
                    int end, Spanned dest, int dstart, int dend)
            {
                // An empty source range means a deletion, which passes unchecked.
                if(end > start)
                {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    if (!resultingTxt.matches ("^\\d{1,3}(\\."
                            + "(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        String[] splits = resultingTxt.split("\\.");
                        for (int i=0; i<splits.length; i++) {
                            // Each group must also be at most 255, so typing 6 after 192.168.25
                            // gives 256 and is dropped. split skips a trailing empty group, so
                            // 192. checks only 192.
                            if (Integer.parseInt(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                return null;
            }
        };
        mIpEditText.setFilters(filters);
        mIpEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // count is the number of characters inserted, and zero marks a deletion. A
                // deletion turns the auto-dot off, so backspacing over a dot does not bring it
                // back.
                deleting = count <= 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            boolean deleting = false;
            int lastCount=0;

            @Override
            public void afterTextChanged(Editable s)
            {
                // After an insertion, a dot is appended when the last group cannot take another
                // digit: three digits, a lone 0, or two digits above 25. Typing 1, 9, 2 turns 192
                // into 192., and typing 3 then 0 turns 30 into 30. at once.
                if(!deleting)
                {
                    String[] splits = s.toString().split("\\.");
                    String lastPart = splits[splits.length-1];
                    if(lastPart.length()==3
                            ||lastPart.equalsIgnoreCase("0")
                                || (lastPart.length()==2
                                    && Integer.parseInt(lastPart)>25))
                    {
                        s.append('.');
                    }
                }
            }

        });
    }

    private void addDoneAction()
    {
        mPortEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Done on the port field runs the same check and save as OK; onClick ignores
                    // its view argument.
                    ServerAddressPreference.this.onClick(null);
                    return true;
                }
                return false;
            }
        });
    }

    private void initFields()
    {
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        String serverAddress = pref.getString(getKey(), "");

        if(StringUtils.isNotEmpty(serverAddress))
        {
            mIpEditText.setText(serverAddress.contains(":") ? serverAddress.substring(0, serverAddress.indexOf(":")) : serverAddress);
            mPortEditText.setText(serverAddress.contains(":") ? serverAddress.substring(serverAddress.indexOf(":") + 1) : "");
        }
        if(mIpEditText.getText().length() != 0)
        {
            mIpEditText.setSelection(mIpEditText.getText().length());
        }
    }

}
