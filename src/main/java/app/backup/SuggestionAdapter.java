/*
 * Feeds an autocomplete dropdown from a fixed list of names. Its Filter keeps the entries that
 * contain the typed text, ignoring case. publishResults swaps in the result list. getCount reports
 * itemCount, which is refreshed only in notifyDataSetChanged, so the visible count follows the
 * filtered list once a notify has run. When a suggestion is chosen, the matching id in the shared
 * ExpiringMap gets setExpiryMillis.
 */
package app.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

/**
 * Shown in autocomplete list.
 */
public class SuggestionAdapter extends ArrayAdapter<String>{
	/**
	 * Maps ids to display names; here it is used only to find and refresh the entry for the chosen
	 * name.
	 */
	ExpiringMap<Long, String> idToName;
	/**
	 * allItems is the full list and is not changed after the constructor; visibleItems is replaced
	 * by each filter result.
	 */
	private ArrayList<String> allItems;
	private ArrayList<String> visibleItems;
	/**
	 * Starts at 0, so the dropdown shows no rows until the first filter result is published.
	 */
	private int itemCount = 0;
	
	public SuggestionAdapter(Context context, int view, String[] items, ExpiringMap<Long, String> idToName) {
		super(context, R.layout.cu_sugestion_list_item, items);
		this.idToName = idToName;
		
		visibleItems = new ArrayList<String>();
		allItems = new ArrayList<String>();
		
		for (int i = 0; i < items.length; i++) {
			visibleItems.add(items[i]);
			allItems.add(items[i]);
		}
	}
	
	@Override
	public String getItem(int position) {
		// Positions past the end of the visible list return an empty string instead of throwing.
		if(visibleItems.isEmpty() || position >= visibleItems.size()){
			return "";
		}
		
		return visibleItems.get(position);
	}
	
	@Override
	public int getCount() {
		return itemCount;
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter(){

			@Override
			public String convertResultToString(Object resultValue) {
				//should update ExpiringMap
				
				for(long k : idToName.keySet()){
					
					// Names are compared after trimming, so a choice of "Ann " matches a stored
					// "Ann". Only the first matching key is refreshed, and nothing changes when no
					// name matches.
					if(idToName.get(k).trim().equals(resultValue.toString().trim())){
						idToName.setExpiryMillis(k);
						break;
					}
				}
				
				return (String)resultValue;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults( CharSequence constraint, FilterResults results) {
				// With a null constraint, results.values is null, so the previous visible list is
				// kept and the adapter is invalidated.
				if(results != null && results.values != null){
					visibleItems = (ArrayList<String>)results.values;
					// An empty result calls notifyDataSetChanged first so itemCount drops to 0
					// before the adapter is invalidated below.
					if(visibleItems.size() == 0){
						notifyDataSetChanged();
					}
				}
				if(results != null && results.count > 0){
					notifyDataSetChanged();
				}else{
					notifyDataSetInvalidated();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();

				if(constraint != null){
					// Filtering reads a clone, so it never iterates the shared allItems list
					// directly.
					ArrayList<String> items = (ArrayList<String>)allItems.clone();

					ArrayList<String> filteredItems = new ArrayList<String>();

					String pattern = constraint.toString().toLowerCase();
					if(!pattern.isEmpty()){
						pattern = ".*" + pattern.toLowerCase() + ".*";
					}else{
						pattern = ".*";
					}
					pattern = pattern.toLowerCase();

					for(int k = 0; k < items.size(); k++){
						// This is a case-insensitive substring test: "an" matches "Anna" and
						// "JoAnn". An empty constraint matches every item, because every string
						// contains "".
						if(items.get(k).toLowerCase().contains(constraint.toString().toLowerCase())){
							filteredItems.add(items.get(k));
						}
					}

					results.values = filteredItems;
					results.count = filteredItems.size();
				}
				return results;
			}

		};
		return filter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View rowView;
		String nextItem = getItem(position);
		// Recycled rows are reused, and only the text is reset, so each row shows its own item.
		if(convertView == null){
			LayoutInflater vi = LayoutInflater.from(getContext());
			rowView = vi.inflate(R.layout.cu_sugestion_list_item, parent, false);
		}else{
			rowView = convertView;
		}
		TextView tv =  rowView.findViewById(R.id.cu_name_tv);
		if(tv != null){
			tv.setText(nextItem);
		}
		return rowView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// itemCount is refreshed here before the superclass notifies the list, so getCount agrees
		// with visibleItems from this point on.
		itemCount = visibleItems.size();
		super.notifyDataSetChanged();
	}
}
