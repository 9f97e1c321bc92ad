/*
 * Shows the week's on-air schedule as one list with a header row for each day, and opens a dialog
 * with a show's description when a show row is tapped. The host activity must implement
 * AppInfoProvider. The fragment listens to it for schedule updates only while resumed. Each
 * schedule it receives rebuilds the adapter's rows and day index, then a delayed task scrolls to
 * today's header. The nested adapter records where the headers sit, so clicks, view types and the
 * fast-scroll index all treat the same rows as headers.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.woozzu.android.widget.IndexableListView;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class MoreOnAirScheduleFragment extends ListFragment implements AppInfoProvider.LiveScheduleLoadedListener {
  private static final String TAG = MoreOnAirScheduleFragment.class.getSimpleName();

  private KiroScheduleAdapter _adapter;
  private Handler _handler = new Handler();
  private AppInfoProvider _appInfoProvider;

  @Override
  public void onAttach(Activity activity) {
    Log.d(TAG, "onAttach");
    super.onAttach(activity);

    try {
      // If the host activity does not implement AppInfoProvider, the cast fails here at attach
      // time rather than later in onResume or onPause.
      _appInfoProvider = (AppInfoProvider)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The adapter needs the activity as its context. It exists before onResume registers for
    // schedules, so onLiveScheduleLoaded never finds it null.
    _adapter = new KiroScheduleAdapter(getActivity());
    setListAdapter(_adapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.more_on_air_schedule, container, false);

    View v = view.findViewById(R.id.backButton);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getFragmentManager().popBackStack();
        }
      });
    }

    v = view.findViewById(R.id.showName);
    if (v != null)
      ((TextView)v).setText(R.string.moreOnAirSchedule);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    _appInfoProvider.unregisterLiveScheduleListener(this);
    // A pending scroll to today must not run after the list view is gone.
    _handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    _appInfoProvider.registerLiveScheduleListener(this);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // only want to respond to clicks on item views, items click on headers shouldn't do anything
    if (_adapter.getItemViewType(position) == KiroScheduleAdapter.TYPE_ITEM) {
      RadioShow radioShow = _adapter.getItem(position);
      AlertDialogFragment alert = AlertDialogFragment.newInstance(radioShow.getName(), radioShow.getDescription(), false);
      alert.show(getFragmentManager(), "alert");
    }
  }

  @Override
  public void onLiveScheduleLoaded(LiveSchedule liveSchedule) {
    // A null schedule empties the list and leaves no sections. The layout must supply an
    // IndexableListView, because the list view is cast to that type.
    _adapter.setData(liveSchedule);
    ((IndexableListView)getListView()).setFastScrollAlwaysShown(true);

    if (liveSchedule != null) {
      final String today = liveSchedule.getToday();
      // scroll to today's section after a short delay
      _handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Only the first three letters of today are matched, so "Wednesday" selects the Wed
          // header. A day missing from the index scrolls to position 0.
          getListView().setSelectionFromTop(_adapter.getPositionForSection(today), 0);
        }
      }, 500);
    }
  }

  public static class KiroScheduleAdapter extends ArrayAdapter<RadioShow> implements SectionIndexer {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_MAX_COUNT = TYPE_HEADER + 1;

    /**
     * Sets the order of the days in the list. Each name's first three letters become its section
     * label, so these prefixes must stay distinct.
     */
    private static final String[] DAY_NAMES = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
    /**
     * Maps a section label to the adapter position of that day's header row. It is rebuilt on each
     * setData.
     */
    private HashMap<String, Integer> _sectionMap = new HashMap<String, Integer>();
    private String[] _sections = new String[0];
    /**
     * Holds the positions of header rows. getItemViewType checks membership here, so it must match
     * the order in which rows are added.
     */
    private TreeSet<Integer> _headers = new TreeSet<Integer>();
    private final LayoutInflater _inflater;

    public KiroScheduleAdapter(Context context) {
      super(context, R.layout.more_on_air_list_item);
      _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
      return _headers.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
      // With two view types, the list recycles header rows and show rows separately, so getView
      // only receives a convertView of the matching type.
      return TYPE_MAX_COUNT;
    }

    public void setData(LiveSchedule liveSchedule) {
      clear();
      _sectionMap.clear();
      _headers.clear();

      if (liveSchedule != null) {
        // initialize sections array and map
        _sections = new String[DAY_NAMES.length];
        // position always equals the index the next add() will take, because rows are appended in
        // order. For example, two Monday shows and none on Tuesday give Mon header 0, shows 1 and
        // 2, Tue header 3 and Wed header 4.
        for (int dayIndex = 0, position = 0; dayIndex < DAY_NAMES.length; ++dayIndex) {
          String day = DAY_NAMES[dayIndex];

          // stored the section as its first three letters (Mon, Tue, Wed, etc.)
          String section = day.substring(0, 3);
          _sections[dayIndex] = section;
          _sectionMap.put(section, position);

          _headers.add(position);
          // Headers are RadioShow objects too, so getItem works for every row; a header row
          // displays only its name.
          add(RadioShow.showSectionHeader(day));
          ++position;

          // get shows for this day
          List<RadioShow> list = liveSchedule.getShowsForDay(day);
          if (list != null) {
            for (RadioShow radioShow : list) {
              add(radioShow);
              ++position;
            }
          }
        }
      }
      else {
        _sections = new String[0];
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      int type = getItemViewType(position);

      if (convertView == null) {
        // The section layout's root must be a TextView, because the header branch below casts the
        // whole view.
        view = _inflater.inflate((type == TYPE_ITEM ? R.layout.more_on_air_list_item : R.layout.more_on_air_section_item), parent, false);
      }
      else {
        view = convertView;
      }

      RadioShow radioShow = getItem(position);
      if (type == TYPE_ITEM) {
        ((TextView)view.findViewById(R.id.startTime)).setText(radioShow.getStartTime());
        ((TextView)view.findViewById(R.id.endTime)).setText(radioShow.getEndTime());
        ((TextView)view.findViewById(R.id.showName)).setText(radioShow.getName());
      }
      else {
        ((TextView)view).setText(radioShow.getName());
      }

      return view;
    }

    @Override
    public int getPositionForSection(int section) {
      return _sectionMap.get(_sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
      // Returns the section just before the first header that starts after position. In the
      // example above, position 2 is below Tue's 3, so it falls in section 0 (Mon).
      for (int i = 0; i < _sections.length; ++i)
        if (position < getPositionForSection(i))
          return i - 1;

      // positions past the start of the last section belong to the last section
      return _sections.length > 0 ? _sections.length - 1 : 0;
    }

    @Override
    public Object[] getSections() {
      return _sections;
    }

    public int getPositionForSection(String section) {
      // Only the first three characters are compared, and an unknown label gives position 0.
      Integer pos = _sectionMap.get(section.substring(0, 3));
      return pos != null ? pos : 0;
    }
  }
}
