/*
 * Shows a list of strings, each with a radio button, and keeps a single selection as an index in
 * selected. A click on a row stores that row's index and calls setCheckedItem, whose
 * notifyDataSetChanged makes getView check only the matching row. The radios array holds
 * RadioButtons made in the constructor, which are separate from the inflated row buttons, so the
 * visible state comes from selected. getCheckedItem returns the chosen text, or "" when nothing is
 * chosen.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;

public class AdapterRadioButtons extends ArrayAdapter{

		String[] items;
		RadioButton[] radios;
		Context mContext;

		/**
		 * -1 means nothing has been selected yet.
		 */
		int selected = -1;

		public AdapterRadioButtons(Context context, int textViewResourceId, String[] items) {
			super(context, textViewResourceId, items);

			this.mContext = context;
			this.items = items;
			radios = new RadioButton[items.length];

			for(int i = 0; i < this.items.length; i++){

				radios[i] = new RadioButton(mContext);
				radios[i].setTag(i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(inflater != null){

				// A recycled row is reused only if its tag matches this position; otherwise a new
				// row is inflated.
				if(convertView == null || ((Integer)convertView.getTag()) != position) {

					convertView = inflater.inflate(R.layout.list_item_radio_and_text, parent, false);
					convertView.setTag(position);

					convertView.findViewById(R.id.rbRadio).setTag(position);
					convertView.findViewById(R.id.tvValue).setTag(position);
					((TextView) convertView.findViewById(R.id.tvValue)).setText(items[position]);
				}

				((RadioButton) convertView.findViewById(R.id.rbRadio)).setChecked(selected == position? true : false);

				convertView.setOnClickListener(itemView -> {

					selected = (Integer) itemView.getTag();
					Utils.Loge("ARB", "Clicked on " + items[selected]);

					//first remove all selections:
					for(RadioButton rb : radios){
						rb.setChecked(false);
					}

					setCheckedItem(selected);
				});

				return convertView;
			}

			return super.getView(position, convertView, parent);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		public String getCheckedItem(){

			return selected >= 0? items[selected] : "";
		}

		/**
		 * position must be between 0 and items.length - 1, or indexing radios throws.
		 */
		public void setCheckedItem(int position){

			selected = position;
			radios[position].setChecked(true);
			notifyDataSetChanged();
		}
	}
