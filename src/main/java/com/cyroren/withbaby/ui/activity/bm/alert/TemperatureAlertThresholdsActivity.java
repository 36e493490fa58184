/*
 * Runs a list-based settings screen for the temperature alert, with an on/off toggle and a row
 * showing the min-max range in Celsius or Fahrenheit, chosen by the TEMPERATURE_RANGE_MEASURE
 * shared preference. initControls loads the enabled flag and range from the RtmpWrapper singleton,
 * replacing 0 or -1 with defaults derived from a resource minimum. Clicking the range row opens a
 * RangePickerDialogFragment, whose onRangeSet callback stores the range, sends it through mService
 * when connected, and invalidates the list. The toggle saves its state to shared preferences and
 * sends it to the service when connected.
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.common.component.RangePickerDialogFragment;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

/**
 * The activity is the listener for row clicks, the toggle and the range dialog; the adapter
 * registers it through TemperatureAlertThresholdsActivity.this.
 */
public class TemperatureAlertThresholdsActivity
	extends BaseRTMPActivity
	implements
		AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener,
		RangePickerDialogFragment.OnRangeSetListener

{
  /**
   * Positions 0 and 2 have no constant and render as spacer rows. ITEMS_NUMBER covers positions 0
   * to 3.
   */
  class ListItem
  {
    public static final int TEMP_ALERT_ON_OFF = 1;

    public static final int TEMP_RANGE        = 3;

    /**
     * The maximum number of Item
     */
    public static final int ITEMS_NUMBER      = 4;

  }

  /**
   * Builds a new row on each getView call from activity fields. Only the range row is enabled and
   * clickable.
   */
  class TemperatureAlertListAdapter
    implements ListAdapter
  {

    /*
     * (non-Javadoc)
     * @see android.widget.ListAdapter#areAllItemsEnabled()
     */
    public boolean areAllItemsEnabled()
    {
      // Returning false makes ListView consult isEnabled, limiting clicks to TEMP_RANGE.
      return false;
    }


    /*
     * (non-Javadoc)
     * @see android.widget.ListAdapter#isEnabled(int)
     */
    public boolean isEnabled(int position)
    {
      // If this item is an action then it is clickable
      return (position==ListItem.TEMP_RANGE);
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
      // Rows come from activity fields, so no item objects or ids are exposed.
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
      TextView label;
      TextView content;
      View rowView;

      // The position selects the layout. Each call inflates a new view, so redraws always read the
      // current fields.
      switch (position)
      {
        case ListItem.TEMP_ALERT_ON_OFF:
          {
            rowView = getLayoutInflater().inflate(
                                                  R.layout.listitem_label_toggle_btn,
                                                  null);
            label = (TextView) rowView.findViewById(R.id.ToggleButtonLabel);
            label.setText(getResources().getText(R.string.ALERTE_TEMP_ENABLED));

            ToggleButton btn = (ToggleButton) rowView.findViewById(R.id.ListItemToggleButton);
            // The listener is attached after setChecked, so restoring the state does not trigger
            // onCheckedChanged.
            btn.setChecked(mTemperatureAlertEnabled);
            btn.setOnCheckedChangeListener(TemperatureAlertThresholdsActivity.this);
          }
        break;

        case ListItem.TEMP_RANGE:
          {
            rowView = getLayoutInflater().inflate(
                                                  R.layout.listitem_text_text,
                                                  null);
            label = (TextView) rowView.findViewById(R.id.ListItemTextView);
            content = (TextView) rowView.findViewById(R.id.ListItemAuxiliarTextView);
            label.setText(getResources().getText(R.string.ALERTE_TEMP_RANGE));

            // Measure 1 shows the stored values with the Celsius suffix. Measure 2 converts them
            // to Fahrenheit for display only.
            int rangeMeasure = SharedPreferencesSingleton.getPropertyAsInt("TEMPERATURE_RANGE_MEASURE");
            String suffix = null;
            int tempMin, tempMax;
            // Working copies, so conversion for display never changes the stored Celsius fields.
            tempMax = mTemperatureRangeMax;
            tempMin = mTemperatureRangeMin;
            switch (rangeMeasure)
            {
              case 1:
                suffix = getResources().getString(R.string.ALERT_TEMPERATURE_RANGE_MEASURE_CELSIUS);
              break;

              case 2:
                suffix = getResources().getString(R.string.ALERT_TEMPERATURE_RANGE_MEASURE_FAHRENHEIT);
                // Rounded after conversion. Example: 22 C becomes 71.6 F and is shown as 72.
                tempMin = Math.round(AppUtils.celsiusToFahrenheit(tempMin));
                tempMax = Math.round(AppUtils.celsiusToFahrenheit(tempMax));
              break;
            }

            // Produces the text min, suffix, " - ", max, suffix. For example, 22 and 28 under
            // measure 1 read as 22 and 28, each followed by the Celsius suffix.
            StringBuilder builder = new StringBuilder();
            builder.append(tempMin);
            builder.append(suffix);
            builder.append(" - ");
            builder.append(tempMax);
            builder.append(suffix);
            content.setText(builder.toString());
          }
        break;
        default:

          // Spacer rows for positions 0 and 2.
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
      // Never empty because getCount is fixed. The observer methods below do nothing, so refreshes
      // go through invalidateViews.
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
   * Mirrors the toggle state. It is set from RtmpWrapper, updated in onCheckedChanged, and read by
   * getView.
   */
  private boolean mTemperatureAlertEnabled = false;

  /**
   * Current range bounds, treated as Celsius; getView converts them only when measure 2 is
   * selected, and onRangeSet overwrites both.
   */
  private int     mTemperatureRangeMin;
  private int     mTemperatureRangeMax;


  @Override
  protected void onCreate(Bundle savedInstance)
  {
    super.onCreate(savedInstance);

    // The layout must exist before initControls looks up the list view.
    setContentView(R.layout.activity_list_view);
    initControls();
  }


  private void initControls()
  {
    Log.d("info", "temp min:" + RtmpWrapper.getInstance().c_temperatureAlert_min);
    Log.d("info", "temp max:" + RtmpWrapper.getInstance().c_temperatureAlert_max);

    mTemperatureAlertEnabled = RtmpWrapper.getInstance().c_temperatureAlert_enabled;
    // Lowest selectable temperature from resources, used as the fallback minimum.
    int rangeValue = getResources().getInteger(R.integer.alert_temperature_range_min);

    Log.d("info", "temp min: " + RtmpWrapper.getInstance().c_temperatureAlert_min + " max: "
                                + RtmpWrapper.getInstance().c_temperatureAlert_max);
    // The casts truncate any fractional part of the stored bounds.
    mTemperatureRangeMin = (int) RtmpWrapper.getInstance().c_temperatureAlert_min;
    mTemperatureRangeMax = (int) RtmpWrapper.getInstance().c_temperatureAlert_max;

    Log.d("info", "temp min: " + mTemperatureRangeMin + " max: " + mTemperatureRangeMax);

    // 0 or -1 is treated as unset. For example, with a resource minimum of 15, a stored min of 0
    // becomes 15.
    if (mTemperatureRangeMin == -1 || mTemperatureRangeMin == 0)
    {
      mTemperatureRangeMin = rangeValue;
    }
    // A max of -1 or 0 (unset), or one equal to the range minimum, is pushed to one above it. This
    // keeps the displayed range from collapsing to a single value or turning upside down.
    if (mTemperatureRangeMax == -1 || mTemperatureRangeMax == 0 || mTemperatureRangeMax == rangeValue)
    {
      mTemperatureRangeMax = rangeValue + 1;
    }

    // The adapter is installed after the bounds are normalized, so the range row shows the
    // adjusted values.
    ListView listView = (ListView) findViewById(R.id.GenericActivityListView);
    listView.setAdapter(new TemperatureAlertListAdapter());
    listView.setOnItemClickListener(this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.TEMPERATURE);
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


  public void onItemClick(AdapterView<?> parent,
                          View view,
                          int position,
                          final long id)
  {
    // The dialog receives the allowed bounds from resources, the current bounds and the measure
    // preference. The result returns through onRangeSet or onRangeSetCancelled.
    int min = getResources().getInteger(R.integer.alert_temperature_range_min);
    int max = getResources().getInteger(R.integer.alert_temperature_range_max);
    String title = (String) getResources().getText(R.string.ALERTE_TEMP_RANGE);
    RangePickerDialogFragment rangePicker = RangePickerDialogFragment.newInstance(
                                                                                  title,
                                                                                  min,
                                                                                  max,
                                                                                  mTemperatureRangeMin,
                                                                                  mTemperatureRangeMax,
                                                                                  SharedPreferencesSingleton.getPropertyAsInt("TEMPERATURE_RANGE_MEASURE"),
                                                                                  this);

    rangePicker.show(getSupportFragmentManager(), "RangePickerFragment");
  }


  @Override
  public void onRangeSet(int from,
                         int to)
  {
    // The new bounds are kept locally before sending, so the row shows them even when the service
    // is absent or disconnected.
    mTemperatureRangeMin = from;
    mTemperatureRangeMax = to;

    /**
     * Send Temperature event values to the rtmp server use the service
     */
    if (mService != null)
    {
      if (mService.isRtmpConnected())
      {
        // A single call carries both the minimum and the maximum.
        mService.set_TemperatureAlertMin(
                                         mTemperatureRangeMin,
                                         mTemperatureRangeMax);
      }
    }

    ListView listView = (ListView) findViewById(R.id.GenericActivityListView);
    // Rebuilds the rows so the range text reflects the new bounds.
    listView.invalidateViews();
  }


  @Override
  public void onRangeSetCancelled()
  {
    ListView listView = (ListView) findViewById(R.id.GenericActivityListView);
    // Rebuilds the rows from the unchanged fields after the dialog is dismissed without a choice.
    listView.invalidateViews();
  }


  public void onCheckedChanged(CompoundButton button,
                               boolean isChecked)
  {
    // The preference is saved on every change, while the service is updated only when it is
    // present and connected.
    mTemperatureAlertEnabled = isChecked;

    /**
     * Save in sharedPrefs.
     */
    SharedPreferencesSingleton.savePropertyAsBoolean(
                                                     "ALERT_TEMPERATURE_ENABLED",
                                                     mTemperatureAlertEnabled);

    // Both branches send isChecked to the same setter and differ only in the log message.
    if (isChecked)
    {
      if (mService != null)
      {
        if (mService.isRtmpConnected())
        {
          mService.set_TemperatureAlertEnabled(true);
          Log.d("info", "Temp alert enabled");
        }
      }
    } else
    {
      if (mService != null)
      {
        if (mService.isRtmpConnected())
        {
          mService.set_TemperatureAlertEnabled(false);
          Log.d("info", "Temp alert disabled");
        }
      }
    }
  }


  @Override
  public void connectionStateCallback(int connectionState)
  {
    // Only a default branch exists, so every connection state goes to the base activity.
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
