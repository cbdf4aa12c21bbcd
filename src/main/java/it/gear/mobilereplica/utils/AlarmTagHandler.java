/*
 * Turns a detected tag into an action by searching stored content with the tag and its type on the
 * main thread. No match reports an error through the listener. Exactly one match opens its PDF
 * directly, and several matches open a dialog listing them.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.mobile.activities.dialogs.TagFilterResultDialog;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;

import java.util.ArrayList;

public class AlarmTagHandler {

    public interface AlarmTagListener{
        void onAlarmTagError();
    }


    /**
     * The search runs later in a posted task, after this method returns. Results reach the caller
     * only through the listener or the screens it starts, and the catch covers only the posting.
     */
    public static void onAlarmTagDetected(final Context context, final String tag, final String tagType,
                                          final AlarmTagListener alarmTagListener){

        try {

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> {
                // The cast is needed because putParcelableArrayListExtra takes an ArrayList.
                ArrayList<FTS> edicolaList = (ArrayList<FTS>) FTSController.searchWithType(context, tag, tagType);

                if(edicolaList== null || edicolaList.size() == 0){

                    alarmTagListener.onAlarmTagError();

                }else if(edicolaList.size() == 1){

                    FTS moreEditionsDoc = edicolaList.get(0);
                    // This static flag is set before opening the PDF, so the open step can use it
                    // for a match that came from a tag.
                    PDFUtils.sJumpOpenQRValidation = true;

                    IssuesController.OpenPDF(context, moreEditionsDoc.getDocument(),
                            moreEditionsDoc, null);


                }else{
                    Intent intent = new Intent(context, TagFilterResultDialog.class);
                    // NO_HISTORY drops the result dialog from the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putParcelableArrayListExtra("RESULT_LIST", edicolaList);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
