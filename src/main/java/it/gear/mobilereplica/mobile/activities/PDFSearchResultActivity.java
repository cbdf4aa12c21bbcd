/*
 * Shows the current PDF search results as a list inside an alert dialog pinned to the top-end
 * corner of the screen. It reports the user's choice through Callbacks.onSearchResultItemSelected
 * and then finishes. A boolean resource picks the data source: the full-text-search vector from
 * IssuesController, or PDFController's vector together with the query used for bolding. A choice
 * can come from a tap, a recognised voice command broadcast while the activity is started, a
 * dialog cancel, or PDFController's close callback. Every one of these paths ends in
 * handleItemClickAction.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class PDFSearchResultActivity extends ListActivity implements
        Callbacks.ICloseActivityCallback {
    /**
     * Holds the vector reference taken in onCreate; the adapter and both selection paths index
     * into it directly.
     */
    private Vector<PDFSearchResult> listData;
    private ListView searchResultList;
    private AlertDialog dialog;
    /**
     * Created only when the AUDIO_MODE extra is true, so it stays null in normal mode.
     */
    private TextView mAudioFeedback;
    /**
     * A broadcast carries either a SPEECH_STATUS progress code or, when that extra is absent, the
     * recognised SPEECH_TEXT to interpret.
     */
    BroadcastReceiver mSpeechRecognizedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // -2 is the default, so it means no status extra was sent and the text branch
                // should run.
                int speechStatus = intent.getIntExtra("SPEECH_STATUS", -2);
                if (speechStatus != -2)
                    updateAudioStatus(speechStatus);
                else {
                    updateAudioStatus(2);
                    String speechText = intent.getStringExtra("SPEECH_TEXT");
                    // The result is used as a listData index; -1 means no match and -2 is a
                    // special value handled below.
                    int index = FTSController.verifyPDFVoiceCommand(speechText);
                    Log.d("-S2T ReaderSearchList-", speechText + "  index = " + index);
                    if (index != -1) {
                        // -2 selects the last item
                        if(index == -2){
                            // For example, with five results, -2 becomes index 4.
                            index = listData.size() - 1;
                        }
                        handleItemClickAction(index);
                    } else if (StringUtils.indexOfAny(speechText.toLowerCase(), MRConstants.CANCEL_COMMANDS) > -1) {
                        onBackPressed();
                        Callbacks.onSearchResultItemSelected(null);
                    } else {
                        updateAudioStatus(3);
                        Toast.makeText(PDFSearchResultActivity.this, R.string.voice_recognition_error, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Failures while handling a broadcast, such as null text, are only printed so the
                // activity keeps running.
                e.printStackTrace();
            }
        }
    };
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // query is read only in the non-FTS branch, so it stays null when FTS is on; snippets are
        // then rendered as HTML instead of being bolded.
        if(getResources().getBoolean(R.bool.enable_fts_search_in_pdf))
            listData = IssuesController.sSearchResultsVector;
        else {
            listData = PDFController.getInstance().getSearchResultsVector();
            query = getIntent().getStringExtra("QUERY");
        }

        // The list is built in code and hosted by the dialog, not set as this activity's content
        // view.
        searchResultList = new ListView(this);
        // The gradient is transparent at both ends and coloured in the middle, so each divider
        // fades toward the edges.
        int[] dividerColors = new int[]{Color.TRANSPARENT, ContextCompat.getColor(this, R.color.ceruleo), Color.TRANSPARENT};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, dividerColors);
        searchResultList.setDivider(gradient);
        searchResultList.setDividerHeight(2);
        SearchListAdapter adapter = new SearchListAdapter();
        searchResultList.setAdapter(adapter);
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The audio header takes row 0, so tap positions are shifted back to match
                // listData indexes.
                if (searchResultList.getHeaderViewsCount() > 0) {
                    position = position - searchResultList.getHeaderViewsCount();
                }
                handleItemClickAction(position);
            }

        });
        // The header count check keeps the feedback header from being added more than once.
        if (getIntent().getBooleanExtra("AUDIO_MODE", false) && searchResultList.getHeaderViewsCount() == 0) {
            //Handle audio feedback
            mAudioFeedback = (TextView) LayoutInflater.from(this).inflate(R.layout.audio_feedback, null);
            // The height is 50dp converted to pixels; for example, density 2.0 gives 100 px.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (getResources().getDisplayMetrics().density * 50.0F));
            mAudioFeedback.setLayoutParams(params);
            searchResultList.addHeaderView(mAudioFeedback);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(searchResultList);
        // Dismissing by back or outside touch reports no selection and finishes the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                handleItemClickAction(-1);
            }
        });
        dialog = builder.create();
        // The window attributes are changed only when the dialog has a window, anchoring it to the
        // top-end corner.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.END;
            dialog.getWindow().setAttributes(wmlp);
        }

        dialog.show();
        // Lets PDFController close this screen through onCloseActivity.
        PDFController.getInstance().setCloseActivityCallback(this);
    }

    @Override
    public void onCloseActivity() {
        // dismiss this dialog
        handleItemClickAction(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mSpeechRecognizedReceiver, new IntentFilter(
                "it.gear.mobilereplica.SPEECH_RECOGNIZED"));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mSpeechRecognizedReceiver);
        super.onStop();
    }

    /**
     * -1 means nothing was chosen and is reported as null; any other value must be a valid
     * listData index. The callback fires first, then the dialog is dismissed and the activity
     * finished.
     */
    private void handleItemClickAction(int position) {

        Callbacks
                .onSearchResultItemSelected(position == -1 ? null
                        : listData.get(position));
        if (dialog != null)
            dialog.dismiss();
        finish();

    }

    /**
     * Voice recognition handler
     */
    private void updateAudioStatus(int audioCaptureStatus) {
        // Codes 1, 2 and 3 set the listening, decoding and error texts. Code 0 only recolours the
        // text. Any other code restores the default grey status.
        if (audioCaptureStatus == 0) {
            mAudioFeedback.setTextColor(Color.BLUE);
        } else if (audioCaptureStatus == 1) {
            mAudioFeedback.setText(R.string.listening);
            mAudioFeedback.setTextColor(Color.BLUE);
        } else if (audioCaptureStatus == 2) {
            mAudioFeedback.setText(R.string.decoding);
            mAudioFeedback.setTextColor(ContextCompat.getColor(this, R.color.gplus_color_1));
        } else if (audioCaptureStatus == 3) {
            mAudioFeedback.setText(R.string.voice_recognition_error);
            mAudioFeedback.setTextColor(Color.RED);
        } else {
            mAudioFeedback.setText(R.string.default_audio_status);
            mAudioFeedback.setTextColor(Color.GRAY);
        }
    }

    /**
     * Reads listData live; the observer methods do nothing, so later changes to the vector are not
     * pushed to the ListView.
     */
    private class SearchListAdapter implements ListAdapter {

        @Override
        public View getView(int position, View pRow, ViewGroup parent) {

            PDFSearchResult currentSearchResultObject = (PDFSearchResult) getItem(position);
            // Only new rows are inflated; each one gets a ViewHolder tag so recycled rows skip the
            // view lookups.
            if (pRow == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                pRow = inflater.inflate(R.layout.search_result_list_item, null);
                pRow.setTag(new ViewHolder(pRow));
            }

            ViewHolder viewHolder = (ViewHolder) pRow.getTag();

            try {
                viewHolder.getPageNumber().setText(Integer.toString(currentSearchResultObject.getPageNumber()));
                TextView lineSnippet = viewHolder.getLineSnippet();
                String strTemp = currentSearchResultObject.getLineSnippet();

                // FTS snippets are treated as HTML; API 24 and later use the overload that takes a
                // mode flag.
                if (getResources().getBoolean(R.bool.enable_fts_search_in_pdf)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        lineSnippet.setText(Html.fromHtml(strTemp, Html.FROM_HTML_MODE_LEGACY));
                    else
                        lineSnippet.setText(Html.fromHtml(strTemp));
                }
                else {
                    SpannableString ss = new SpannableString(strTemp);
                    // Bolds the first case-insensitive match. For example, snippet "The Cat sat"
                    // with query "cat" gets a span from 4 to 7.
                    if (query != null) {
                        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                                StringUtils.indexOfIgnoreCase(strTemp, query),
                                StringUtils.indexOfIgnoreCase(strTemp, query)
                                        + query.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    lineSnippet.setText(ss);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return pRow;
        }


        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // A null vector counts as empty, matching getCount returning 0.
            return listData == null || listData.size() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(
                DataSetObserver observer) {
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Looks up each child view on first access and caches it for later binds of the same row.
         */
        private class ViewHolder {
            private TextView pageNumber = null;
            private TextView lineSnippet = null;
            private View mRow;

            ViewHolder(View row) {
                mRow = row;
            }

            TextView getPageNumber() {
                if (pageNumber == null)
                    pageNumber = (TextView) mRow.findViewById(R.id.page_num);
                return pageNumber;
            }

            TextView getLineSnippet() {
                if (lineSnippet == null)
                    lineSnippet = (TextView) mRow.findViewById(R.id.line_snippet);
                return lineSnippet;
            }
        }

    }
}
