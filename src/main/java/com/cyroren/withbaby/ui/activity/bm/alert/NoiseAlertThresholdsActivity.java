/*
 * Runs a list-based settings screen for the noise alert, with an on/off toggle, a header, a
 * noise-level slider and a clickable duration row. initControls first loads the current enabled
 * flag and duration from the RtmpWrapper singleton's c_noiseEvent fields. The adapter then builds
 * every row from the activity's fields and from RtmpWrapper. User changes arrive through the
 * toggle, slider and value-picker callbacks, and are forwarded to mService only when it is
 * non-null and reports an RTMP connection. After a duration is picked, the list is invalidated so
 * getView redraws the duration text from the updated field.
 */
package com.cyroren.withbaby.ui.activity.bm.alert;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.common.component.ValuePickerDialogFragment;

/**
 * The activity is itself the listener for all four event kinds; the adapter's rows register it
 * through NoiseAlertThresholdsActivity.this.
 */
public class NoiseAlertThresholdsActivity
	extends BaseRTMPActivity
	implements
		AdapterView.OnItemClickListener,
		SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener,
		ValuePickerDialogFragment.OnValueSelectedListener
{
  /**
   * Positions of the activity items
   */
  static public final class ListItem
  {
    /**
     * Row positions in the list. Positions 0 and 2 have no constant, so getView's default branch
     * renders them as empty spacer rows. ITEMS_NUMBER covers positions 0 to 5.
     */
    public static final int    NOISE_ALERT_ON_OFF = 1;
    public static final int    NOISE_LEVEL_SLIDER = 4;
    public static final int    NOISE_DURATION     = 5;
    public static final int    NOISE_LEVEL_HEADER = 3;

    /**
     * The maximum number of Item
     */
    public static final int ITEMS_NUMBER          = 6;

  }

  /**
   * Builds a fresh row on every getView call without reusing convertView. Only the duration row is
   * enabled, so it is the only row that reaches onItemClick.
   */
  class NoiseAlertListAdapter
    implements ListAdapter
  {

    /*
     * (non-Javadoc)
     * @see android.widget.ListAdapter#areAllItemsEnabled()
     */
    public boolean areAllItemsEnabled()
    {
      // Returning false makes ListView ask isEnabled for each position, which restricts clicks and
      // selection to the duration row.
      return false;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.ListAdapter#isEnabled(int)
     */
    public boolean isEnabled(int position)
    {
      // If this item is an action then it is clickable
      return (position==ListItem.NOISE_DURATION);
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount()
    {
      // The row count is fixed and does not depend on any data.
      return ListItem.ITEMS_NUMBER;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position)
    {
      // Rows are built directly from activity fields, so no item objects or ids are exposed.
      return null;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position)
    {
      return 0;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemViewType(int)
     */
    public int getItemViewType(int position)
    {
      return 1;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
      TextView mainContentTextView;
      TextView auxiliarContentTextView;
      View rowView;

      // The position picks both the layout and the content. Each call inflates a new view, so a
      // row always reflects the current field values.
      switch (position)
      {
        case ListItem.NOISE_ALERT_ON_OFF:
          {
            rowView = getLayoutInflater().inflate(
                                                  R.layout.listitem_label_toggle_btn,
                                                  null);
            mainContentTextView = (TextView) rowView.findViewById(R.id.ToggleButtonLabel);
            mainContentTextView.setText(getResources().getText(R.string.BRUIT));
            ToggleButton btn = (ToggleButton) rowView.findViewById(R.id.ListItemToggleButton);
            // The toggle is checked from mNoiseAlertEnabled. The listener is attached only
            // afterwards, so this initial setChecked does not fire onCheckedChanged and send a
            // value to the service.
            btn.setChecked(mNoiseAlertEnabled);
            btn.setOnCheckedChangeListener(NoiseAlertThresholdsActivity.this);
          }
        break;
        case ListItem.NOISE_LEVEL_HEADER:
          {
            rowView = getLayoutInflater().inflate(
                                                  R.layout.listitem_text_text,
                                                  null);
            mainContentTextView = (TextView) rowView.findViewById(R.id.ListItemTextView);
            mainContentTextView.setText(getResources().getText(R.string.ALERTE_BRUIT_MIN));
          }
        break;
        case ListItem.NOISE_LEVEL_SLIDER:
          {
            rowView = getLayoutInflater().inflate(
                                                  R.layout.listitem_slider,
                                                  null);
            SeekBar sliderControl = (SeekBar) rowView.findViewById(R.id.slider);
            // Slider range comes from a resource; onProgressChanged divides by the same resource
            // value when converting back.
            sliderControl.setMax(getResources().getInteger(R.integer.alert_noise_slider_max));

            Log.d("info", "intial noise threshold: " + RtmpWrapper.getInstance().c_noiseEvent_threshold);
            int iMinThreshold = getResources().getInteger(R.integer.noise_threshold_min);
            int iMaxThreshold = getResources().getInteger(R.integer.noise_threshold_max);
            // Places the stored threshold within [min, max] as a percentage. A threshold equal to
            // max gives (1 - 0) * 100 = 100, and one equal to min gives (1 - 1) * 100 = 0.
            int iGradation = (int) ((1.0f - (iMaxThreshold - RtmpWrapper.getInstance().c_noiseEvent_threshold) / (iMaxThreshold - iMinThreshold)) * 100.0f);

            sliderControl.setProgress(iGradation);
            // Attached after setProgress, so restoring the position does not push a level back to
            // the service.
            sliderControl.setOnSeekBarChangeListener(NoiseAlertThresholdsActivity.this);

          }
        break;
        case ListItem.NOISE_DURATION:
          {
            rowView = getLayoutInflater().inflate(
                                                  R.layout.listitem_text_text,
                                                  null);
            mainContentTextView = (TextView) rowView.findViewById(R.id.ListItemTextView);
            auxiliarContentTextView = (TextView) rowView.findViewById(R.id.ListItemAuxiliarTextView);
            mainContentTextView.setText(getResources().getText(R.string.ALERTE_DUREE));
            // mCurrentDuration stays null when initControls found no matching duration; TextView
            // then shows empty text.
            auxiliarContentTextView.setText(mCurrentDuration);
          }
        break;
        default:
          // Positions 0 and 2 fall here and become spacer rows.
          rowView = getLayoutInflater().inflate(
                                                R.layout.listitem_empty_view,
                                                null);
      }

      return rowView;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getViewTypeCount()
     */
    public int getViewTypeCount()
    {
      return 1;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#hasStableIds()
     */
    public boolean hasStableIds()
    {
      return false;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#isEmpty()
     */
    public boolean isEmpty()
    {
      // Always non-empty because getCount is fixed. Observer registration below does nothing, so
      // changes are shown through invalidateViews rather than data-set notifications.
      return false;
    }


    /*
     * (non-Javadoc)
     * @see
     * android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver
     * )
     */
    public void registerDataSetObserver(DataSetObserver observer)
    {

    }


    /*
     * (non-Javadoc)
     * @see
     * android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver
     * )
     */
    public void unregisterDataSetObserver(DataSetObserver observer)
    {

    }

  }

  /**
   * Mirrors the toggle state. It is loaded from RtmpWrapper in initControls, updated in
   * onCheckedChanged, and read by getView.
   */
  private boolean mNoiseAlertEnabled = false;

  /**
   * Display label taken from the duration strings array at the index whose seconds value matches;
   * null until a match is found.
   */
  private String  mCurrentDuration = null;


  @Override
  protected void onCreate(Bundle savedInstance)
  {
    super.onCreate(savedInstance);

    // The layout must be set before initControls, which looks up GenericActivityListView in it.
    setContentView(R.layout.activity_list_view);

    initControls();
  }


  public void onItemClick(AdapterView<?> parent,
                          View view,
                          int position,
                          final long id)
  {
    // Cast to int so it can be compared with the integer seconds array.
    int currentDuration = (int) RtmpWrapper.getInstance().c_noiseEvent_duration;
    int[] durations = getResources().getIntArray(R.array.noise_motion_alert_duration_sec);

    // Falls back to the first entry when the current duration is not in the array.
    int selectedValue = 0;
    for (int i = 0; i < durations.length; i++)
    {
      if (durations[i] == currentDuration)
      {
        // stop here
        selectedValue = i;
        break;
      }
    }

    // The strings and seconds arrays are used as parallel arrays: the same index names a label and
    // its seconds value.
    String[] items = getResources().getStringArray(R.array.noise_motion_alert_duration_strings);

    String title = getResources().getString(R.string.ALERTE_DUREE);
    // The range 0 to items.length - 1 is in indices, not seconds; onValueSelected maps the chosen
    // index back through both arrays.
    ValuePickerDialogFragment dialog = ValuePickerDialogFragment.newInstance(
                                                                             title,
                                                                             items,
                                                                             0,
                                                                             items.length - 1,
                                                                             selectedValue,
                                                                             this);
    dialog.show(getSupportFragmentManager(), "ValuePickerFragment");

  }


  @Override
  public void onValueSelected(int index)
  {
    // The label is updated even when the service is absent or disconnected; in that case nothing
    // is sent.
    mCurrentDuration = getResources().getStringArray(R.array.noise_motion_alert_duration_strings)[index];
    int[] durations = getResources().getIntArray(R.array.noise_motion_alert_duration_sec);
    if (mService != null)
    {
      if (mService.isRtmpConnected())
      {
        mService.set_NoiseEventDuration(durations[index]);
        Log.d("info", "set noise duration: " + durations[index]);
      }
    }

    ListView listView = (ListView) findViewById(R.id.GenericActivityListView);
    // Forces getView to rebuild the rows, so the duration row picks up the new mCurrentDuration.
    listView.invalidateViews();
  }


  /***********************/
  /*************************** BEGIN - Slider Manager *************************/
  @Override
  public void onProgressChanged(SeekBar seekBar,
                                int progress,
                                boolean fromUser)
  {
    // fromUser is not checked, so each progress step sends a level while connected.
    if (mService != null)
    {
      if (mService.isRtmpConnected())
      {
        // Convert progress to a noise threshold
        int minThreshold = getResources().getInteger(R.integer.noise_threshold_min);
        int maxThreshold = getResources().getInteger(R.integer.noise_threshold_max);
        int range = maxThreshold - minThreshold;
        int max = getResources().getInteger(R.integer.alert_noise_slider_max);

        // Inverse of the mapping in getView. For example, with min 20, max 80 (range 60), slider
        // max 100 and progress 25, the result is 80 - 0.75 * 60 = 35. Progress 0 gives min and
        // full progress gives max.
        double threshold = maxThreshold - (1.0f - (float) (progress) / (float) max) * range;

        // The cast truncates toward zero before the value is sent.
        mService.set_NoiseEventLevel((int) threshold);
      }
    }
  }


  /**
   * Left empty because each level is sent from onProgressChanged rather than when the touch ends.
   */
  public void onStartTrackingTouch(SeekBar seekBar)
  {

  }


  public void onStopTrackingTouch(SeekBar seekBar)
  {

  }


  /*************************** END - Slider Manager *************************/
  /***********************/
  public void onCheckedChanged(CompoundButton buttonView,
                               boolean isChecked)
  {
    // The field is updated first, so any later getView redraws the toggle in its new state whether
    // or not the value reaches the service.
    mNoiseAlertEnabled = isChecked;
    /**
     * Send Noise event values to the rtmp server use the service
     */
    if (mService != null)
    {
      if (mService.isRtmpConnected())
      {
        mService.set_NoiseEventEnabled(isChecked);
      }
    }
  }


  private void initControls()
  {

    // Seeds the toggle state from RtmpWrapper.
    mNoiseAlertEnabled = RtmpWrapper.getInstance().c_noiseEvent_enabled;

    ListView listView = (ListView) findViewById(R.id.GenericActivityListView);
    listView.setAdapter(new NoiseAlertListAdapter());
    listView.setOnItemClickListener(this);

    int currentDuration = (int) RtmpWrapper.getInstance().c_noiseEvent_duration;

    String[] durationStrings = getResources().getStringArray(R.array.noise_motion_alert_duration_strings);
    int[] durations = getResources().getIntArray(R.array.noise_motion_alert_duration_sec);

    // -1 marks no match; mCurrentDuration is then left as it was.
    int index = -1;
    for (int i = 0; i < durations.length; i++)
    {
      if (durations[i] == currentDuration)
      {
        // stop here
        index = i;
        break;
      }
    }

    // The bound check guards against the strings array being shorter than the seconds array.
    if (index != -1 && index < durationStrings.length)
    {
      mCurrentDuration = getResources().getStringArray(R.array.noise_motion_alert_duration_strings)[index];
    }

    // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.BRUIT);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
          // Finishes the screen, then falls through to the base handler, which runs for every
          // item.
          finish();
      break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  public void connectionStateCallback(int connectionState)
  {
    // Only a default branch exists, so every connection state is delegated to the base activity.
    switch (connectionState)
    {
      default:
        super.connectionStateCallback(connectionState);
    }
  }


  @Override
  public void commandStateCallback(int commandId,
                                   int commandState)
  {
    // Passes through to the base activity unchanged.
    super.commandStateCallback(commandId, commandState);
  }


  @Override
  public void requestStateCallback(int trid_id,
                                   int success_flag)
  {
    // Passes through to the base activity unchanged.
    super.requestStateCallback(trid_id, success_flag);
  }

}
