package com.mivavan.smsplus.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of action ids. Actions in the loading list show a spinner; all others show their
 * icon tinted with the conversation color.
 */
class ComposeView$ActionAdapter extends ArrayAdapter<Integer>
{
  final ComposeView composeView;
  private Conv conv;
  private View.OnClickListener onClickListener;
  private LayoutInflater mInflater;
  private ArrayList<Integer> mListLoadding = new ArrayList<Integer>();
  private int rowHigh;

  public ComposeView$ActionAdapter(ComposeView composeView, Context context, List<Integer> list, Conv conv, int height)
  {
    super(context, 0, 0, list);
    this.composeView = composeView;
    this.mInflater = LayoutInflater.from(context);
    this.conv = conv;
    this.rowHigh = context.getResources().getDimensionPixelOffset(2131427425);
    setHeightGrid(height);
  }

  private int getIcon(int action)
  {
    switch (action)
    {
    // Unknown actions get the default icon; action 5 falls out of the switch to the final return.
    default:
      return 2130838852;
    case 0:
      return 2130838824;
    case 1:
      return 2130838821;
    case 2:
      return 2130838820;
    case 3:
      return 2130838822;
    case 4:
      return 2130838825;
    case 5:
    }
    return 2130838823;
  }

  public void addLoadding(int action)
  {
    // Each action is listed once, so repeated taps add no duplicates.
    if (!this.mListLoadding.contains(action))
      this.mListLoadding.add(Integer.valueOf(action));
    notifyDataSetChanged();
  }

  public void clearLoading()
  {
    this.mListLoadding.clear();
    notifyDataSetChanged();
  }

  public View.OnClickListener getOnClickListener()
  {
    return this.onClickListener;
  }

  public View getView(int position, View view, ViewGroup parent)
  {
    ComposeView$ActionAdapter$ViewHolder holder;
    // Rows are inflated only when new; recycled rows reuse the holder stored in their tag.
    if (view == null)
    {
      view = this.mInflater.inflate(2130903130, null, false);
      holder = new ComposeView$ActionAdapter$ViewHolder(this, view);
    }
    else
    {
      holder = (ComposeView$ActionAdapter$ViewHolder)view.getTag();
    }
    int action = ((Integer)getItem(position)).intValue();
    if (this.mListLoadding.contains(Integer.valueOf(action)))
    {
      showLoading(holder.avatar);
    }
    else
    {
      holder.avatar.setImageDrawable(BitmapUtil.getSafeDrawable(this.composeView.context, getIcon(action)));
      holder.avatar.setColorFilter(this.conv.getResolvedColor());
    }
    // The action id is tagged on the icon so the click listener can read it.
    holder.avatar.setTag(Integer.valueOf(action));
    if (getOnClickListener() != null)
      holder.avatar.setOnClickListener(getOnClickListener());
    // Every row takes full width and the current rowHigh.
    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, this.rowHigh);
    view.setLayoutParams(layoutParams);
    return view;
  }

  public void setHeightGrid(int height)
  {
    // Rows grow to half the given height but never below the dimension default, e.g. 300 px over a
    // 120 px minimum gives 150.
    if (height / 2 > this.rowHigh)
      this.rowHigh = (height / 2);
  }

  public void setUpdateConv(Conv conv)
  {
    this.conv = conv;
    notifyDataSetChanged();
  }

  public void showLoading(ImageView imageView)
  {
    // The frame animation starts only after it is attached to the icon.
    AnimationDrawable animationDrawable = (AnimationDrawable)getContext().getResources().getDrawable(2130838929);
    imageView.setImageDrawable(animationDrawable);
    imageView.setVisibility(0);
    animationDrawable.start();
  }
}
