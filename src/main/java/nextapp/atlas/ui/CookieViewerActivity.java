/*
 * Lists the cookies read from CookieStore and shows the details of a tapped one. onCreate creates
 * the Handler and sets up the toolbar and list. It then calls load(), which reads the store on a
 * background thread and posts the list back to apply() to install a new CookieAdapter. Tapping a
 * row builds an InfoTable of the cookie's name, value and creation, access and expiry times, each
 * converted with Util.fileTimeToUnixTime. The table is shown in a dialog titled with the host key.
 * If reading fails, the error is only logged and no adapter is set, so the list shows nothing.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nextapp.atlas.R;
import nextapp.atlas.data.cookie.CookieStore;
import nextapp.maui.Util;
import nextapp.maui.text.StringUtil;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.widget.InfoTable;

/**
 * Shows report of HTTP Cookies maintained by the WebKit stack.
 */
public class CookieViewerActivity extends AppCompatActivity {

	private ListView listView;
	/**
	 * Created in onCreate before load() runs, so the posted apply() runs on the main thread.
	 */
	private Handler uiHandler;

	private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View viewClicked, int position, long id) {
			// The item is the Record that CookieAdapter.getItem returns for this position.
			CookieStore.Record cookie = (CookieStore.Record) parent.getItemAtPosition(position);
			InfoTable table = new InfoTable(CookieViewerActivity.this);
			table.setColumnWeighting(10, 20);
			table.setBackgroundLight(true);
			
			table.addTextItem(R.string.cookie_viewer_detail_prompt_name, cookie.name);
			table.addTextItem(R.string.cookie_viewer_detail_prompt_value, cookie.value);
			table.addTextItem(R.string.cookie_viewer_detail_prompt_creation_date, StringUtil.formatDate(CookieViewerActivity.this, Util.fileTimeToUnixTime(cookie.creation)));
			table.addTextItem(R.string.cookie_viewer_detail_prompt_access_date, StringUtil.formatDate(CookieViewerActivity.this, Util.fileTimeToUnixTime(cookie.lastAccess)));
			table.addTextItem(R.string.cookie_viewer_detail_prompt_expiration_date, StringUtil.formatDate(CookieViewerActivity.this, Util.fileTimeToUnixTime(cookie.expires)));
			
			AlertDialog dialog = new AlertDialog.Builder(CookieViewerActivity.this).setTitle(cookie.hostKey).setView(table).create();
			dialog.show();
		}
	};

	/**
	 * A fresh adapter replaces any earlier one. It is called only from the runnable that load()
	 * posts.
	 */
	private void apply(List<CookieStore.Record> cookieList) {
		listView.setAdapter(new CookieAdapter(cookieList));
	}
	
	private void load() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					CookieStore store = new CookieStore(CookieViewerActivity.this);
					final List<CookieStore.Record> cookieList = store.listCookies();
					// ListView must only be touched on the UI thread, so apply() is handed to the
					// handler.
					uiHandler.post(new Runnable() {
						public void run() {
							apply(cookieList);
						}
					});
				} catch (CookieStore.CookieStoreException ex) {
					// The failure is logged at debug level only, and the user sees an empty list
					// with no message.
					Log.d("nextapp.atlas", "Error retrieving cookies.", ex);
				}
			}
		});
		t.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		switch (item.getItemId()){
			// The home item is the up arrow turned on in setupActionBar, and it closes the
			// activity.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler();
		setContentView(R.layout.activity_cookie_viewer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(onListItemClickListener);
		
		setupActionBar();
		
		load();
	}
	
	private class CookieAdapter extends BaseAdapter {
		private final List<CookieStore.Record> cookieList;
		
		private CookieAdapter(List<CookieStore.Record> cookieList) {
			this.cookieList = cookieList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is only ever a view this method created, which is a TextView, so the
			// cast holds. Padding is set only when a new view is made.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = new TextView(CookieViewerActivity.this);
				int dp10 = LayoutUtil.dpToPx(CookieViewerActivity.this, 10);
				textView.setPadding(dp10, dp10, dp10, dp10);
			}
			
			CookieStore.Record cookie = cookieList.get(position);
			// Each row reads "host: name".
			textView.setText(cookie.hostKey + ": " + cookie.name);
			
			return textView;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return cookieList.get(position);
		}

		@Override
		public int getCount() {
			return cookieList.size();
		}
	}

	private void setupActionBar(){
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
