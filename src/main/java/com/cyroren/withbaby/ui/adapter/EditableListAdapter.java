/*
 * Backs a list of strings whose rows can be selected or, in edit mode, deleted. getView tags each
 * row and its delete button with the row position and makes the adapter their click handler.
 * onClick reads the position back from the tag and tells the two views apart by id. Selection
 * index, edit mode and selectability are state that getView reads for every row, which is why each
 * of those setters calls notifyDataSetChanged. Registered listeners are told about selections and
 * deletions.
 */
package com.cyroren.withbaby.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyroren.withbaby.R;

import java.util.List;

public class EditableListAdapter extends ArrayAdapter<String> implements View.OnClickListener
{
	boolean          mIsEditable              = false;
	boolean          mIsSelectable            = true;
	OnBMItemDeletedListener mBMItemDeletedListener     = null;
	OnBMItemSelectedListener mBMItemSelectedListener = null;
	/**
	 * Position of the selected row, -1 for none; onClick keeps it in step with deletions.
	 */
	int mSelectedItemIndex = -1;
	
	public EditableListAdapter(Context context, int textViewResourceId, List<String> objects)
	{
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are reused, so every piece of state below is set on each call, not only when a row
		// is inflated.
		if(convertView == null)
		{
			LayoutInflater oInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = oInflater.inflate(R.layout.editable_list_item, null);
		}

		// ListItem Container
		convertView.setTag(Integer.valueOf(position));
		// A row click selects only if the row root carries the EditableListItem id that onClick
		// switches on.
		convertView.setOnClickListener(this);
		
		// ListItem Label
		TextView lItemLabel = (TextView) convertView.findViewById(R.id.ListItemLabel);
		lItemLabel.setText(getItem(position));
		
		// ListItem Button
		Button lDeleteButton = (Button) convertView.findViewById(R.id.ItemDeleteButton);
		lDeleteButton.setOnClickListener(this);
		lDeleteButton.setTag(Integer.valueOf(position));
		
		// ListItem Selected Icon
		ImageView lSelectedItemIcon = (ImageView) convertView.findViewById(R.id.EditableItemSelectedIcon);
		// The icon shows only on the selected row, and only while selection is enabled and edit
		// mode is off; e.g. with row 2 selected in edit mode, it is hidden on every row.
		if (mSelectedItemIndex != -1 && mIsSelectable)
		{
			if (mSelectedItemIndex == position && mIsEditable == false)
			{
				lSelectedItemIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				lSelectedItemIcon.setVisibility(View.GONE);
			}
		}
		else
		{
			lSelectedItemIcon.setVisibility(View.GONE);
		}
		
		// ListItem Visual State
		if(mIsEditable)
		{
			lDeleteButton.setVisibility(View.VISIBLE);
		}
		else 
		{
			lDeleteButton.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Switching edit mode redraws the rows, toggling the delete buttons and the selection icon
	 * together.
	 */
	public void setEditable(boolean aEditable)
	{
		mIsEditable = aEditable;
		notifyDataSetChanged();
	}
	public void setSelectable(boolean aSelectable)
	{
		mIsSelectable = aSelectable;
		notifyDataSetChanged();
	}	
	
	/**
	 * Sets the highlight without calling the selection listener; -1 clears it.
	 */
	public void setSelectedItem(int aItemIndex)
	{
		mSelectedItemIndex = aItemIndex;
		notifyDataSetChanged();
	}	
	
	/**
	 * Listener setters do not redraw; a null listener is skipped in onClick.
	 */
	public void setOnBMItemDeletedListener(OnBMItemDeletedListener aListener)
	{
		mBMItemDeletedListener = aListener;
	}	
	
	public void setOnBMItemSelectedListener(OnBMItemSelectedListener aListener)
	{
		mBMItemSelectedListener = aListener;
	}
	
	public interface OnBMItemDeletedListener
	{
		public void onBMItemDeleted(int aItemPosition);
	}	
	
	public interface OnBMItemSelectedListener
	{
		public void onBMItemSelected(int aItemPosition);
	}
	
	@Override
	public void onClick(View aView)
	{
		switch(aView.getId())
		{
			case(R.id.EditableListItem):
		 		// The selection moves even in edit mode, but the listener hears of it only outside
		 		// edit mode.
		 		mSelectedItemIndex = (Integer)aView.getTag();
				notifyDataSetChanged();
				if (mIsEditable == false && mBMItemSelectedListener != null)
				{
					mBMItemSelectedListener.onBMItemSelected(mSelectedItemIndex);
				}
		 		break;
			case(R.id.ItemDeleteButton):
				int lDeletedItemPosition = (Integer) aView.getTag();
				// Removes the item by its value, so with duplicate strings ArrayAdapter removes
				// the first equal one. The listener gets the position the item had before removal,
				// and mSelectedItemIndex follows its row (-1 when that row is deleted).
				remove(getItem(lDeletedItemPosition));
				// Example: with row 3 selected, deleting row 1 moves the selection to 2, deleting
				// row 3 clears it, and deleting row 5 leaves it at 3.
				if (lDeletedItemPosition < mSelectedItemIndex)
					mSelectedItemIndex--;
				else if (lDeletedItemPosition == mSelectedItemIndex)
					mSelectedItemIndex = -1;
				notifyDataSetChanged();
				if(mBMItemDeletedListener != null) 
				{
					mBMItemDeletedListener.onBMItemDeleted(lDeletedItemPosition);
				}
				break;
			default :
				break;
		}
	}
}
