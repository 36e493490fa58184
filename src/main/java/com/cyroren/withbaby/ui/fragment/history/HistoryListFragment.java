/*
 * Loads history events from a web service for a date window, groups them by day behind section
 * entries, and shows them in a list with a "more" footer and an action-bar refresh button.
 * onResume, the refresh button and the footer all go through getHistoryEventsFromWs, which sets
 * callbackState so that doAfterWSExecution knows which reply it is handling. A history reply
 * reaches showHistoryEvents, which merges the page into mEvents and rebuilds the sectioned lists
 * and the adapter. mStatus decides whether the refresh button or the progress bar is shown. The
 * normalEventsLoad/moreEventsLoad pair decides whether a page is prepended as a newer load or
 * appended as an older one.
 */
package com.cyroren.withbaby.ui.fragment.history;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.common.entity.HistoryEvent;
import com.cyroren.withbaby.ui.adapter.HistoryListAdapter;
import com.cyroren.withbaby.ui.fragment.BaseTabFragment;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.webservice.async.BMInfoAssociationsAsyncTask;
import com.cyroren.withbaby.webservice.async.ComputeRtmpUrlAsyncTask;
import com.cyroren.withbaby.webservice.async.HistoryEventsAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.HistoryEventsData;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Each task created here gets this fragment as its listener, so one callback receives history,
 * association and RTMP replies alike; callbackState separates them.
 */
public class HistoryListFragment extends BaseTabFragment implements CallbackAfterExecutionListener<HistoryEventsData>,
																	View.OnClickListener {

	public static final String TAG = "HistoryFragment";

	/**
	 * Only fills the no-events message; the load window itself comes from
	 * AppUtils.getDateTwoWeeksAgo.
	 */
	private static final int DEFAULT_NR_OF_DAYS_FOR_NO_EVENTS = 14;
	private static final String RESULT_MUST_NOT_BE_NULL = "Result must not be null";
	private static final String WEB_SERVICE_FAILED_WITH_ERROR = "The web service failed with error : ";

	private HistoryListAdapter mHistoryListAdapter;
	private HistoryEventsAsyncTask mHistoryAsyncTask;

	private Date mStartDate;
	private Date mEndDate;
	/**
	 * mEvents collects every loaded page; mEventWithSections is the flat list the adapter shows,
	 * with section entries interleaved; mSections holds the section entries alone. The last two
	 * are rebuilt from mEvents on every successful reply.
	 */
	private List<HistoryEvent> mEvents;
	private List<HistoryEvent> mEventWithSections;
	private List<HistoryEvent> mSections;

	private ListView mListView;
	private View mMoreEventsFooter;
	private ProgressBar mMoreEventsLoading;
	private TextView mMoreEventsText;
	private TextView mHistoryNoEvent;

	private int selectedDeviceIndex = -1;

	/**
	 * FINISHED shows the refresh button; any other value shows the progress bar instead (see
	 * handleOptionsMenu).
	 */
	private AsyncTask.Status mStatus = AsyncTask.Status.FINISHED;

	/**
	 * Always set together by setNormalTypeOfEventsLoad, so exactly one is true: normal for a first
	 * load or refresh, more for an older page from the footer.
	 */
	private boolean normalEventsLoad = true;
	private boolean moreEventsLoad = false;

	private String NO_EVENTS_FOR_X_DAYS;
	private View mView;
	private boolean mShouldLoadData;
	/**
	 * End date of the last successful normal load, or null until one finishes; a refresh starts
	 * from here.
	 */
	private Date lastLoadTime;
	private ImageButton mRefreshButton;
	/**
	 * Set before each task is started and read by doAfterWSExecution to route the reply.
	 */
	private int callbackState = NOT_WAITING;
	private long timeWsEnd;
	private long timeWsStart;
	private long timeLoadScreenEnd;

	public HistoryListFragment() {
		// A retained instance keeps its fields, such as mEvents, across activity re-creation;
		// onCreateView runs again, but onCreate does not.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEvents = new ArrayList<HistoryEvent>();
		mEventWithSections = new ArrayList<HistoryEvent>();
		mSections = new ArrayList<HistoryEvent>();

		mShouldLoadData = true;

		resetStartAndEndDate();

		lastLoadTime = null;
		mStatus = AsyncTask.Status.FINISHED;
		String noEventForXDaysFormat = getString(R.string.NO_EVENT_FOR_THE_LAST_i_DAYS);
		// The format string receives the number 14 for its placeholder.
		NO_EVENTS_FOR_X_DAYS = String.format(noEventForXDaysFormat, DEFAULT_NR_OF_DAYS_FOR_NO_EVENTS);

		// Remembers the current device so onResume can tell whether the selection changed.
		assignSelectedDevice();
	}

	private void resetStartAndEndDate() {
		mEndDate = new Date();
		mStartDate = AppUtils.getDateTwoWeeksAgo(mEndDate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_history, container, false);

		mListView = (ListView) mView.findViewById(R.id.historyListview);
		mHistoryNoEvent = (TextView) mView.findViewById(R.id.historyNoEvent);
		mHistoryNoEvent.setText(NO_EVENTS_FOR_X_DAYS);

		mMoreEventsFooter = inflater.inflate(R.layout.fragment_history_listview_footer_more_events, null);
		mMoreEventsLoading = (ProgressBar) mMoreEventsFooter.findViewById(R.id.historyMoreLoading);
		mMoreEventsText = (TextView) mMoreEventsFooter.findViewById(R.id.historyMoreEvents);
		mMoreEventsFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any load still running is cancelled before the older page is requested, so two
				// replies are not merged out of order.
				if (!mHistoryAsyncTask.isCancelled()) {
					mHistoryAsyncTask.cancel(true);
				}
				mMoreEventsText.setVisibility(View.GONE);
				mMoreEventsLoading.setVisibility(View.VISIBLE);

				// The window moves back: the old start becomes the new end, and the new start is
				// computed from it by the same helper.
				mEndDate = mStartDate;
				mStartDate = AppUtils.getDateTwoWeeksAgo(mStartDate);

				setNormalTypeOfEventsLoad(false);

				getHistoryEventsFromWs(mStartDate, mEndDate);
			}

		});

		// Rebuilds the lists and the load state if they are absent, so a later reply never adds to
		// a null list.
		if (mEvents == null) {
			mEvents = new ArrayList<HistoryEvent>();
			mEventWithSections = new ArrayList<HistoryEvent>();
			mSections = new ArrayList<HistoryEvent>();
			mShouldLoadData = true;
			lastLoadTime = null;
			resetStartAndEndDate();
		}

		// The adapter is built over the current sectioned lists; the previous adapter instance is
		// handed to the new one as its last argument.
		mHistoryListAdapter = new HistoryListAdapter(getActivity(), 0, mEventWithSections, mSections,
				mHistoryListAdapter);

		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set.
		mListView.addFooterView(mMoreEventsFooter);
		mListView.setAdapter(mHistoryListAdapter);

		return mView;
	}

	/**
	 * Set the variables normalEventsLoad and moreEventsLoad
	 * 
	 * @param isNormalEventsLoad
	 */
	private void setNormalTypeOfEventsLoad(boolean isNormalEventsLoad) {
		normalEventsLoad = isNormalEventsLoad;
		moreEventsLoad = !isNormalEventsLoad;
	}

	@Override
	public Object getSystemService(String name) {
		return getActivity().getSystemService(name);
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpActionBar();

		// Reloads on the first resume or after a device switch; mEvents and the window are reset
		// so events from two devices never mix.
		if (mShouldLoadData || isSelectedDeviceDifferent()) {
			mShouldLoadData = false;
			assignSelectedDevice();

			mEvents = new ArrayList<HistoryEvent>();
			resetStartAndEndDate();
			lastLoadTime = null;

			setNormalTypeOfEventsLoad(true);
			getHistoryEventsFromWs(mStartDate, mEndDate);
		}
		// Runs on every resume so the button and progress bar match mStatus.
		handleOptionsMenu();
	}

	private void setUpActionBar() {
		ImageButton refreshButton = (ImageButton) getSherlockActivity().findViewById(R.id.ActionBarRefreshButton);

		if (refreshButton != null) {
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(this);
		}

	}

	private void handleOptionsMenu() {
		boolean showRefreshButton = mStatus == AsyncTask.Status.FINISHED;
		handleOptionsMenuByStatus(showRefreshButton);
	}

	private void handleOptionsMenuByStatus(boolean showRefreshButton) {
		boolean showProgressBar = !showRefreshButton;
		setRefreshButtonVisible(showRefreshButton);
		showHideProgressBar(showProgressBar);
	}

	@Override
	public void doAfterWSExecution(WSResponseContainer<HistoryEventsData> result) {
		// mStatus is set to FINISHED before anything else, so any reply, even a failing one, lets
		// the refresh button come back.
		mStatus = AsyncTask.Status.FINISHED;
		if (result == null) {
			throw new IllegalStateException(RESULT_MUST_NOT_BE_NULL);
		}

		// On an error reply, a login retry may start; then the reply chain goes login, then
		// associations, then RTMP, each step setting the next expected state.
		if (AppUtils.showErrorPopupOnWsResult(getActivity(), result)) {
			if (AppUtils.retryLoginOnWsResult(this, result)) {
				callbackState = WAITING_FOR_LOGIN_WS;
				showProgressBar();
			} else {
				markNotWaiting();
			}
		} else {
			switch (callbackState) {
			case NOT_WAITING:
				break;
			case WAITING_FOR_LOGIN_WS:
				BMInfoAssociationsAsyncTask associationsAsyncTask = new BMInfoAssociationsAsyncTask(this);
				associationsAsyncTask.execute();
				showProgressBar();
				callbackState = WAITING_FOR_ASSOCIATION_WS;
				break;
			case WAITING_FOR_ASSOCIATION_WS:
				final int nrAssociations = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION
						.getNrOfAssociations();
				// With no associations an alert is shown and the chain ends; with associations but
				// no selected device, it ends without the RTMP task.
				if (nrAssociations < 1) {
					AppUtils.showNoDeviceAssociationsAlert(getActivity());
					markNotWaiting();
				} else {
					if (SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected()) {
						ComputeRtmpUrlAsyncTask computeRtmpUrlAsyncTask = new ComputeRtmpUrlAsyncTask(this);
						computeRtmpUrlAsyncTask.execute();
						showProgressBar();
						callbackState = WAITING_FOR_RTMP_INFO_WS;
					} else {
						markNotWaiting();
					}
				}
				break;
			case WAITING_FOR_RTMP_INFO_WS:
				markNotWaiting();
				break;
			case WAITING_FOR_LIST_HISTORY_EVENTS_WS:
				// The timings are only logged.
				timeWsEnd = System.currentTimeMillis();
				Log.d(TAG, "Time passed for WS load:" + (timeWsEnd - timeWsStart));
				showHistoryEvents(result);
				timeLoadScreenEnd = System.currentTimeMillis();
				Log.d(TAG, "Time passed for screen load:" + (timeLoadScreenEnd - timeWsEnd));
				markNotWaiting();
				break;
			default:
				break;
			}
		}
	}

	private void showHistoryEvents(WSResponseContainer<HistoryEventsData> result) {
		HistoryEventsData historyEventsData = result.getEntity();
		if (result.isResultOk() && historyEventsData != null) {
			List<HistoryEvent> events = historyEventsData.getEvents();
			// For an older page, an empty or null page means nothing older exists, so the footer
			// is removed. A non-empty page swaps the footer's spinner back to its text. A null
			// page stops here after updating the menu; an empty one goes on and adds nothing.
			if (moreEventsLoad) {
				if (events == null || events.isEmpty()) {
					mListView.removeFooterView(mMoreEventsFooter);
					if (events == null) {
						handleOptionsMenu();
						return;
					}
				} else {
					mMoreEventsText.setVisibility(View.VISIBLE);
					mMoreEventsLoading.setVisibility(View.GONE);
				}
			}

			// Normal pages are put at the front and remember mEndDate as lastLoadTime; older pages
			// go at the end. The order matters little, because addEventHistorySections sorts
			// mEvents in place.
			if (normalEventsLoad) {
				lastLoadTime = mEndDate;
				// A null page of a normal load or refresh adds nothing.
				if (events != null) {
					mEvents.addAll(0, events);
				}
			} else {
				// Here events is never null, since a null older page returned above.
				mEvents.addAll(events);
			}

			showHideNoEventsText();

			// Sections are rebuilt from the whole of mEvents, so section indexes always match the
			// full list.
			mEventWithSections = new ArrayList<HistoryEvent>();
			mSections = new ArrayList<HistoryEvent>();
			addEventHistorySections(mEvents, mEventWithSections, mSections);
			mHistoryListAdapter = new HistoryListAdapter(getActivity(), 0, mEventWithSections, mSections,
					mHistoryListAdapter);

			// Update the listView with it's current position : keep the scroll
			// position
			int index = mListView.getFirstVisiblePosition();

			if (mListView != null) {
				mListView.setAdapter(mHistoryListAdapter);
				mListView.setSelectionFromTop(index, 0);
			}
			mHistoryListAdapter.notifyDataSetChanged();
			handleOptionsMenu();
		} else {
			// On failure only a log is written; mEvents and the list stay unchanged.
			Log.e(TAG, WEB_SERVICE_FAILED_WITH_ERROR + result.getError());
		}
	}

	/**
	 * Show the no events text if the events list is empty
	 */
	private void showHideNoEventsText() {
		boolean allEventsAreEmpty = mEvents.isEmpty();

		if (allEventsAreEmpty) {
			if (mHistoryNoEvent.getVisibility() != View.VISIBLE) {
				mHistoryNoEvent.setVisibility(View.VISIBLE);
			}
		} else {
			if (mHistoryNoEvent.getVisibility() != View.GONE) {
				mHistoryNoEvent.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		// The refresh button belongs to the activity, so it is hidden when this tab pauses;
		// onResume shows it again through setUpActionBar and handleOptionsMenu.
		setRefreshButtonVisible(false);
		hideProgressBar();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
			default:
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mHistoryAsyncTask is null when the fragment was never resumed, so no load was started.
		if (mHistoryAsyncTask != null && !mHistoryAsyncTask.isCancelled()) {
			mHistoryAsyncTask.cancel(true);
		}
	}

	public void setRefreshButtonVisible(boolean visible) {

		// The lookup is cached after it first succeeds; while the button is not found it is
		// retried on each call.
		if (mRefreshButton == null) {
			mRefreshButton = (ImageButton) getSherlockActivity().findViewById(R.id.ActionBarRefreshButton);
		}

		if (mRefreshButton != null) {
			mRefreshButton.setVisibility(AppUtils.getVisibility(visible));
		}

	}

	/**
	 * Sorts the events and fills the given lists with the events grouped by
	 * day, each group preceded by a section entry.
	 * 
	 * @param newEvents
	 */
	private void addEventHistorySections(List<HistoryEvent> newEvents, List<HistoryEvent> mEventWithSections,
			List<HistoryEvent> mSections) {

		// Also sets mStatus to FINISHED, so the menu drawn after sectioning shows the refresh
		// button.
		mStatus = AsyncTask.Status.FINISHED;
		if (newEvents == null || newEvents.isEmpty()) {
			return;
		}

		int size = newEvents.size();

		// -------------- Reversing the history event list to put them in
		// reverse
		// chronological order
		Collections.sort(newEvents, Collections.reverseOrder());

		int eventsIndex = 0;
		int sectionsIndex = 0;
		int eventIndex = 0;

		HistoryEvent previousEvent = newEvents.get(eventIndex);
		Date previousDate = previousEvent.getEventDate();
		Date currentEventDate;

		HistoryEvent previousHistoryEventSection = newHistoryEventSection(previousDate, eventsIndex, sectionsIndex);

		addEventsWithSections(mEventWithSections, eventsIndex, sectionsIndex, previousHistoryEventSection);
		++eventsIndex;

		addEventsWithSections(mEventWithSections, eventsIndex, sectionsIndex, previousEvent);

		mSections.add(previousHistoryEventSection);

		++eventsIndex;
		++eventIndex;

		// eventsIndex runs one ahead of eventIndex for each section added so far, because it also
		// counts the section entries.
		for (;eventIndex < size;) {

			HistoryEvent currentEvent = newEvents.get(eventIndex);
			currentEventDate = currentEvent.getEventDate();

			// The previous event is more recent than this event => adding a
			// section
			if (BMConstants.DateTimeConstants.DATE_DAY_COMPARATOR.compare(previousDate, currentEventDate) > 0) {

				if (previousHistoryEventSection != null) {
					previousHistoryEventSection.getBundle().putInt(
							HistoryListAdapter.VIEW_SECTIONS_END_INDEX_KEY, eventsIndex - 1);
				}

				++sectionsIndex;
				previousHistoryEventSection = newHistoryEventSection(currentEventDate, eventsIndex, sectionsIndex);
				mSections.add(previousHistoryEventSection);
				addEventsWithSections(mEventWithSections, eventsIndex, sectionsIndex, previousHistoryEventSection);

				previousDate = currentEventDate;

				// We have a new section index, so we need to increment the
				// events index.
				// Note that the increment of eventsIndex has to be done before
				// the addEventsWithSections() below.
				++eventsIndex;
			}

			previousEvent = currentEvent;
			addEventsWithSections(mEventWithSections, eventsIndex, sectionsIndex, previousEvent);

			++eventIndex;
			++eventsIndex;
		}
	}

	/**
	 * Inserts the event at the given index and maps that index to its section.
	 */
	private void addEventsWithSections(List<HistoryEvent> mEventWithSections, int eventsIndex, int sectionsIndex,
			HistoryEvent currentHistoryEvent) {
		// Writes into the maps of the adapter held in mHistoryListAdapter at that moment; in
		// showHistoryEvents that is the adapter from before the rebuild, which is then handed to
		// the new one. eventsIndex always equals the list's size here, so the add appends.
		mHistoryListAdapter.SECTION_INDEX_FOR_EVENTS_INDEX.put(eventsIndex, sectionsIndex);
		mEventWithSections.add(eventsIndex, currentHistoryEvent);
	}

	/**
	 * Get the history events data from BM account and prepare it to be
	 * displayed in the listView
	 */
	private void getHistoryEventsFromWs(Date startDate, Date endDate) {
		// The reply is delivered later on the main thread, so setting callbackState after execute
		// still happens before the reply is routed.
		mStatus = AsyncTask.Status.PENDING;
		mHistoryAsyncTask = new HistoryEventsAsyncTask(this);
		mHistoryAsyncTask.execute(startDate, endDate);
		callbackState = WAITING_FOR_LIST_HISTORY_EVENTS_WS;
		timeWsStart = System.currentTimeMillis();
		mStatus = AsyncTask.Status.RUNNING;
		handleOptionsMenu();
	}

	/**
	 * Helper to create the blocked history event, the bundle and adding the
	 * mapping.
	 * 
	 * @param currentDate
	 *            The current date, used to set the date of the blocked history
	 *            event.
	 * @param eventsIndex
	 *            The current index of the blockedHistoryEvent in the list.
	 * @param sectionsIndex
	 *            The index of the section.
	 * @return The history event blocked on a day.
	 */
	private HistoryEvent newHistoryEventSection(Date currentDate, int eventsIndex, int sectionsIndex) {
		HistoryEvent blockedHistoryEvent = new HistoryEvent();
		// The date is cloned so the section does not share a mutable Date with an event.
		blockedHistoryEvent.setEventDate((Date) currentDate.clone());

		// Maps the section to the list position where it starts; addEventHistorySections later
		// stores the position where it ends in its bundle.
		mHistoryListAdapter.EVENTS_INDEX_FOR_SECTIONS_INDEX.put(sectionsIndex, eventsIndex);

		final Bundle bundle = new Bundle();
		bundle.putInt(HistoryListAdapter.VIEW_TYPE_KEY, HistoryListAdapter.VIEW_TYPE_DISABLED_EVENT);
		bundle.putInt(HistoryListAdapter.VIEW_SECTIONS_START_INDEX_KEY, eventsIndex);
		blockedHistoryEvent.setBundle(bundle);

		return blockedHistoryEvent;
	}

	/**
	 * @return true if the currently selected device is different from the
	 *         previously selected one
	 */
	private boolean isSelectedDeviceDifferent() {
		int currentlySelectedIndex = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION
				.getCurrentlySelectedIndex();
		// Compares the stored index with the one in shared preferences; any difference counts as a
		// switch.
		return selectedDeviceIndex != currentlySelectedIndex;
	}

	private void assignSelectedDevice() {
		selectedDeviceIndex = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex();
	}

	@Override
	public void onClick(View view) {
		// A refresh fetches only what is new since the last normal load. It falls back to the
		// current window when no load has finished. mStartDate stays the oldest day shown, where
		// a "more" load goes on from.
		setNormalTypeOfEventsLoad(true);
		mEndDate = new Date();
		Date lStartDate = mStartDate;
		// Example: if the last normal load ended at time T, a refresh asks for T to now and
		// prepends the result.
		if (lastLoadTime != null) {
			lStartDate = lastLoadTime;
		}
		getHistoryEventsFromWs(lStartDate, mEndDate);
	}

	private void markNotWaiting() {
		// Ends any wait: the progress bar is hidden and later replies are no longer routed to a
		// waiting state.
		hideProgressBar();
		callbackState = NOT_WAITING;
	}

}
