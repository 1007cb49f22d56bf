/*
 * Implements the search for the school bus list. As an android.widget.Filter, performFiltering
 * builds the matching rows off the UI thread. publishResults then runs on the UI thread, swaps the
 * adapter's busList for those rows and tells the adapter to redraw.
 */
package com.cymevo.visitor.schoolbus;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class CustomFilter extends Filter {

    SchoolBusListAdapter adapter;
    /**
     * The full list that every search scans. Only the adapter's busList is replaced, so a query
     * can be narrowed and then widened again and still find every row.
     */
    List<SchoolBusListModel> filterBusList;

    /**
     * Constructor
     * @param adapter
     * @param filterBusList
     */
    public CustomFilter(SchoolBusListAdapter adapter, List<SchoolBusListModel> filterBusList) {
        this.adapter = adapter;
        this.filterBusList = filterBusList;
    }

    /**
     * method performs filtering
     * Helps to filter listview(ie. searching school bus by school, driver or contact number)
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results=new FilterResults();
        // A null or empty query returns the full list object itself, so clearing the search brings
        // back all rows.
        if (constraint != null && constraint.length() > 0) {
            // The query and the three fields are all upper-cased, so the query "ab" matches a
            // driver named "Abel".
            constraint=constraint.toString().toUpperCase();

            ArrayList<SchoolBusListModel> filters=new ArrayList<SchoolBusListModel>();

            for (int i = 0; i < filterBusList.size(); i++) {

                // A row matches when the query occurs anywhere inside its school name, driver name
                // or contact number.
                if (filterBusList.get(i).getSchool_name().toUpperCase().contains(constraint) ||
                        filterBusList.get(i).getDriver_name().toUpperCase().contains(constraint) ||
                        filterBusList.get(i).getContact_number().toUpperCase().contains(constraint)) {

                    SchoolBusListModel p = filterBusList.get(i);
                    filters.add(p);
                }
            }

            results.count=filters.size();
            results.values=filters;
        }else{
            results.count=filterBusList.size();
            results.values=filterBusList;
        }

        return results;
    }

    /**
     * method publish filter result to the listview through notifyDataSetChanged
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Points the adapter at the result list and calls notifyDataSetChanged so the list view
        // redraws with it.
        adapter.busList = (ArrayList<SchoolBusListModel>) results.values;
        adapter.notifyDataSetChanged();
    }
}
