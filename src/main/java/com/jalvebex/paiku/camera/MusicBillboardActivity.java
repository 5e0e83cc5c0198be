/*
 * Shows the music billboard in a list with a fixed header and a load-more footer, then asks the
 * server for the billboard once on create. BillboardResultCallback receives the reply,
 * BillboardItemClickListener handles taps on rows, and the top bar buttons are wired to their own
 * listener classes. If a screen opened from here returns RESULT_OK, its result is passed straight
 * on to this activity's caller.
 */
package com.jalvebex.paiku.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerClient;

import java.util.ArrayList;

public class MusicBillboardActivity extends BaseActivity
{
	ListView billboardList = null;
	MusicListAdapter adapter = null;

	/**
	 * Holds the id returned for the billboard request, or -1 before any request is made.
	 */
	int pendingRequestId = -1;
	ArrayList billboardItems = new ArrayList();
	
	private View loadMoreView = null;
	
	private void initViews()
	{
		billboardList = (ListView) findViewById(R.id.billboard_listview);
        
		// The parent is given only for layout params; with false as the last argument the view is
		// not attached here.
		loadMoreView = getLayoutInflater().inflate(R.layout.timeline_load_more, billboardList, false);
		
        View header = getLayoutInflater().inflate(R.layout.billboard_header_no_music, billboardList, false);
        // The header is added before setAdapter so the ListView wraps the adapter together with
        // its header and footer.
        billboardList.addHeaderView(header);
		
        addLoadMore();
        
		adapter = new MusicListAdapter(this);
        billboardList.setAdapter(adapter);
        billboardList.setOnItemClickListener(new BillboardItemClickListener(this));
	}
	
	final void removeLoadMore()
	{
		if (billboardList.getFooterViewsCount() != 0)
		{
			billboardList.removeFooterView(loadMoreView);
		}
	}
	
	private void addLoadMore()
	{
		removeLoadMore();
		billboardList.addFooterView(loadMoreView);
	}
	
	private void requestBillboard()
	{
		pendingRequestId = PaikuServerClient.Instance().getMusicBillboard(new BillboardResultCallback(this));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful pick is forwarded; a cancelled child screen leaves the billboard open.
		if (resultCode == RESULT_OK)
		{
			setResult(resultCode, data);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_billboard);
		
		CameraTopBar topBar = (CameraTopBar)findViewById(R.id.camera_top_bar);
		topBar.setTitle(getResources().getString(R.string.title_activity_music_billboard));
		Button localMusicBtn = new Button(this);
		localMusicBtn.setBackgroundResource(R.color.clearColor);
		localMusicBtn.setText(R.string.local_music);
		localMusicBtn.setOnClickListener(new LocalMusicClickListener(this));
		topBar.setRightBarButton(localMusicBtn);
		Button backBtn = new Button(this);
		backBtn.setBackgroundResource(R.color.clearColor);
		backBtn.setText(R.string.back);
		backBtn.setOnClickListener(new BillboardBackClickListener(this));
		topBar.setLeftBarButton(backBtn);
		
		initViews();
		requestBillboard();
	}
}
