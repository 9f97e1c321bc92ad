/*
 * Shows a list of KiroFile entries grouped under date headings. setData clears the adapter, walks
 * the files in order and inserts a header entry whenever the formatted publish date changes,
 * recording each header's final position. getItemViewType checks those positions, and getView
 * inflates and fills either a file row or a heading row. The input list must already be sorted by
 * date, since headers are only added when the date changes.
 */
package com.talvetix.KIROAM;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TreeSet;

public class KiroFileAdapter extends ArrayAdapter<KiroFile> {
  private static final String TAG = KiroFileAdapter.class.getSimpleName();

  /**
   * The header type is 1 and getViewTypeCount reports 2, so recycled views are only reused for
   * rows of the same type.
   */
  public static final int TYPE_ITEM = 0;
  public static final int TYPE_HEADER = 1;
  private static final int TYPE_MAX_COUNT = 2;

  /**
   * Used both as the grouping key and as the heading text, so files on the same calendar day share
   * a heading.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");

  private final LayoutInflater _inflater;

  /**
   * Adapter positions of header rows, counted after headers are inserted.
   */
  private TreeSet<Integer> _headers = new TreeSet<Integer>();

  private AppInfoProvider _appInfoProvider;

  public KiroFileAdapter(Context context, AppInfoProvider provider) {
    super(context, R.layout.ondemand_clips_list_item);
    _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _appInfoProvider = provider;
  }

  @Override
  public int getItemViewType(int position) {
    return _headers.contains(position) ? TYPE_HEADER : TYPE_ITEM;
  }

  @Override
  public int getViewTypeCount() {
    return TYPE_MAX_COUNT;
  }

  public void setData(List<KiroFile> files) {

    clear();
    _headers.clear();

    if (files != null) {

      int headerCount = 0;
      String lastSectionDate = "";

      for (int i = 0; i < files.size(); ++i) {

        KiroFile file = files.get(i);
        String fileDate = file.getDatePublished(DATE_FORMAT);

        if (!lastSectionDate.equals(fileDate)) {
          lastSectionDate = fileDate;
          // Before the increment, i + headerCount is the header's adapter position: files dated A,
          // A, B give a header at 0, files at 1 and 2, a header at 3 and a file at 4.
          _headers.add(i + headerCount);
          add(KiroFile.fileSectionHeader(lastSectionDate));
          ++headerCount;
          Log.d(TAG, "Section '" + lastSectionDate + "' at position " + (i + headerCount) + " - " + file.getDatePublished(null));
        }

        add(file);
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int viewType = getItemViewType(position);

    View view = convertView;
    if (view == null) {
      // A null convertView gets the layout for its row type; a recycled view already has the right
      // layout because of the two view types.
      view = _inflater.inflate(viewType == TYPE_ITEM ? R.layout.ondemand_clips_list_item : R.layout.listview_section_item, parent, false);
    }

    KiroFile content = getItem(position);
    if (viewType == TYPE_ITEM) {

      // The provider loads the image link into the row's image view.
      _appInfoProvider.loadImage(
          content.getImageLink(),
          view.findViewById(R.id.fileImage),
          AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE,
          100,
          64);

      TextView labelView = (TextView) view.findViewById(R.id.showName);
      labelView.setText(content.getShowName());

      labelView = (TextView) view.findViewById(R.id.clipName);
      labelView.setText(content.getTitle());
    }
    else {
      // The header layout's root view is used directly as the TextView holding the date heading.
      TextView labelView = (TextView) view;
      labelView.setText(content.getTitle());
    }

    return view;
  }
}
