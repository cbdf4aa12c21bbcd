/*
 * Shows a PDFIndex tree as a flat list that expands in place. One list of TreeListEntity rows
 * starts with the top-level entries at level 0. A row's + button inserts its children right below
 * it, one level deeper, and - removes them along with any open descendants. Titles carry their
 * page number as a tag and forward taps to the constructor's listener, and each row is indented by
 * three dashes per level.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.PDFIndex;

import java.util.ArrayList;

public class TreeListAdapter extends BaseAdapter
{
    View.OnClickListener mItemListener;

    Context contx;
    ArrayList<TreeListEntity> objects;

    public TreeListAdapter(Context processContext, ArrayList<PDFIndex> itemList, View.OnClickListener itemListener)
    {
        contx=processContext;
        mItemListener = itemListener;
        objects=new ArrayList<TreeListEntity>();
        populateList(itemList);
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }

    @Override
    public TreeListEntity getItem(int i) {
        return objects == null ? null : objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Any failure while binding is only logged, and the view is returned as far as it got.
        try
        {
            final TreeListEntity rowData = getItem(position);
            final ViewHolder viewHolder;
            // A new row caches its child views in a ViewHolder tag and gets its click listeners
            // once. Recycled rows reuse both, so the listeners read the current row from the tags
            // set below.
            if (convertView == null)
            {
                convertView = View.inflate(contx, R.layout.row_cell_multilevel, null);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.row_cell_text_multilevel);
                viewHolder.tvDummy = (TextView) convertView.findViewById(R.id.row_cell_text_dummy_multilevel);
                viewHolder.btn = (Button) convertView.findViewById(R.id.row_cell_btn_multilevel);
                convertView.setTag(viewHolder);
                viewHolder.btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        CellButtonClickMR(v);
                    }
                });

                viewHolder.txtName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mItemListener != null)
                        {
                            mItemListener.onClick(v);
                        }
                    }
                });
            } else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (rowData.HasChild)
            {
                viewHolder.btn.setVisibility(View.VISIBLE);
                // The + or - text is what CellButtonClickMR reads to choose between expanding and
                // collapsing.
                if (rowData.isOpened == false)
                {
                    viewHolder.btn.setText("+");
                } else {
                    viewHolder.btn.setText("-");
                }
                viewHolder.btn.setEnabled(true);
            }
            else
            {
                // INVISIBLE keeps the button's space, so childless rows stay aligned with the
                // others.
                viewHolder.btn.setVisibility(View.INVISIBLE);
                viewHolder.btn.setText("");
                viewHolder.btn.setEnabled(false);
            }

            // The button's tag is the row position used to find the entity on tap. The title's tag
            // is the page number handed to the item listener.
            viewHolder.btn.setTag(position);
            viewHolder.txtName.setTag(rowData.page);
            viewHolder.txtName.setText(rowData.Name);

            String dummySpace = "";
            int level = rowData.level;
            // Three dashes per level, so a level-2 row shows six.
            for (int i = 0; i < level * 3; i++)
            {
                dummySpace += "-";
            }
            viewHolder.tvDummy.setText(""+dummySpace);
        }
        catch(Exception e)
        {
            Log.d("Exception", ""+e.getMessage());
        }
        return convertView;
    }

    static class ViewHolder
    {
        TextView txtName, tvDummy;
        Button btn;
    }

    public class TreeListEntity
    {
        public boolean isOpened;
        public String Name;
        public int page;
        public PDFIndex me;
        public boolean HasChild;
        public int level;
        public int numOfChild;
    }

    /**
     * Builds a closed row from entry id of the list. A non-null children list marks the row
     * expandable even when that list is empty, and numOfChild is then 0.
     */
    public TreeListEntity setEntity(int level, ArrayList<PDFIndex> item, int id)
    {
        TreeListEntity temp = new TreeListEntity();
        temp.isOpened = false;
        temp.level = level;
        temp.Name = item.get(id).getTitoloIndice();
        temp.page = item.get(id).getNumeroPagina();
        temp.me = item.get(id);
        if (item.get(id).getFigli() != null)
        {
            temp.HasChild = true;
            temp.numOfChild = item.get(id).getFigli().size();
        } else
        {
            temp.HasChild = false;
            temp.numOfChild = 0;
        }
        return temp;
    }

    /**
     * Adds each top-level entry at level 0. A failure, such as a null list, is logged and keeps
     * the rows added so far.
     */
    public void populateList(ArrayList<PDFIndex> item)
    {
        try {

            for (int i = 0; i < item.size(); i++) {
                TreeListEntity temp = setEntity(0,item,i);
                objects.add(temp);
            }
        }
        catch(Exception e)
        {
            Log.d(" populateList Exception",""+e.getMessage());
        }
    }

    public void CellButtonClickMR(View v)
    {
        try
        {
            Button btn = (Button)v;
            int index = (Integer) btn.getTag();
            // The row comes from the position stored in the button's tag. numOfInserts is its
            // PDFIndex child count, or 0 when there are no children.
            ArrayList<PDFIndex> children = objects.get(index).me.getFigli();
            int numOfInserts = 0;
            if (children != null)
            {
                numOfInserts = objects.get(index).me.getFigli().size();
            }

            // Expanding builds the child rows first, then inserts them one after another directly
            // below the parent. Opening row 2 with three children puts them at 3, 4 and 5 and
            // shifts later rows down by three.
            if (btn.getText().toString().equals("+"))
            {
                btn.setText("-");
                TreeListEntity[] temp = new TreeListEntity[numOfInserts];
                int level = objects.get(index).level + 1;
                if (numOfInserts != 0)
                {
                    for (int i = 0; i < numOfInserts; i++)
                    {
                        temp[i] = setEntity(level, objects.get(index).me.getFigli(), i);
                    }
                }
                objects.get(index).isOpened = true;
                index = index + 1;
                for (int i = 0; i < numOfInserts; i++)
                {
                    objects.add(index, temp[i]);
                    index++;
                }
            }
            else
            {
                // Collapsing removes numOfInserts rows at the same index just below the parent,
                // since each removal shifts the next child up. An open child first has its own
                // subtree cleared by removeChilds.
                btn.setText("+");
                objects.get(index).isOpened = false;
                index = index + 1;
                for (int i = 0; i < numOfInserts; i++)
                {
                    if (objects.get(index).isOpened)
                    {
                        int i1 = objects.get(index).numOfChild;
                        removeChilds(index, i1);
                    }
                    objects.remove(index);
                }
            }
            notifyDataSetChanged();
        }
        catch(Exception e){
            // The list is refreshed even after a failure, so any partial change still shows.
            notifyDataSetChanged();
            Log.d("Error=", "" +e.getMessage());
        }
    }

    /**
     * Removes size rows after index, depth-first. Each open row first drops its own descendants,
     * counted by its numOfChild, and then itself, so the next sibling ends up right after index.
     * It stops at the first error, such as running past the end.
     */
    public void removeChilds(int index, int size)
    {
        index = index + 1;
        for (int i = 0; i < size; i++)
        {
            try
            {
                if (objects.get(index).isOpened)
                {
                    removeChilds(index, objects.get(index).numOfChild);
                }
                objects.remove(index);
            }
            catch(Exception e){
                Log.d("Errro=", ""+e.getMessage());
                break;
            }
        }
    }
}
