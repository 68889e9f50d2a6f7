package name.bralarel.sunrisealarm.changelocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the place field: the places the platform geocoder knows by the typed text. Each
 * row shows a place's name and carries its GeoPoint as the view tag. The filter runs on a worker
 * thread and first tells the callback of the typed text. The screen has a geocoder only when it
 * has this adapter.
 */
public class PlacesAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_SUGGESTIONS = 5;

    private final Context context;
    private final AddressCallback callback;
    /** The screen's geocoder, for the suggestions and for the screen's lookups. */
    final Geocoder geocoder;
    private List<String> names = new ArrayList<String>();
    private List<GeoPoint> points = new ArrayList<GeoPoint>();

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The text view filters with null once its text is too short, i.e. when it is empty.
            String text = constraint == null ? "" : constraint.toString();
            callback.onAddressChanged(text);

            List<String> foundNames = new ArrayList<String>();
            List<GeoPoint> foundPoints = new ArrayList<GeoPoint>();
            if (text.trim().length() > 0) {
                for (Address address : GeocoderTask.findAddresses(geocoder, text, MAX_SUGGESTIONS)) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        foundNames.add(GeocoderTask.nameOf(address));
                        foundPoints.add(new GeoPoint(address.getLatitude(), address.getLongitude()));
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = new Object[]{foundNames, foundPoints};
            results.count = foundNames.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] found = (Object[]) results.values;
            names = (List<String>) found[0];
            points = (List<GeoPoint>) found[1];
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public PlacesAdapter(Context context, AddressCallback callback) {
        this.context = context;
        this.callback = callback;
        this.geocoder = new Geocoder(context);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        view.setText(names.get(position));
        view.setTag(points.get(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
