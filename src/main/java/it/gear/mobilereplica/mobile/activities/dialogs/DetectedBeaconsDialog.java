/*
 * Lists the beacons passed in the launching Intent, nearest first, with each row showing a
 * hex-style code and a distance. onCreate sorts the parcelable list by distance and sets a
 * ListView as the content view, with ListAdapter filling search_result_list_item rows through a
 * ViewHolder. Tapping a row builds the same code from the beacon's first two identifiers, hands it
 * to BeaconsAssociation, and closes the Activity.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.beacon.BeaconsAssociation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class DetectedBeaconsDialog extends Activity  {

    /**
     * Callers must put an ArrayList of Beacon under this key; if the extra is missing, the sort
     * below throws and the catch only logs it.
     */
    public static final String BEACONS_LIST_KEY = "BEACONS_LIST";

    /**
     * Ignores the requested style and always applies Theme_MobileReplica, whatever the manifest or
     * caller asks for.
     */
    @Override
    public void setTheme(int resid) {
        super.setTheme(R.style.Theme_MobileReplica);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ArrayList<Beacon> data = getIntent().getParcelableArrayListExtra(BEACONS_LIST_KEY);

            // Sorts in ascending order of estimated distance, so the closest beacon is first.
            Collections.sort(data, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon b1, Beacon b2) {
                    return Double.compare(b1.getDistance(), b2.getDistance());
                }
            });

            ListView listView = new ListView(this);

            int[] colors = { 0, ContextCompat.getColor(this, R.color.ceruleo), 0 };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            listView.setDivider(gradientDrawable);
            listView.setDividerHeight(2);

            ListAdapter adapter = new ListAdapter(this, R.layout.search_result_list_item, R.id.line_snippet, data);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    ListAdapter adapter = (ListAdapter) ((ListView)parent).getAdapter();
                    Beacon beacon = adapter.getItem(position);
                    if (beacon != null) {
                        // The code is id1 followed by id2, with every "0x" removed and letters
                        // uppercased; for example, "0xab12" and "7" give "AB127". This must match
                        // the formula in getView so that the code shown in a row is the code that
                        // gets associated.
                        String beaconCode = beacon.getId1().toString() + beacon.getId2().toString();
                        beaconCode = beaconCode.replace("0x", "").toUpperCase();

                        BeaconsAssociation.finalizeBeaconAssociation(DetectedBeaconsDialog.this, beaconCode);

                        finish();
                    }
                }
            });

            setContentView(listView);

        } catch (Exception e) {
            // Any failure is only logged, which leaves the Activity open without a list.
            e.printStackTrace();
        }
    }

    private class ListAdapter extends ArrayAdapter<Beacon> {

        ListAdapter(Context context, int resource, int textViewResourceId, List<Beacon> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;

            final Beacon rowData = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Inflated against the parent but not attached to it, so the parent's layout
                // params apply and the adapter returns the row itself.
                convertView = inflater.inflate(R.layout.search_result_list_item, parent, false);
                holder = new ViewHolder();
                // Reuses the search-result layout, with the page_num view holding the distance and
                // the line_snippet view holding the beacon code.
                holder.mDistance = convertView.findViewById(R.id.page_num);
                holder.mBeaconId = convertView.findViewById(R.id.line_snippet);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (rowData != null) {
                String beaconCode = rowData.getId1().toString() + rowData.getId2().toString();
                beaconCode = beaconCode.replace("0x", "").toUpperCase();

                holder.mBeaconId.setText(beaconCode);
                // Formats with three decimals, so 1.23456 becomes "1.235". Replacing the comma
                // keeps a dot in locales whose decimal separator is a comma.
                holder.mDistance.setText(getString(R.string.distance, new DecimalFormat("#0.000").format(rowData.getDistance()).replace(",", ".")));
            }

            return convertView;
        }

        /**
         * Caches the two text views for each recycled row, filled once when the row is inflated.
         */
        private class ViewHolder {
            TextView mBeaconId;
            TextView mDistance;

            ViewHolder() {
                mBeaconId = null;
                mDistance = null;
            }
        }
    }
}
