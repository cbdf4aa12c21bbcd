/*
 * Lists the FTS results passed in through the launching Intent and opens the document of the
 * tapped result. onCreate reads the list stored under LIST_KEY and builds a ListView in code with
 * a gradient divider. A private ArrayAdapter shows each result's document title and page number,
 * and a click hands the result to IssuesController.OpenPDF. On tablets the requested theme is kept
 * and the window is moved to the top-right once attached; on other devices a fixed app theme
 * replaces it.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;

import java.util.ArrayList;
import java.util.List;

public class TagFilterResultDialog extends Activity
    {
        public static final String LIST_KEY = "RESULT_LIST";

        @Override
        public void setTheme(int resid)
            {
                // On non-tablets the requested theme id is ignored and R.style.Theme_MobileReplica
                // is applied instead, so any theme declared for this activity only takes effect on
                // tablets.
                super.setTheme(Common.isTablet(this) ? resid : R.style.Theme_MobileReplica);
            }

        @Override
        public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);

                try
                    {
                        // The caller must put a parcelable ArrayList of FTS under LIST_KEY; the
                        // list order is the order shown on screen.
                        ArrayList<FTS> tmpList = getIntent().getParcelableArrayListExtra(LIST_KEY);

                        ListView lv = new ListView(this);

                        // The three colour stops are transparent at both ends with R.color.ceruleo
                        // in the middle, so each 2-pixel divider fades out toward the edges.
                        int[] colors = {0, ContextCompat.getColor(this, R.color.ceruleo), 0};
                        lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
                        lv.setDividerHeight(2);

                        // getView is overridden below and inflates its own rows, so the layout and
                        // text-view ids given here are not used there to build rows.
                        ListAdapter asa = new ListAdapter(TagFilterResultDialog.this, R.layout.search_result_list_item, R.id.line_snippet, tmpList);

                        lv.setAdapter(asa);
                        lv.setTextFilterEnabled(true);

                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                    {

                                        // The item is read back from the clicked list's adapter by
                                        // position; null entries are skipped so nothing opens for
                                        // them.
                                        FTS selectedObj = (FTS) ((ListView) parent).getAdapter().getItem(position);

                                        if (selectedObj != null)
                                            {
                                                // The static PDFUtils flag is set before OpenPDF is
                                                // called, so any code that reads it while the
                                                // document opens sees true.
                                                PDFUtils.sJumpOpenQRValidation = true;
                                                IssuesController.OpenPDF(TagFilterResultDialog.this, selectedObj.getDocument(), selectedObj, null);
                                            }
                                    }
                            });

                        // This is reached only if nothing above threw; after an exception the
                        // activity stays open with no content view set.
                        setContentView(lv);

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

            }

        @Override
        public void onAttachedToWindow()
            {
                super.onAttachedToWindow();

                // The window's layout params are taken from the decor view, changed and re-applied
                // through the WindowManager, which needs the window to be attached and is why this
                // runs here rather than in onCreate.
                if (Common.isTablet(this))
                    {
                        // !important to change tags dialog position
                        View v = getWindow().getDecorView();
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();

                        params.gravity = Gravity.TOP | Gravity.END;
                        // With END gravity the window sits against the right edge, and y moves it
                        // 100 pixels down from the top.
                        params.y = 100;

                        getWindowManager().updateViewLayout(v, params);
                    }
            }

        /**
         * Reuses row views through a ViewHolder kept in each view's tag, so findViewById runs only
         * when a new row is inflated.
         */
        private class ListAdapter extends ArrayAdapter<FTS>
            {

                ListAdapter(Context ctx, int ContextId, int textViewResourceId, List<FTS> objects)
                    {
                        super(ctx, ContextId, textViewResourceId, objects);
                    }

                @SuppressLint("InflateParams")
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                    {

                        View v = convertView;
                        ViewHolder holder;

                        FTS obj = getItem(position);

                        if (convertView == null)
                            {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                // The row is inflated without a parent, which the InflateParams
                                // lint suppression above refers to.
                                v = inflater.inflate(R.layout.search_result_list_item, null);

                                holder = new ViewHolder();

                                holder.mPage = (TextView) v.findViewById(R.id.page_num);
                                holder.mTitle = (TextView) v.findViewById(R.id.line_snippet);
                                v.setTag(holder);
                            } else
                            {
                                holder = (ViewHolder) v.getTag();
                            }

                        // For a null item the row is returned without its text being set.
                        if (obj != null)
                            {
                                holder.mTitle.setText(obj.getDocumentTitle());
                                // The page index is shown one-based: an index of 4 displays as
                                // "5".
                                holder.mPage.setText(Integer.toString(obj.getPageIndex() + 1));
                            }

                        return v;
                    }

                private class ViewHolder
                    {
                        TextView mTitle = null;
                        TextView mPage = null;
                    }
            }
    }
