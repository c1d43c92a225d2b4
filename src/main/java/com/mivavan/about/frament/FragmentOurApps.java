/*
 * Fills the list from the our_app_names string array and, on a tap, passes the entry at the same
 * index in our_app_packages to Intents.startMarketAppActivity. The two arrays are paired only by
 * position, so they must keep the same length and order.
 */
package com.mivavan.about.frament;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivavan.about.Intents;
import com.mivavan.about.R;

/**
 * About page listing the maker's apps; a tap opens the app's store page.
 */
public class FragmentOurApps extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lib_fragment_ourapps, container, false);
        ListView list = (ListView) v.findViewById(R.id.lv_ourapps);
        // Each name becomes one plain text row, in array order.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.our_app_names)));
        list.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The packages array is read again on each tap, and the tapped row's position indexes it
        // directly.
        Intents.startMarketAppActivity(getActivity(),
                getResources().getStringArray(R.array.our_app_packages)[position]);
    }
}
