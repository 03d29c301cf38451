/*
 * Shows a list of user comments, each row with an avatar, user name, time, star rating, text and a
 * grid of photo thumbnails. Row views are recycled through a view holder, and the thumbnail size
 * is computed once in the constructor. Tapping a thumbnail opens an ImageListPopupView over the
 * parent view, holding all of that comment's image URLs and opened at the tapped one.
 */
package com.welbefen.jtt.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.CommentBean;
import com.welbefen.jtt.ui.BaseActivity;
import com.welbefen.jtt.ui.widgets.ImageListPopupView;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class WineCommentAdapter extends BaseAdapter {
	private Context mContext;
	private List<CommentBean> comments;
	/**
	 * Thumbnails show a loading image while fetching and a failure image if the load fails;
	 * avatars fall back to a default head image.
	 */
	private DisplayImageOptions options = ImageUtils.buildOption(R.mipmap.loading,
			R.mipmap.loading_failed);
	private DisplayImageOptions headOptions = ImageUtils.buildOption(R.mipmap.head_default);
	private ViewGroup.LayoutParams imgLp = null;
	/**
	 * Screen metrics used to size the full-screen image popup.
	 */
	private DisplayMetrics dm;
	/**
	 * Anchor view the image popup is shown over.
	 */
	private View mParent;

	public WineCommentAdapter(Context context, View parent, DisplayMetrics dMetrics,
			List<CommentBean> list) {
		mContext = context;
		comments = list;
		mParent = parent;
		dm = dMetrics;
		// The context must be a BaseActivity because of this cast. The width leaves 20dp of margin
		// and splits the rest into four square cells. For example, 1080px at density 3 gives (1080
		// - 60) / 4 = 255px.
		int w = (((BaseActivity) mContext).dm.widthPixels - Utils.dip2px(context, 20)) / 4;
		int h = w;
		imgLp = new ViewGroup.LayoutParams(w, h);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder;
		if (convertView == null) {
			convertView = ((BaseActivity) mContext).getLayoutInflater().inflate(
					R.layout.comment_item, null);
			holder = new CommentViewHolder();
			holder.imgHead = (CircleImageView) convertView.findViewById(R.id.imgHead);
			holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.score = (RatingBar) convertView.findViewById(R.id.ratingBar);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.imgGrid = (GridLayout) convertView.findViewById(R.id.imgGrid);
			holder.imgUrl = new ArrayList<String>();
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		// A recycled row still holds the previous comment's thumbnails, so the grid is emptied
		// before it is refilled.
		holder.imgGrid.removeAllViews();
		CommentBean cb = comments.get(position);
		ImageLoader.getInstance().displayImage(cb.getHeadImgUrl(), holder.imgHead, headOptions);
		holder.tvUsername.setText(Utils.convertNullToString(cb.getUsername()));
		holder.tvTime.setText(cb.getAddTime());
		// An empty score is shown as 0 stars; otherwise the string is parsed, so "4.5" gives 4.5
		// stars.
		holder.score.setRating(Float.valueOf(("".equals(cb.getScore()) ? "0" : cb.getScore())));
		holder.tvContent.setText(cb.getContent());
		// The click listeners capture the holder's own list, which is cleared and refilled on each
		// bind, so they always see the URLs of the comment this view currently shows.
		final List<String> list = holder.imgUrl;
		holder.imgUrl.clear();
		for (int i = 0; i < cb.getImageUrl().size(); i++) {
			View v = ((BaseActivity) mContext).getLayoutInflater().inflate(
					R.layout.wine_detail_img_item, null);
			v.setLayoutParams(imgLp);
			final ImageView iv = (ImageView) v.findViewById(R.id.wineDetailImage);
			final String url = cb.getImageUrl().get(i);
			holder.imgUrl.add(url);
			final int index = position;
			ImageLoader.getInstance().displayImage(url, iv, options);
			holder.imgGrid.addView(v);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap builds a new popup sized to the full screen; show then finds the
					// tapped URL's position in the list.
					ImageListPopupView p = new ImageListPopupView(mContext, mParent,
							dm.widthPixels, dm.heightPixels);
					p.setList(list, index);
					p.show(url);
				}
			});
		}
		return convertView;
	}

	private class CommentViewHolder {
		CircleImageView imgHead;
		TextView tvUsername, tvTime, tvContent;
		RatingBar score;
		GridLayout imgGrid;
		List<String> imgUrl;
	}
}
