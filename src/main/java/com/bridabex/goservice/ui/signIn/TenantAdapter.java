/*
 * Feeds tenant suggestions to an autocomplete view by filtering a full copy of the tenant list on
 * name. getView, getCount and getItem read only the suggestions list, which nameFilter replaces
 * after each filter pass. The ArrayAdapter's own list starts empty and is refilled with the same
 * matches, so the base class sees them too. updateList swaps the source list and empties
 * suggestions without notifying, so the dropdown shows nothing until the next filter pass.
 */
package com.bridabex.goservice.ui.signIn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bridabex.goservice.data.response.TenantsItem;

import java.util.ArrayList;
import java.util.List;

class TenantAdapter extends ArrayAdapter<TenantsItem> {
    Context context;
    /**
     * Layout inflated for each row; getView writes the tenant name into its android.R.id.text1
     * view when that view exists.
     */
    int resource;
    /**
     * tempItems is the list filtered against; suggestions holds the current matches the dropdown
     * shows.
     */
    List<TenantsItem> items, tempItems, suggestions;

    TenantAdapter(Context context, int resource, List<TenantsItem> items) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        /**
         * Suggestion items will contain suggestion data
         * tempItems will be clone of items list, this will contain all data
         */
        this.items = items;
        tempItems = new ArrayList<>(this.items);
        suggestions = new ArrayList<>();
    }

    void updateList(List<TenantsItem> items) {
        this.items = items;
        tempItems = new ArrayList<>(this.items);
        suggestions = new ArrayList<>();
    }

    @NonNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resource, parent, false);
        }
        // position must be below suggestions.size(); a null entry leaves the recycled view's old
        // text in place.
        TenantsItem tenant =  suggestions.get(position);
        if (tenant != null) {
            TextView lblName = view.findViewById(android.R.id.text1);
            if (lblName != null)
                lblName.setText(tenant.getName());
        }
        return view;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public TenantsItem getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        if(suggestions.size()>0 && (position<suggestions.size()))
            return suggestions.get(position);
        else return null;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter nameFilter = new Filter() {
        // The chosen tenant's name is the text the autocomplete box shows after a pick.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((TenantsItem) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Case-insensitive substring match: "ab" matches "Lab". A tenant with a null name
                // throws. The matches go to a new list on the filter's worker thread; suggestions
                // takes it in publishResults, on the main thread.
                List<TenantsItem> matches = new ArrayList<>();
                for (TenantsItem item : tempItems) {
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        matches.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;
            } else {
                // A null constraint returns results with null values, which publishResults
                // ignores, keeping the previous suggestions.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With zero matches suggestions becomes empty, so getCount returns 0, but the base
            // list is left as it was and no change is notified. Filtering "ab" over Lab, Cab and
            // Dog gives count 2, so the base list is cleared and refilled with Lab and Cab.
            List<TenantsItem> filterList = (ArrayList<TenantsItem>) results.values;
            if (filterList != null) suggestions = filterList;
            if (filterList != null && results.count > 0) {
                clear();
                for (TenantsItem item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
