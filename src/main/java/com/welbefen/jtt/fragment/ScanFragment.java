/*
 * Shows the scan layout and opens the capture activity once when first created, then again on
 * every tap of the scan area. Each request carries the host activity's class name, which the
 * capture screen compares to decide where the result goes.
 */
package com.welbefen.jtt.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbefen.jtt.R;
import com.welbefen.jtt.ui.BaseActivity;
import com.welbefen.jtt.ui.MipcaActivityCapture;

/**
 * 扫一扫：打开时启动扫描，点击可以再扫一次
 */
public class ScanFragment extends Fragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.scanLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});
		// Skipped when restoring from saved state, so recreating the fragment does not open the
		// scanner a second time.
		if (savedInstanceState == null) {
			startScan();
		}
	}

	private void startScan() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString(BaseActivity.ACTIVITY_NAME, getActivity().getClass().getName());
		intent.setClass(getActivity(), MipcaActivityCapture.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scan, container, false);
	}
}
