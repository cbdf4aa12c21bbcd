/*
 * Wraps a MaterialDialog in three fixed shapes: a message with an OK button, a message with one
 * custom button, or a message with two custom buttons. Each constructor stores its arguments,
 * falls back to the shared dialog_title string when no title is given, picks the shape through
 * dialogToCreate and builds the dialog at once, so show, dismiss and setOnCancelListener act on
 * that built instance. Button callbacks are exposed as View.OnClickListener and called with a null
 * View.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;

public class MobileReplicaDialog {

    private Context context;
    private String titolo;
    private String messaggio;
    private String testoBottone1;
    private String testoBottone2;
    /**
     * Shape selector read by createDialog: 1 shows only OK, 2 adds one custom positive button, 3
     * adds a custom positive and a custom negative button.
     */
    private int dialogToCreate;
    private MaterialDialog alertDialog;

    private View.OnClickListener listener1;
    private View.OnClickListener listener2;


    public MobileReplicaDialog(Context context, String messaggio) {
        this.context = context;
        this.titolo = this.context.getString(R.string.dialog_title);
        this.messaggio = messaggio;
        this.dialogToCreate = 1;
        createDialog();
    }


    public MobileReplicaDialog(Context context, String titolo, String messaggio) {
        this.context = context;
        this.titolo = titolo;
        this.messaggio = messaggio;
        this.dialogToCreate = 1;
        createDialog();
    }


    public MobileReplicaDialog(Context context, String messaggio, String testoBottone1, View.OnClickListener onclickback1)  {
        this.context = context;
        this.titolo = this.context.getString(R.string.dialog_title);
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = onclickback1;
        this.dialogToCreate = 2;
        createDialog();
    }


    public MobileReplicaDialog(Context context, String titolo, String messaggio, String testoBottone1, View.OnClickListener onclickback1)  {
        this.context = context;
        this.titolo = titolo;
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = onclickback1;
        this.dialogToCreate = 2;
        createDialog();
    }


    public MobileReplicaDialog(Context context, String messaggio, String testoBottone1, View.OnClickListener onclickback1, String testoBottone2, View.OnClickListener onclickback2)  {
        this.context = context;
        this.titolo = context.getString(R.string.dialog_title);
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = onclickback1;
        this.testoBottone2 = testoBottone2;
        this.listener2 = onclickback2;
        this.dialogToCreate = 3;
        createDialog();
    }


    public MobileReplicaDialog(Context context, String titolo, String messaggio, String testoBottone1, View.OnClickListener onclickback1, String testoBottone2, View.OnClickListener onclickback2)  {
        this.context = context;
        this.titolo = titolo;
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = onclickback1;
        this.testoBottone2 = testoBottone2;
        this.listener2 = onclickback2;
        this.dialogToCreate = 3;
        createDialog();
    }


    /**
     * Exceptions thrown while showing are printed and swallowed, so callers never see a failed
     * show.
     */
    public void show() {
        try {
            if(alertDialog != null) {
                alertDialog.show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void dismiss() {
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }


    public void setOnCancelListener(DialogInterface.OnCancelListener listener){
        if(alertDialog != null) {
            alertDialog.setOnCancelListener(listener);
        }
    }


    @SuppressWarnings("deprecation")
    private void createDialog() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        switch(dialogToCreate) {
            case 1:
                builder.title(titolo);
                builder.content(messaggio);
                builder.positiveText(R.string.button_ok);
                break;
            case 2:
                builder.title(titolo);
                builder.content(messaggio);
                builder.positiveText(testoBottone1);
                // Listener receives null rather than a View, so it must not use its argument. This
                // shape does not call dismiss itself.
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (listener1 != null) {
                            listener1.onClick(null);
                        }
                    }
                });
                break;
            case 3:
                builder.title(titolo)
                        .content(messaggio)
                        .positiveText(testoBottone1)
                        .negativeText(testoBottone2)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // The listener runs before the dialog is dismissed, so a listener that
                            // opens a new dialog does so while this one is still up.
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (listener1 != null) {
                                    listener1.onClick(null);
                                }
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (listener2 != null) {
                                    listener2.onClick(null);
                                }
                            }
                        });
        }
        // Built but not shown; callers must call show().
        alertDialog = builder.build();
    }
}
