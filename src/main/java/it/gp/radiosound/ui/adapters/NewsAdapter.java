/*
 * Binds news rows, each a map of string fields, into a RecyclerView grid, and sends a tap to a web
 * page, an MP3 player or an in-app web view depending on the form of the link. onBindViewHolder
 * fills the texts and the comment badge, installs the tap handler, and starts a Picasso load into
 * the holder, which is the load target and sets the bitmap when it arrives. updateItems replaces
 * the list contents in place and lets DiffUtil report the changes. The constructor needs an
 * Activity context, and the web branches of the tap handler need a StartActivity.
 */
package it.gp.radiosound.ui.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.gp.radiosound.PicassoHolder;
import it.gp.radiosound.R;
import it.gp.radiosound.ui.PlayerMP3;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.customview.Rotate3dAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private static final Map<Integer, Object> targetCache = new HashMap<>();
    /**
     * Shared with the caller: the constructor stores the given list object and updateItems edits
     * it in place.
     */
    private ArrayList<HashMap<String, String>> items;
    private Context context;
    private int selectedPosition;
    private static String KEY_IMAGE_URL = "urlImage";
    private static String KEY_TITLE = "title";
    private static String KEY_LINK = "link";
    private static String KEY_PUB_DATE = "pubDate";
    private static String KEY_COMMENTS = "slash:comments";
    private int imageWidth;
    private Drawable placeholder;
    private FirebaseAnalytics analytics;

    /**
     * context must be an Activity because it is cast to read the display metrics; tag is passed on
     * to PicassoHolder.initPicasso.
     */
    public NewsAdapter(Context context, ArrayList<HashMap<String, String>> items, String tag) {
        this.items = new ArrayList<>();
        this.context = context;
        this.items = items;
        this.selectedPosition = - 1;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = this.context.getResources().getConfiguration().orientation;
        // Images get a quarter of the screen width; for example, a screen 1080 pixels wide gives
        // 270.
        imageWidth = metrics.widthPixels / 4;
        // The placeholder is scaled once here, and every row's load reuses this same drawable.
        placeholder = resizeDrawable(context.getResources().getDrawable(R.drawable.splash2placeholder), imageWidth);
        PicassoHolder.initPicasso(context, tag);
        // Obtain the FirebaseAnalytics instance.
        this.analytics = FirebaseAnalytics.getInstance(this.context);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(final NewsViewHolder holder, final int location) {
        HashMap<String, String> previousItem = new HashMap<>();
        // Each bind ends with a Picasso load resized to imageWidth with height 0, which keeps the
        // aspect ratio, and delivered into the holder.
        final HashMap<String, String> resultp = items.get(location);
        holder.pubDate.setText(resultp.get(KEY_PUB_DATE));
        holder.pageUrl.setText(resultp.get(KEY_LINK));
        holder.title.setText(resultp.get(KEY_TITLE));
        holder.badge.setText(resultp.get(KEY_COMMENTS));
        holder.badge.setTextSize(9);
        // The badge is hidden for a count of "0" or an empty string and shown otherwise. Both
        // cases are set on every bind because holders are reused.
        if (resultp.get(KEY_COMMENTS).equals("0") || resultp.get(KEY_COMMENTS).equals("")) {holder.badge.hide(); }
        else
            { holder.badge.show(); } ;
        final String mtitle = resultp.get(KEY_TITLE);
        final String murl = resultp.get(KEY_LINK);
        // Holds the pubDate field, which the marker-link branch below appends to the site root to
        // build a URL.
        final String mfacebook = resultp.get(KEY_PUB_DATE);
        // A new listener is installed on each bind and captures this row's values, so a reused
        // holder acts on the item it now shows.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Turns the row one full revolution around its centre in 500 ms;
                // setFillAfter(false) puts the row back in its normal pose afterwards.
                final Animation animation= new Rotate3dAnimation(0,360,holder.rowLayout.getWidth()/2.0f,
                        holder.rowLayout.getHeight()/2.0f,
                        0.0f,true);
                animation.setDuration(500);
                animation.setFillAfter(false);
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                holder.rowLayout.startAnimation(animation);
                // content_type is overwritten by each later check that matches, so the last match
                // wins. For example, a link ending in .html under the power prefix is logged as
                // APP Power 40, not APP Music News.
                Bundle params = new Bundle();
                params.putString("item_id", holder.title.getText().toString());
                params.putString("content_type", "APP");
                if (murl.equals("FACEBOOK_POST_ID_IN_PUB_DATE")) {
                    params.putString("content_type", "APP Facebook Post");
                }
                if (murl.startsWith("https://ftp.station.example/public/podcast/") || murl.contains("http://ftp.station.example/public/podcast/")) {
                    params.putString("content_type", "APP");
                }
                if (murl.endsWith(".html") || murl.contains(".html?")) {
                    params.putString("content_type", "APP Music News");
                }
                if (murl.startsWith("https://ftp.station.example/public/power/") || murl.contains("http://ftp.station.example/public/power/")) {
                    params.putString("content_type", "APP Power 40");
                }
                // The event is logged before any navigation, so it is recorded even when no
                // activity can open the link.
                analytics.logEvent("select_content", params);
                // A link equal to the marker means the pubDate value holds a post id. The cast
                // requires context to be a StartActivity. When its webView is null the URL goes to
                // an external viewer with CLEAR_TOP; otherwise it loads in that web view.
                if (murl.equals("FACEBOOK_POST_ID_IN_PUB_DATE")) {
                    try {
                       Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+mfacebook));
                        if (((StartActivity) context).webView == null) {
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(browserIntent);
                        } else {
                            ((StartActivity) context).webView.loadUrl("https://www.facebook.com/"+mfacebook);
                        };
                    } catch (ActivityNotFoundException e) {}
                }
                // A link ending in .mp3, or with .mp3 before a query, opens the in-app player with
                // the image, link and title as extras. The return skips the html check below.
                if (murl.endsWith(".mp3") || murl.contains(".mp3?")) {
                    try {
                        Intent playermp3 = new Intent(context, PlayerMP3.class);
                        playermp3.putExtra("linkimage",resultp.get(KEY_IMAGE_URL));
                        playermp3.putExtra("linkmp3",murl);
                        playermp3.putExtra("titlemp3",mtitle);
                        context.startActivity(playermp3);
                        return;
                    }  catch (ActivityNotFoundException e) {try {
                        // No internal player: hand the file to an external audio player
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This fallback decodes the link, replaces every "https" with "http", and
                        // offers it to any app that handles audio/mp3. If none does, a long toast
                        // is shown and control falls through to the html check.
                        intent.setDataAndType(Uri.parse(Uri.decode(murl).replace("https","http")), "audio/mp3");
                        context.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException e2) {
                     Toast.makeText(context, "Non presente sul dispositivo un lettore MP3 disponibile", Toast.LENGTH_LONG).show();
                    }
                  }

                }
                // Uses the same routing as the marker case, but loads the link itself.
                if (murl.endsWith(".html") || murl.contains(".html?")) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(murl));
                        if (((StartActivity) context).webView == null) {
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(browserIntent);
                        } else { ((StartActivity) context).webView.loadUrl(murl);
                        }
                    } catch (ActivityNotFoundException e) {
                    };
                }
            }
        });
        // Fall back to the default guests image when no usable image URL is given
        ((resultp.get(KEY_IMAGE_URL) != null && !resultp.get(KEY_IMAGE_URL).equals("") && !resultp.get(KEY_IMAGE_URL).equals(" ") && !resultp.get(KEY_IMAGE_URL).endsWith("interviste_large.jpg"))
                ? Picasso.get().load(resultp.get(KEY_IMAGE_URL))
                : Picasso.get().load(R.drawable.ospiti))
                .resize(imageWidth, 0)
                .placeholder(placeholder)
                .into(holder);
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent only supplies
     * layout params.
     */
    public NewsViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(R.layout.recyclerview_gridlayoutitem, parent, false);
        return new NewsViewHolder(itemView, this);
    }

    /**
     * Scales a BitmapDrawable to the given width and keeps its aspect ratio. Null and drawables of
     * other types come back unchanged, and null is returned when the scaled bitmap does not fit in
     * memory.
     */
    public Drawable resizeDrawable(Drawable image, int width) {
        if(image == null ||
                !(image instanceof BitmapDrawable)) {
            return image;
        }
        else {
            int cWidth = width;
            // For example, width 270 with a 400x300 image gives round(270 * 0.75) = round(202.5) =
            // 203.
            int cHeight = Math
                    .round(cWidth
                            * ((float) image.getIntrinsicHeight() / image
                            .getIntrinsicWidth()));
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), cWidth, cHeight, true);
                return new BitmapDrawable(context.getResources(), bitmap);
            }
            catch (OutOfMemoryError e) {
                return null;
            }
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void updateItems(List<HashMap<String, String>> newItems) {
        final DiffUtil.DiffResult diffResult;

         // The callback holds this.items itself, so the diff must be computed before clear()
         // empties it. For the same reason newItems must be a different list object, or clear()
         // would empty it before addAll.
         diffResult = DiffUtil.calculateDiff(new NewsObjectsDiffCallback(this.items , newItems));
        this.items.clear();
        this.items.addAll(newItems);
        // Dispatching only after the list holds the new rows lets RecyclerView rebind just the
        // positions DiffUtil reported.
        diffResult.dispatchUpdatesTo(this);

    }

    /**
     * Each holder is also its own Picasso Target, so images arrive through onPrepareLoad and
     * onBitmapLoaded instead of going straight into the ImageView.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder implements Target, View.OnClickListener {
        private NewsAdapter adapter;
        public TextView pageUrl;
        public TextView title ;
        public View rowLayout;
        public RelativeLayout bottomLayout;
        public TextView pubDate;
        /* Badge stuff */
        public BadgeView badge;
        public View badgeView;
        public ImageView image;

      public NewsViewHolder(View itemView, NewsAdapter adapter) {
          super(itemView);
          this.adapter = adapter;

          // The casts require the layout's rowlayout to be a FrameLayout and its bottom_layout to
          // be a RelativeLayout.
          this.rowLayout = (FrameLayout) itemView.findViewById(R.id.rowlayout);
          this.bottomLayout = (RelativeLayout) itemView.findViewById(R.id.bottom_layout);
           image = (ImageView) itemView.findViewById(R.id.foto);
          this.title = (TextView) itemView.findViewById(R.id.title);
          this.pubDate = (TextView) itemView.findViewById(R.id.pub_date);
          this.pageUrl = (TextView) itemView.findViewById(R.id.page_url);

        /* Badge code */
          badgeView = itemView.findViewById(R.id.invisible_for_badge_view);
          // The badge is created once per holder and anchored on an invisible view; each bind
          // changes only its text, size and visibility.
          badge = new BadgeView(context, badgeView);

      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {
          title.setTextColor(0xffef8218);
          pubDate.setTextColor(0xffef8218);
          image.setImageDrawable(placeHolderDrawable);
       }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      }

      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          Object previous = targetCache.get(getAdapterPosition());
          image.setImageBitmap(bitmap);
      }


        public void selectPosition(int position) {
            int selectedPosition = this.adapter.getSelectedPosition();
            this.adapter.setSelectedPosition(position);
            if (selectedPosition >= 0) {
                this.adapter.getItemCount();
            }
        }
        
        /**
         * getAdapterPosition returns NO_POSITION when the holder is not tied to a live row, for
         * example after its item was removed, so such clicks are ignored.
         */
        public void onClick(View view) { 
        	final int adapterPosition = this.getAdapterPosition();
        	if (adapterPosition == RecyclerView.NO_POSITION) {
        		return;
        	}
        	this.selectPosition(adapterPosition);
        }
    }


    /**
     * getOldListSize and getNewListSize return the old and new list sizes. areContentsTheSame
     * matches rows by title, and areItemsTheSame compares only the comment count.
     */
    public class NewsObjectsDiffCallback extends DiffUtil.Callback {

        private final List<HashMap<String, String>> mOldNewsObjectList;
        private final List<HashMap<String, String>> mNewNewsObjectList;

        public NewsObjectsDiffCallback(List<HashMap<String, String>> oldNewsObjectList, List<HashMap<String, String>> newNewsObjectList) {
            this.mOldNewsObjectList = oldNewsObjectList;
            this.mNewNewsObjectList = newNewsObjectList;
        }

        @Override
        public int getOldListSize() {
            return mOldNewsObjectList.size();
        }

        @Override
        public int getNewListSize() {
            return mNewNewsObjectList.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final HashMap<String, String> mapO  = mOldNewsObjectList.get(oldItemPosition);
            final HashMap<String, String> mapN  = mNewNewsObjectList.get(newItemPosition);
            return  (mapO.get(KEY_TITLE).equals(mapN.get(KEY_TITLE)) );
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final HashMap<String, String> mapO  = mOldNewsObjectList.get(oldItemPosition);
            final HashMap<String, String> mapN  = mNewNewsObjectList.get(newItemPosition);
            return (mapO.get(KEY_COMMENTS).equals(mapN.get(KEY_COMMENTS)));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }


}
