package calvivo.com.student.tabbar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import code.common.controller.MyFragment;
import code.common.model.MySQL;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import java.util.List;
import java.util.Map;

import calvivo.com.student.R;

/**
 * The message tab. It lists push messages stored locally for the current student and school and
 * refreshes by pulling down.
 */
public class MsgFragment extends MyFragment implements PullableLayout.PullableListener {
	

	private View mView;
	private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private CustomAdapter mCustomAdapter;

	private ImageView mImageView_nodata;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		GlobalCode.print("MsgFragment onCreateView");
		
		mView = inflater.inflate( R.layout.fragment_msg, container, false);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		GlobalCode.print("MsgFragment onActivityCreated");
		
		// mView comes from onCreateView, which always runs before this method.
		this.mPullableLayout = (PullableLayout) mView.findViewById( R.id.pullableLayout  );
        this.mListView = (PullableListView) mView.findViewById( R.id.listView  );

		this.mPullableLayout.initWithContext( getContext() );
        // Paging is off, so onLoadMore is never needed and stays empty.
        this.mPullableLayout.setPullLoadEnable( false );
		
		this.mImageView_nodata = (ImageView) mView.findViewById( R.id.imageView_nodata );
		
		this.mPullableLayout.setPullableListener( MsgFragment.this );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		GlobalCode.print("~ MsgFragment onDestroy");
	}

	/**
	 * mListView is only assigned in onActivityCreated. Calling this earlier makes synchronized
	 * throw NullPointerException. Old rows are cleared first, so the list shows empty until the
	 * refresh fills it.
	 */
	public void autoRefresh()
	{
		synchronized ( this.mListView )
		{
			if ( this.mCustomAdapter!=null )
			{
				mCustomAdapter.mData.clear();
				mCustomAdapter.notifyDataSetChanged();
			}

			this.mPullableLayout.autoRefresh();
		}
	}
	
	@Override
    public void onRefresh()
	{
		// While the database is not open, the adapter, the nav icon and the badge keep their
		// previous state.
		if ( MySQL.mSQLiteDatabase != null )
		{
			// The ids are stored as strings. A null or non-numeric value makes parseLong or
			// parseInt throw.
			List list = MySQL.findPushMessage(Long.parseLong( GlobalCode.studentID ), Integer.parseInt( GlobalCode.schoolID ) );
			this.mCustomAdapter = new CustomAdapter( getContext(), list );
			
			this.mListView.setAdapter( this.mCustomAdapter );
            
            if ( this.mCustomAdapter.mData.size()>0 )
            {
            	// The tag mirrors the icon. TabbarActivity.navigationBarRight reads the tag
            	// "eliminate_icon_n" to decide whether to offer clearing.
            	this.mImageView_nodata.setVisibility( View.INVISIBLE );
            	((TabbarActivity)getActivity()).mNavigationBarRight.setImageResource( R.mipmap.eliminate_icon_n );
            	((TabbarActivity)getActivity()).mNavigationBarRight.setTag( "eliminate_icon_n" );
            }
            else
            {
            	this.mImageView_nodata.setVisibility( View.VISIBLE );
            	((TabbarActivity)getActivity()).mNavigationBarRight.setImageResource( R.mipmap.eliminate_icon_d );
            	((TabbarActivity)getActivity()).mNavigationBarRight.setTag( "eliminate_icon_d" );
            }

            this.mPullableLayout.scrollBack();
            
            // This runs after the list has been loaded, so the rows show the read flags from
            // before this update. The badge is then recomputed from the database.
            MySQL.updatePushMessage(Long.parseLong( GlobalCode.studentID ), Integer.parseInt( GlobalCode.schoolID ) );
            
            ((TabbarActivity)getActivity()).showMsgBadge();
		}
	}
	
	@Override
    public void onLoadMore()
	{

	}
    
    /**
     * Each row is a Map with string values under "createTime", "message" and "read".
     */
    private class CustomAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater = null;
		public List mData;
		
		/**
		 * 构造函数
		 * @param context
		 */
		public CustomAdapter( Context context , List data ) {
			
			this.mData = data;
			this.mInflater = LayoutInflater.from( context );
		}
		
		/**
		 * 返回数据条数
		 */
		@Override
		public int getCount() {
			return this.mData.size();
		}
		
		/**
		 * 根据索引得到对应的数据
		 * @param index
		 */
		@Override
		public Object getItem(int index) {
			return this.mData.get(index);
		}
		
		/**每个条目的事件不敏感*/
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
			
		}
		
		/**
		 * 每个条目是否可点击
		 * @param index
		 */
		@Override
		public boolean isEnabled(int index)
		{
			return false;
		}
		
		/**
		 * 根据索引得到ID
		 * @param index
		 */
		@Override
		public long getItemId(int index) {
			return index;
		}
		
		/**
		 * 得到每行的视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as it is. Every field below is set on each call, so no
			// values carry over from another position.
			if ( null == convertView ){
				
				convertView = this.mInflater.inflate(R.layout.listview_msg_row, parent, false);
			}
			
			Map map = (Map) this.getItem( position  );
			
			TextView textView_time = (TextView) convertView.findViewById( R.id.textView_time  );
			TextView textView_message = (TextView) convertView.findViewById( R.id.textView_message  );

			ImageView img_dot = (ImageView) convertView.findViewById( R.id.img_dot  );

			String createTime = (String) map.get( "createTime" );
			String message = (String) map.get( "message" );
			String read = (String) map.get( "read" );
			
			// Drops the seconds from the stored time.
			String time = GlobalCode.formatDate( createTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");

			textView_time.setText( String.format( "发表于%s", time ) );
			textView_message.setText( message );

			// Only "1" hides the unread dot. A missing "read" value throws NullPointerException
			// here.
			if ( read.equals( "1" ) )
			{
				img_dot.setVisibility( View.INVISIBLE );
			}
			else
			{
				img_dot.setVisibility( View.VISIBLE );
			}
			
			return convertView;
		}
	}

}
