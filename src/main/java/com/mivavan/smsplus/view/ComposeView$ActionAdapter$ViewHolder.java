package com.mivavan.smsplus.view;

import android.view.View;
import android.widget.ImageView;

public class ComposeView$ActionAdapter$ViewHolder
{
  final ComposeView$ActionAdapter adapter;
  public ImageView avatar;
  public View root;

  public ComposeView$ActionAdapter$ViewHolder(ComposeView$ActionAdapter adapter, View root)
  {
    this.adapter = adapter;
    this.avatar = ((ImageView)root.findViewById(2131755291));
    this.root = root;
    // The holder is tagged onto the row so recycled rows can reuse it.
    root.setTag(this);
  }
}
