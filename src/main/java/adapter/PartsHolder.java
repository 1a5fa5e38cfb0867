package adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import torritix.toolkit.R;

/**
 * The part boxes of a batch row, or of the screen's header (untagged boxes: the whole list; its
 * icon toggles them, and it shows the count and summary texts).
 */
public class PartsHolder extends RecyclerView.ViewHolder {
	public final CheckBox apkCheck;
	public final CheckBox dataCheck;
	public final CheckBox userCheck;
	public final TextView countText;
	public final TextView summaryText;

	public PartsHolder(ItemAdapter adapter, View view) {
		super(view);
		apkCheck = view.findViewById(R.id.mode_apk);
		dataCheck = view.findViewById(R.id.mode_data);
		userCheck = view.findViewById(R.id.mode_user);
		countText = view.findViewById(R.id.count);
		summaryText = view.findViewById(R.id.summary);
		View icon = view.findViewById(R.id.icon);
		icon.setTag(this);
		icon.setOnClickListener(adapter.listener);
		apkCheck.setOnClickListener(adapter.listener);
		dataCheck.setOnClickListener(adapter.listener);
		userCheck.setOnClickListener(adapter.listener);
	}
}
