/*
 * Feeds an ExpandableListView with BleGroup entries as group rows and each group's BleDevice list
 * as child rows. Group rows show a name, a device count and on/off texts, and child rows show a
 * device's name and address plus an on/off image button. Views are recycled through convertView,
 * with GroupViewHolder and ChildViewHolder objects stored as view tags. Every bind re-attaches
 * click listeners that forward group and child positions to listener interfaces set through their
 * setters. The adapter does not act on any click itself; the caller decides what each callback
 * does to its list.
 */
package com.ralvavio.easylight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.bean.BleGroup;

import java.util.List;

public class DevicesGroupAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * The caller's list, stored by reference; getGroupCount reports 0 while it is null.
     */
    private List<BleGroup> mBleGroups;
    private OnGroupClickListener mOnGroupClickListener;
    private OnGroupLongClickListener mOnGroupLongClickListener;
    private OnChildClickListener mOnChildClickListener;
    private OnChildLongClickListener mOnChildLongClickListener;


    public DevicesGroupAdapter(Context context, List<BleGroup> bleGroups) {
        mContext = context;
        mBleGroups = bleGroups;
    }

    @Override
    public int getGroupCount() {
        return mBleGroups!=null?mBleGroups.size():0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the list, the group or the group's device list is null; the index
        // groupPosition must still exist in the list.
        return mBleGroups!=null && mBleGroups.get(groupPosition)!=null && mBleGroups.get(groupPosition).getBleDevices() != null ? mBleGroups.get(groupPosition).getBleDevices().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mBleGroups != null ? mBleGroups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the list or the group is null; otherwise it indexes the group's device
        // list directly.
        return mBleGroups != null&&mBleGroups.get(groupPosition)!=null ? mBleGroups.get(groupPosition).getBleDevices().get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group's own id, so with hasStableIds returning true the expansion state follows the
        // group, not its position, across data changes.
        return mBleGroups.get(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the position within the group, so a child's id changes with its index when
        // devices ahead of it are added or removed.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder groupViewHolder;
        // Inflates the row and caches its views only when there is no recycled view to reuse;
        // otherwise the holder is read back from the view's tag.
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_devices_group, parent, false);

            groupViewHolder.ll=(LinearLayout)convertView.findViewById(R.id.ll);
            groupViewHolder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            groupViewHolder.totalVTv = (TextView) convertView.findViewById(R.id.total_v_tv);
            groupViewHolder.onTv = (TextView) convertView.findViewById(R.id.on_tv);
            groupViewHolder.offTv = (TextView) convertView.findViewById(R.id.off_tv);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        BleGroup bleGroup = mBleGroups.get(groupPosition);
        groupViewHolder.nameTv.setText(bleGroup.getName());
        // The count is placed before the devices string with no space added; a group of 3 devices
        // shows "3" followed directly by that string.
        groupViewHolder.totalVTv.setText(bleGroup.getBleDevices().size()+mContext.getResources().getString(R.string.devices));

        // Listeners are reassigned on every bind, so a recycled view always reports the
        // groupPosition it currently shows.
        groupViewHolder.ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnGroupLongClickListener != null) {
                    mOnGroupLongClickListener.OnGroupLongClick(groupPosition);
                }
                // Returning false leaves the long press unconsumed, so on release the row's click
                // listener can also run; child rows return true instead.
                return false;
            }
        });
        groupViewHolder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnGroupClickListener != null) {
                    mOnGroupClickListener.onGroupClick(groupPosition);
                }
            }
        });
        // These two handlers call the group listener with no null check, so
        // setOnGroupClickListener must be called before the on/off texts can be tapped.
        groupViewHolder.onTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnGroupClickListener.onONClick(groupPosition);
            }
        });
        groupViewHolder.offTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnGroupClickListener.onOFFClick(groupPosition);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        final ChildViewHolder childViewHolder;
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_devices_child, parent, false);
            childViewHolder.ll=(LinearLayout)convertView.findViewById(R.id.ll);
            childViewHolder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            childViewHolder.hardwareVTv = (TextView) convertView.findViewById(R.id.hardware_v_tv);
            childViewHolder.onOrOffIb = (ImageButton) convertView.findViewById(R.id.onoroff_ib);

            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        // The image button is made unfocusable so the child row can still receive clicks; a
        // focusable widget inside a list row takes them from the row.
        childViewHolder.onOrOffIb.setFocusable(false);

        // When the list, the group or its device list is null, the text views keep whatever a
        // recycled view last showed.
        if ( (mBleGroups != null && mBleGroups.get(groupPosition)!=null) && mBleGroups.get(groupPosition).getBleDevices() != null) {
            BleDevice bleDevice = mBleGroups.get(groupPosition).getBleDevices().get(childPosition);
            childViewHolder.nameTv.setText(bleDevice.getName());
            childViewHolder.hardwareVTv.setText(bleDevice.getAddress());
            childViewHolder.nameTv.setFocusable(false);
            childViewHolder.hardwareVTv.setFocusable(false);

        }
        childViewHolder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnChildClickListener!=null){
                    mOnChildClickListener.onChildClick(groupPosition,childPosition);
                }

            }
        });
        childViewHolder.ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mOnChildLongClickListener!=null){
                    mOnChildLongClickListener.OnChildLongClick(groupPosition,childPosition);
                }
                // Consumes the long press so the child's click does not also fire on release.
                return true;
            }
        });
        // The image button reports onChildClose on the same child-click listener as the row tap.
        childViewHolder.onOrOffIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnChildClickListener!=null){
                    mOnChildClickListener.onChildClose(groupPosition,childPosition);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 组元素绑定器
     */
    private final class GroupViewHolder {
        LinearLayout ll;
        TextView nameTv;
        TextView totalVTv;
        TextView onTv;
        TextView offTv;
    }

    /**
     * 子元素绑定器
     */
    private final class ChildViewHolder {
        LinearLayout ll;
        TextView nameTv;
        TextView hardwareVTv;
        ImageButton onOrOffIb;

    }

    /**
     * Callbacks for a group row tap and for its on and off texts, each given the group position.
     */
    public interface OnGroupClickListener {
        void onGroupClick(int groupPosition);

        void onONClick(int groupPosition);
        void onOFFClick(int groupPosition);
    }

    /**
     * Stores the only listener for group taps; a later call replaces it.
     */
    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        mOnGroupClickListener = onGroupClickListener;
    }

    /**
     * Raised from a group row long press, which getGroupView leaves unconsumed.
     */
    public interface OnGroupLongClickListener {
        void OnGroupLongClick(int groupPosition);
    }

    public void setOnGroupLongClickListener(OnGroupLongClickListener onGroupLongClickListener) {
        mOnGroupLongClickListener = onGroupLongClickListener;
    }


    /**
     * onChildClick comes from a tap on the child row, onChildClose from its image button.
     */
    public interface OnChildClickListener {
        void onChildClick(int groupPosition,int childPosition);
        void onChildClose(int groupPosition,int childPosition);

    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        mOnChildClickListener = onChildClickListener;
    }

    /**
     * Child long presses only; the child's tap and its image button go through
     * OnChildClickListener.
     */
    public interface OnChildLongClickListener {
        void OnChildLongClick(int groupPosition,int childPosition);
    }

    public void setOnChildLongClickListener(OnChildLongClickListener onChildLongClickListener) {
        mOnChildLongClickListener = onChildLongClickListener;
    }

}
