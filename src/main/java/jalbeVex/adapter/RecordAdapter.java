/*
 * Shows one code_record_item row per Record, with the record's content and its time in two text
 * views. The tests fill these with a sent code and its expiry as the web service lists them.
 */
package jalbeVex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jalbeVex.entity.Record;
import jalbeVex.view.R;

/**
 * 发送记录:提取码和过期时间
 */
public class RecordAdapter extends BaseAdapter {
	private List<Record> records;
	private LayoutInflater mInflater;

	/**
	 * The caller's list is kept itself, so the count and the rows follow whatever it holds when
	 * the list view asks.
	 */
	public RecordAdapter(List<Record> records, Context context) {
		this.records = records;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when no old row is handed in, and both texts are rewritten each
		// time, so a reused row shows only this record.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.code_record_item, null);
		}
		Record record = records.get(position);
		((TextView) convertView.findViewById(R.id.recordContent)).setText(record.getRecordContent());
		((TextView) convertView.findViewById(R.id.recordTime)).setText(record.getRecordTime());
		return convertView;
	}
}
