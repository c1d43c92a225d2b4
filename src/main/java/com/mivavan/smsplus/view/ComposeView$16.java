package com.mivavan.smsplus.view;

import android.view.View;
import android.widget.AdapterView;

class ComposeView$16
  implements AdapterView.OnItemClickListener
{
  final ComposeView composeView;

  ComposeView$16(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Positions outside the adapter are ignored. A valid tap marks the action as loading before
    // running it, so its icon shows a spinner.
    if ((position >= 0) && (position < this.composeView.mAdapter.getCount()))
    {
      int action = ((Integer)this.composeView.mAdapter.getItem(position)).intValue();
      this.composeView.mAdapter.addLoadding(action);
      this.composeView.doAction(action);
    }
  }
}
