/*
 * Pages through the blocks of a slide show in a ViewPager, building each page as a FrameLayout
 * that BlockViewBuilder fills. The blocks list and originalCount are set from outside. With
 * auto-loop on, the pager reports Integer.MAX_VALUE pages and maps each position back onto the
 * list with modulo, while notifyDataSetChanged pads the list with repeated blocks up to a minimum
 * count. Every change of the primary page is announced on the default EventBus.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SlideShowAdapter extends PagerAdapter
{
   private final Context                              context;
   /**
    * Images are cached in memory only, never on disk, and are not scaled; these options are passed
    * to BlockViewBuilder for every page.
    */
   private final com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
   public ArrayList<Block> blocks = null;
   
   private final SlideShowBlock slideShowBlock;
   /**
    * Last primary position, starting at -1 so that the first setPrimaryItem call always posts an
    * event.
    */
   int selectedIndex = -1;
   private boolean autoLoop = false;
   /**
    * Number of distinct blocks before padding. notifyDataSetChanged divides by it, so it must be
    * positive before auto-loop padding runs.
    */
   public int originalCount = 0;
   private int minimumCount = 0;

   public SlideShowAdapter(Context context, SlideShowBlock slideShowBlock)
   {
      this.context = context;
      com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
      builder.cacheInMemory(true);
      builder.cacheOnDisk(false);
      builder.imageScaleType(ImageScaleType.NONE);

      this.displayOptions = builder.build();
      this.slideShowBlock = slideShowBlock;
   }
   
   public final void setAutoLoop(boolean val)
   {
      autoLoop = val;
      this.notifyDataSetChanged();
   }
   
   public final void setMinimumCount(int minimumCount)
   {
      this.minimumCount = minimumCount;
      this.notifyDataSetChanged();
      
   }

   @Override
   public final Object instantiateItem(ViewGroup container, int position)
   {
      
      FrameLayout layout = new FrameLayout(context.getApplicationContext());
      
      // The modulo maps the huge auto-loop positions onto the list; for example, position 7 with 3
      // blocks shows block 1.
      Block b = blocks.get(position % blocks.size());

      FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(
               b.width, b.height);

      // The left margin adds the block's zoom, and the top margin adds its offset.
      layout_params.setMargins(b.marginLeft + b.zoom, b.marginTop + b.offset, b.marginRight, b.marginBottom);
      BlockViewBuilder.createBlockViews(context, layout, b, layout_params,
               1.0f, displayOptions, null);

      container.addView(layout);

      return layout;
   }

   @Override
   public final void destroyItem(ViewGroup container, int position, Object object) {
       container.removeView((View)object);
   }

   @Override
   public final int getCount() {
      if (autoLoop)
      {
         if (blocks == null)
         {
            return 0;
         }
         // This gives effectively endless paging, and needs a non-empty list because
         // instantiateItem takes the position modulo its size.
         return Integer.MAX_VALUE;
      }
      if (blocks == null)
      {
         return 0;
      }
      return blocks.size();
   }

   public final int getBlockCount() {
      if (blocks == null) {
         return 0;
      }
      // Reports the unpadded count rather than blocks.size(), so padding added by
      // notifyDataSetChanged does not change it.
      return originalCount;
   }
   
   @Override
   public final boolean isViewFromObject(View v, Object o) {
       // instantiateItem returns the page layout itself, so identity comparison is enough.
       return v==o;
   }

   @Override
   public final void setPrimaryItem(ViewGroup container, int position, Object object)
   {
      super.setPrimaryItem(container, position, object);
      
      // Repeated calls for the same page post nothing.
      if (blocks == null || selectedIndex == position)
      {
         return;
      }
      selectedIndex = position;
      de.greenrobot.event.EventBus.getDefault().post(new SlideShowVisibilityEvent(slideShowBlock, position, container));
      
   }
   
   @Override
   public final void notifyDataSetChanged()
   {
      // Padding appends copies * originalCount entries while reading from the growing list. With
      // originalCount 3, minimumCount 7 and size 3, copies is 2 and max is 6; steps i = 3 to 5
      // read the blocks appended at i = 0 to 2, ending with 9 entries. blocks must be non-null
      // whenever autoLoop is on.
      if (autoLoop && blocks.size() < minimumCount)
      {
         int copies = minimumCount / originalCount;
         int max = copies * originalCount;
         for(int i = 0; i < max; i++)
         {
            blocks.add(blocks.get(i));
         }
      }
      super.notifyDataSetChanged();
   }

}
