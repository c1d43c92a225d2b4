/*
 * Displays one conversation: a ConvView lists its messages and a ComposeView writes new ones. Both
 * are bound to the host ConvActivity's group and to the Conv passed as an argument. newInstance
 * packs the arguments. onCreateView wraps onSafeCreateView, which reads them, wires both views,
 * and defers compose setup with post. It also registers a local "update_conv" receiver, which
 * onDestroy unregisters. The host activity must be a ConvActivity that also implements Composable,
 * because both casts are made unconditionally.
 */
package com.mivavan.smsplus.ui.conv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.BaseFragment;
import com.mivavan.smsplus.ui.box.FutureFragment;
import com.mivavan.smsplus.ui.compose.Composable;
import com.mivavan.smsplus.view.ComposeView;
import com.mivavan.smsplus.view.ConvView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class ConvFragment extends BaseFragment {

	/**
	 * Never null after onSafeCreateView; an empty Conv replaces a missing argument.
	 */
	Conv mConv;
	boolean mScheduler = false;
	private String textQuery = "";
	boolean mShowKeyBoard = false;
	ConvView mConvView;
	ComposeView mComposeView;
	ConvActivity mConvAct;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("update_conv")) {
				long _id = intent.getExtras().getLong("_id");
				// This applies only while the shown conversation is still unsaved (id -1) and a
				// real id arrives. For example, mConv.id -1 with _id 42 re-keys the list to 42 and
				// refreshes the activity. In every case the list then reloads from the database.
				if (_id != -1 && mConv.id == -1 && _id != mConv.id) {
					mConvView.updateIdConvNew(_id);

					mConvAct.refreshUI();
				}
				mConvView.notifyDataSetChangedIsDb(true);
			}
		}
	};

	private Conv getConv() {
		if (mConv == null) {
			mConv = new Conv();
		}
		return mConv;
	}

	/**
	 * show_keyboard is stored under "EXTRA_SPAM_KEY", and onSafeCreateView reads it back from that
	 * same key into mShowKeyBoard.
	 */
	public static ConvFragment newInstance(Conv mConv2, boolean isScheduler,
			Parcelable mIntent, String text, boolean show_keyboard) {
		ConvFragment mFragment = new ConvFragment();
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("conv", mConv2);
		mBundle.putBoolean("_extra_scheduler", isScheduler);
		mBundle.putParcelable("_extra_share_intent", mIntent);
		mBundle.putString("EXTRA_TEXT_SEARCH", text);
		mBundle.putBoolean("EXTRA_SPAM_KEY", show_keyboard);
		mFragment.setArguments(mBundle);
		return mFragment;
	}

	private void refreshUI() {
		((ConvActivity) getActivity()).refreshUI();
		mConvView.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is registered only if onSafeCreateView got that far; the local manager
		// ignores one that never was, and any other error is ignored.
		try{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch (Throwable e){
			
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view can be null when onSafeCreateView failed before assigning it.
		if (mConvView != null)
			mConvView.releaseCache();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	void setGlobalLayoutHeight(int height) {
		if (mComposeView != null)
			mComposeView.setGlobalLayoutHeight(height);

	}

	public void toogleAttachment() {
		if (mComposeView != null) {
			mComposeView.toggleAttachment();
		}
	}

	public void hideViewSelect() {
		if (mComposeView != null) {
			mComposeView.goneAllMode();
		}
	}

	private ConvActivity.keyBoardShow keyBoardShowCb;

	/**
	 * The callback may arrive before the compose view exists. It is kept in keyBoardShowCb and
	 * applied again from onSafeCreateView.
	 */
	public void setCallBackKeyBoardShow(ConvActivity.keyBoardShow callBack) {
		this.keyBoardShowCb = callBack;
		setCallBackKeyBoardShowToComposeView();
	}

	public void onDestroyConposeView() {
		if (mComposeView != null)
			mComposeView.onDestroy();
	}

	private void setCallBackKeyBoardShowToComposeView() {
		if (mComposeView != null && keyBoardShowCb != null) {
			mComposeView.setCallBackKeyBoardShow(keyBoardShowCb);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 7 with RESULT_OK, only the options of the returned Conv are copied into
		// mConv. Personalized attributes are then re-resolved against the activity's group before
		// both the activity and the list refresh.
		if (requestCode == 7) {

			if (resultCode == Activity.RESULT_OK) {
				Conv newConv = data.getParcelableExtra("conv");
				mConv.setOption(newConv.getOptions());
				mConv.resolvePersonalizedAttr(getActivity(), mConvAct.getGroup());
				refreshUI();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onBackPress() {
		if (mComposeView != null) {
			return mComposeView.onBackPress();
		}
		// true is returned when there is no compose view to consume the back press.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			return onSafeCreateView(inflater, container, savedInstanceState);
		} catch (OutOfMemoryError e) {
			Picasso instance = Picasso.with(getActivity());
			PicassoTools.clearCache(instance);
			getActivity().finish();
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error_exception, Toast.LENGTH_LONG)
					.show();
			getActivity().finish();
		}
		return null;
	}

	public View onSafeCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		mConv = bundle.getParcelable("conv");
		mScheduler = bundle.getBoolean("_extra_scheduler");
		mShowKeyBoard = bundle.getBoolean("EXTRA_SPAM_KEY");
		mConv = getConv();
		mConvAct = (ConvActivity) getActivity();
		textQuery = bundle.getString("EXTRA_TEXT_SEARCH");

		View root = inflater.inflate(R.layout.conv_fragment, container, false);
		mConvView = (ConvView) root.findViewById(R.id.actConvList);
		mConvView.setActivity((BaseActivity) getActivity());

		mConvView.setConversation(mConvAct.getGroup(), mConv, textQuery);
		mConvAct.getConvBar().setConvView(mConvView);
		mComposeView = (ComposeView) root.findViewById(R.id.compose_view);
		setCallBackKeyBoardShowToComposeView();
		mComposeView.setOnCallBarFrament(new ComposeView.CallBackCompose() {

			@Override
			public void finishFuture() {
				FutureFragment.updateFuture(getActivity());
				((BaseActivity) getActivity()).onFinish();
			}
		});
		// Compose setup is queued on the view, so it runs on the UI thread after the current
		// layout pass.
		mComposeView.post(new Runnable() {
			public void run() {
				mComposeView.setConversation(mConvAct.getGroup(), mConv);
				mComposeView.setComposable((Composable) getActivity());
				if (mScheduler) {
					mComposeView.setScheduler(mScheduler);
					mComposeView.startPickTimeToScheduler();
				}
				// mConv is never null at this point, so mShowKeyBoard alone decides whether the
				// keyboard opens.
				if (mShowKeyBoard
						&& (mConv != null || mConv.threadId >= 0))
					mComposeView.setShowKeyBoard();
			}
		});
		mComposeView.setActivity(getBase());
		mConvView.setComposeView(mComposeView);
		// This is paired with the unregister in onDestroy. The broadcast is local, so no other app
		// can send it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
				new IntentFilter("update_conv"));
		// This is the share intent given to newInstance, and it may be null.
		mComposeView.handleSharedExtra((Intent) getArguments().getParcelable(
				"_extra_share_intent"));

		return root;
	}

}
