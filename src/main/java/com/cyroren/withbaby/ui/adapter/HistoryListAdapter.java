/*
 * Turns a list of HistoryEvent items into two kinds of list rows: date header rows, and event rows
 * that show a type icon, a type label and a time with an optional duration. Each row's kind comes
 * from an int in the event's bundle. getView picks a builder from that int, and both builders
 * reuse recycled rows through view tags. Section indexing converts between list positions and date
 * sections. It first checks two SparseArrays, which can be inherited from a previous adapter, and
 * otherwise reads the start and end positions stored in each section's bundle, using a binary
 * search to go from a position to its section. Event images and labels are loaded into static maps
 * shared by all instances, while duration strings are cached per instance.
 */
package com.cyroren.withbaby.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.common.entity.HistoryEvent;
import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryListAdapter extends ArrayAdapter<HistoryEvent> implements SectionIndexer {

	/**
	 * Bundle key holding the row kind. When the key is absent, Bundle.getInt returns 0, which
	 * getItemViewType treats as an event row.
	 */
	public static final String VIEW_TYPE_KEY = "com.cyroren.withbaby.ui.adapter.VIEW_TYPE";
	// Alerts (no image) indicates date and ease the recognition of days.
	public static final int VIEW_TYPE_DISABLED_EVENT = 1;
	/**
	 * Kept at 0 so that events with no kind in their bundle become event rows. Both kinds must lie
	 * in 0..VIEW_TYPES_COUNT-1 for ListView recycling.
	 */
	public static final int VIEW_TYPE_ENABLED_EVENT = 0;

	private static final int VIEW_TYPES_COUNT = 2;

	/**
	 * Both static maps are refilled on every construction and read by every instance. Their
	 * initial capacity is the number of enum values.
	 */
	private static final int CACHED_RES_MAP_SIZE = NotificationEventTypeEnum.ALL_VALUES.length;
	/**
	 * Holds only types whose isHasImage is true, and getEnabledEventView reads it only for those
	 * types.
	 */
	private static final Map<NotificationEventTypeEnum, Drawable> CACHED_EVENT_IMAGES = new HashMap<NotificationEventTypeEnum, Drawable>(
																																								 CACHED_RES_MAP_SIZE);
	private static final Map<NotificationEventTypeEnum, String>   CACHED_EVENT_TEXT = new HashMap<NotificationEventTypeEnum, String>(
																																																		CACHED_RES_MAP_SIZE);

	/**
	 * Keys on section items giving the first and last list positions of the section, both
	 * inclusive. binarySearchAlgorythm relies on the sections being ordered by these ranges
	 * without overlap.
	 */
	public static final String VIEW_SECTIONS_START_INDEX_KEY = "com.cyroren.withbaby.ui.adapter.VIEW_SECTIONS_START_INDEX";
	public static final String VIEW_SECTIONS_END_INDEX_KEY = "com.cyroren.withbaby.ui.adapter.VIEW_SECTIONS_END_INDEX";

	private LayoutInflater mInflater;
	private final String   DURATION_STR;
	private List<HistoryEvent> mSections;

	/**
	 * Maps a duration in seconds to its formatted suffix. It is per instance because the suffix
	 * embeds DURATION_STR.
	 */
	private final SparseArray<String> DURATION_STRING_CACHED_VALUES = new SparseArray<String>();

	/**
	 * Lookups that are checked before the bundle-based fallbacks. Both are carried over from
	 * oldAdapter, so entries stored in them outlive a replaced adapter.
	 */
	public final SparseArray<Integer> SECTION_INDEX_FOR_EVENTS_INDEX;
	public final SparseArray<Integer> EVENTS_INDEX_FOR_SECTIONS_INDEX;

	public HistoryListAdapter(Context context, int textViewResourceId, List<HistoryEvent> data, List<HistoryEvent> sections ,HistoryListAdapter oldAdapter) {
		super(context, textViewResourceId, data);
		mSections = sections;
		mInflater = LayoutInflater.from(context);
		DURATION_STR = context.getString(R.string.ALERTE_DUREE);
		// Shares the old adapter's SparseArray objects themselves, so any entry added through
		// either adapter is visible to both.
		if(oldAdapter != null){
			SECTION_INDEX_FOR_EVENTS_INDEX = oldAdapter.SECTION_INDEX_FOR_EVENTS_INDEX;
			EVENTS_INDEX_FOR_SECTIONS_INDEX = oldAdapter.EVENTS_INDEX_FOR_SECTIONS_INDEX;
		}else{
			SECTION_INDEX_FOR_EVENTS_INDEX = new SparseArray<Integer>();
			EVENTS_INDEX_FOR_SECTIONS_INDEX = new SparseArray<Integer>();
		}

		// Repeated construction leaves one entry per type, because put overwrites the previous
		// value.
		cacheResources(context);
	}
	public HistoryListAdapter(Context context, int textViewResourceId, List<HistoryEvent> data, List<HistoryEvent> sections) {
		this(context, textViewResourceId, data, sections,null);
		
		
	}

	/**
	 * For every enum value this caches the label text, and it caches the drawable only when the
	 * type has an image.
	 */
	private static final void cacheResources(Context context) {
		Resources resources = context.getResources();
		for (NotificationEventTypeEnum eventType : NotificationEventTypeEnum.ALL_VALUES) {
			if (eventType.isHasImage()) {
				CACHED_EVENT_IMAGES.put(eventType, resources.getDrawable(eventType.getDrawableId()));
			}
			CACHED_EVENT_TEXT.put(eventType, context.getString(eventType.getTextId()));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final int viewTypeForPosition = getItemViewType(position);
		final View result;
		// Any kind other than VIEW_TYPE_DISABLED_EVENT, including 0, builds an event row.
		switch (viewTypeForPosition) {
			case VIEW_TYPE_DISABLED_EVENT:
				result = getDisabledEventView(position, convertView, parent);
				break;
			case VIEW_TYPE_ENABLED_EVENT:
			default:
				result = getEnabledEventView(position, convertView, parent);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// TODO : computing this value inside HistoryEvent instead (when list is constructed)
		HistoryEvent object = getItem(position);
		Integer viewTypeValue = object.getBundle().getInt(VIEW_TYPE_KEY);
		// A missing key (0) or a negative value becomes VIEW_TYPE_ENABLED_EVENT. For example, 1
		// gives a header row and 0 gives an event row.
		return (viewTypeValue > 0) ? viewTypeValue : VIEW_TYPE_ENABLED_EVENT;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES_COUNT;
	}

	/**
	 * Sections are real displayed date sections (groups of alerts happened the same day).
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		// The section objects are the HistoryEvent date items themselves.
		return mSections.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {

		int pos = 0;
		// An index outside 0..size-1 yields position 0, so fast-scrolling past either end lands on
		// the first row.
		if (sectionIndex < mSections.size() && sectionIndex > -1) {
			final Integer posToSectionIndex = EVENTS_INDEX_FOR_SECTIONS_INDEX.get(sectionIndex);
			if(posToSectionIndex != null){
				pos = posToSectionIndex.intValue();
			}else{
				// TODO : the value in HistoryEvent should be an Integer (no 'unboxing' needed).
				pos = mSections.get(sectionIndex).getBundle().getInt(VIEW_SECTIONS_START_INDEX_KEY);
			}
		}
		return pos;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {
		// SparseArray.get returns null for an uncached position, which sends the lookup to the
		// binary search.
		final Integer sectionIndex = SECTION_INDEX_FOR_EVENTS_INDEX.get(position);
		int result ;
		if(sectionIndex != null){
			result = sectionIndex.intValue();
		}else{
			result = binarySearchAlgorythm(position);
		}
		return result;
	}

	/**
	 * Finds the section whose start/end index range contains the position.
	 * @return the section index, or -1 if none matches.
	 */
	private int binarySearchAlgorythm(int position) {
		int result = -1;
		int i = 0;
		int j = mSections.size() - 1;
		while(i <= j){
			// Written as i + (j-i)/2 rather than (i+j)/2, which keeps the sum from overflowing.
			int mid = i + ((j-i) / 2);
			int midStart = mSections.get(mid).getBundle().getInt(VIEW_SECTIONS_START_INDEX_KEY);
			int midEnd = mSections.get(mid).getBundle().getInt(VIEW_SECTIONS_END_INDEX_KEY);
			// With sections [0..3], [4..9] and [10..12], position 7 hits mid 1 and returns 1.
			// Position 13 moves i past j and returns -1.
			if(position < midStart){
				j = mid - 1 ;
			}else if(position > midEnd){
				i = mid + 1 ;
			}else{
				result = mid;
				break; //result is found, so we break the loop.
			}
		}
		return result;
	}
	
	private View getEnabledEventView(int position, View convertView, ViewGroup parent) {
		final HistoryEventHolder holder;
		final View result;
		// A new row gets a holder as its tag. A recycled row is assumed to hold a
		// HistoryEventHolder, since ListView passes only a convertView of the same view type.
		if (convertView == null) {
			result = mInflater.inflate(R.layout.fragment_history_listview_event_item, parent, false);
			holder = new HistoryEventHolder();
			holder.mHistoryEventTypeIcon = (ImageView) result.findViewById(R.id.mHistoryEventTypeIcon);
			holder.mHistoryEventTimeAndDuration = (TextView) result.findViewById(R.id.mmHistoryEventTimeAndDuration);
			holder.mHistoryEventTypeText = (TextView) result.findViewById(R.id.mHistoryEventTypeText);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (HistoryEventHolder) result.getTag();
		}

		HistoryEvent event = getItem(position);
		NotificationEventTypeEnum eventType = event.getEventType();
		// Types without an image clear the icon, so a recycled row shows no earlier image.
		if (eventType.isHasImage()) {
			holder.mHistoryEventTypeIcon.setImageDrawable(CACHED_EVENT_IMAGES.get(eventType));
		} else {
			// Types without an image clear the icon, so a recycled row never keeps an earlier
			// image.
			holder.mHistoryEventTypeIcon.setImageDrawable(null);
		}
		holder.mHistoryEventTypeText.setText(CACHED_EVENT_TEXT.get(eventType));
		String timeAndDurationString = getTimeAndDurationString(event.getEventDate(), event.getEventDuration());
		holder.mHistoryEventTimeAndDuration.setText(timeAndDurationString);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so neither headers nor events can be clicked or
		// selected.
		return false;
	}

	private View getDisabledEventView(int position, View convertView, ViewGroup parent) {
		final TextView holder;
		final View result;
		if (convertView == null) {
			result = mInflater.inflate(R.layout.fragment_history_listview_date_item, parent, false);
			// In header rows the tag is the TextView itself rather than a holder, and the cast
			// below depends on that.
			holder = (TextView) result.findViewById(R.id.historyEventDate);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (TextView) result.getTag();
		}
		HistoryEvent eventDate = getItem(position);
		// Header text is the event's date formatted as day, month name and year.
		holder.setText(BMConstants.TIME_FORMAT_DD_MMMM_YYYY.format(eventDate.getEventDate()));
		return result;
	}

	/**
	 * Caches the child views of an event row so a recycled row skips findViewById.
	 */
	class HistoryEventHolder {

		ImageView mHistoryEventTypeIcon;
		TextView mHistoryEventTimeAndDuration;
		TextView mHistoryEventTypeText;
	}

	/**
	 * For example, a duration of 3725 gives h=1, m=2, s=5 and the suffix " (LABEL : 1 h 2 m 5 s)"
	 * after the hour-minute time. A duration of 0 gives an empty suffix, and that result is cached
	 * too.
	 */
	protected String getTimeAndDurationString(Date time, int eventDuration) {
		final StringBuilder timeAndDurationBuilder;
		String timeStr = BMConstants.TIME_FORMAT_KK_MM.format(time);
		String durationStr = DURATION_STRING_CACHED_VALUES.get(eventDuration);
		if (durationStr == null) {
			int h = eventDuration / 3600;
			int m = (eventDuration % 3600) / 60;
			// The seconds remaining after whole hours and minutes, which is always in 0..59.
			int s = ((eventDuration % 3600) % 60) % 60;
			boolean hasH = h > 0;
			boolean hasM = m > 0;
			boolean hasS = s > 0;
			StringBuilder timeBuilder = new StringBuilder();
			if (hasH) {
				timeBuilder.append(h).append(" h");

			}
			if (hasM) {
				if (hasH) {
					timeBuilder.append(" ");
				}
				timeBuilder.append(m).append(" m");

			}
			if (hasS) {
				if (hasH || hasM) {
					timeBuilder.append(" ");
				}
				timeBuilder.append(s).append(" s");
			}
			StringBuilder durationBuilder = new StringBuilder();
			// A zero or negative duration produces no parts, so only the time is shown.
			if (timeBuilder.length() > 0) {
				durationBuilder.append(" ").append("(").append(DURATION_STR).append(" ").append(":").append(" ").append(timeBuilder).append(")");
			}
			durationStr = durationBuilder.toString();
			DURATION_STRING_CACHED_VALUES.put(eventDuration, durationStr);
		}
		timeAndDurationBuilder = new StringBuilder(timeStr);
		timeAndDurationBuilder.append(durationStr);
		return timeAndDurationBuilder.toString();
	}

}
