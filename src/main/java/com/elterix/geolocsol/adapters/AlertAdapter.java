/*
 * Feeds an expandable list of alerts grouped under text headers: the headers list fixes how many
 * groups there are and their order, and the map gives each header's alerts. Group and child
 * lookups both go through headers.get(groupPosition) and then the map. Each bind rewrites every
 * text of a reused or new row, and formats the alert time with the shared df, which the
 * constructor sets to Const.TIME_ZONE.
 */
package com.elterix.geolocsol.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Alert;
import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Binds alerts to an expandable list: one group per header, in the order of the headers list, and
 * under each group the alerts that the map holds for that header.
 */
public class AlertAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> headers;
    private HashMap<String, List<Alert>> children;
    /**
     * Alert times show in Const.TIME_ZONE, like the other lists of the app.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    public AlertAdapter(Context context, List<String> headers, HashMap<String, List<Alert>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
        // Applied before any row is bound, so df formats every alert time in that zone and not in
        // the device's default zone.
        df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map gives null here and the call fails, so the map must
        // hold a list, empty or not, for every header.
        return children.get(headers.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds answers false: an alert gets a new id
        // when a group or row before it is added or removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // The list may pass back a row it built earlier, and a new row is inflated only when it
        // passes none. Every text is set again below, so no value from the row's last use stays on
        // screen.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_alert_group, viewGroup, false);

        TextView header = view.findViewById(R.id.alert_header);
        header.setText(headers.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_alert_item, viewGroup, false);

        TextView carName = view.findViewById(R.id.alert_car_name);
        TextView type = view.findViewById(R.id.alert_type);
        TextView time = view.findViewById(R.id.alert_time);
        TextView message = view.findViewById(R.id.alert_message);

        Alert alert = (Alert) getChild(groupPosition, childPosition);
        carName.setText(alert.getCar_name());
        type.setText(alert.getAlarm_body());
        time.setText(df.format(Utils.getDateFromTimestamp(alert.getAlarm_time())));
        message.setText(alert.getMessage_body());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
