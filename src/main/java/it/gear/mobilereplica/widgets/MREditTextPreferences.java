/*
 * Makes the EditText preference's Done key save and close the dialog, and puts the cursor after
 * any existing text when the dialog opens. It also lets other code open or close the dialog
 * directly.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class MREditTextPreferences extends EditTextPreference
{
    public MREditTextPreferences(final Context context)
    {
        super(context);
        addDoneAction();
    }

    public MREditTextPreferences(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        addDoneAction();
    }

    public MREditTextPreferences(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        addDoneAction();
    }

    @Override
    protected void onAddEditTextToDialogView(final View dialogView, final EditText editText)
    {
        super.onAddEditTextToDialogView(dialogView, editText);
        // The cursor is moved only when there is text, and it goes after the last character.
        if(editText != null && editText.getText().length() != 0)
        {
            editText.setSelection(editText.getText().length());
        }
    }

    public void doShowDialog()
    {
        showDialog(null);
    }

    public void closeDialog()
    {
        getDialog().dismiss();
    }

    /**
     * Runs from every constructor, so the listener is on the EditText before any dialog is shown.
     */
    protected void addDoneAction()
    {
        this.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Acts like a tap on OK so the base class saves the typed value, then closes
                    // the dialog by hand because no button was pressed. Returning true consumes
                    // the key.
                    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    getDialog().dismiss();
                    return true;
                }
                return false;
            }
        });
    }
}
