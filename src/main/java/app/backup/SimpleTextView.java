package app.backup;

import android.view.View;

import widget.TextView;

/**
 * Only passes the root view to widget.TextView and adds no behaviour.
 */
public final class SimpleTextView extends TextView{

	public SimpleTextView(View root){
		super(root);
	}
}
